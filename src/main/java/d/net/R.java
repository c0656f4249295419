package d.net;

public final class R {
    private R() {
    }
}
