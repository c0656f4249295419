package d.jrae;

public final
class R {
    private
    R() {}
}
