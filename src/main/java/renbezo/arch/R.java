package renbezo.arch;

@SuppressWarnings("unused")

public final class R {
  private R() {
  }
}
