/*
 * Parses strings into Uris: a leading slash marks an absolute path, so /a/b.ttf becomes a file
 * URI, and null gives null.
 */
package d.net;

import android.net.Uri;

import java.io.File;

public final class Uris {
    private Uris() {
    }

    public static Uri parse(String v) {
        if (v == null) {
            return null;
        } else if (v.startsWith("/")) {
            return Uri.fromFile(new File(v));
        } else {
            return Uri.parse(v);
        }
    }
}
