package d.gi3;

public final
class R {
    private
    R() {}
}
