/*
 * File extension strings, without the leading dot, for archive and audio files.
 */
package d.res;

public final class Files {
    private Files() {
    }

    public static final String EXT_APK = "apk";
    public static final String EXT_JAR = "jar";
    public static final String EXT_ZIP = "zip";
    public static final String EXT_OGG = "ogg";
}
