package dla.ads;

public final class R
{
	private R() {}
}
