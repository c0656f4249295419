/*
 * Reads a gzip-compressed raw resource into a String and opens the app's store page; the two
 * helpers share no state. getLicenseKey decompresses the resource fully in memory. openAppPage
 * returns false, after logging, when no installed activity can handle the view intent.
 */
package app.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class PlayStore {

    private static final String TAG = "PlayStore";

    private static final int BUFFER_SIZE = 8192;

	private PlayStore() {
		super();
	}

    public static String getLicenseKey(Context context) throws IOException {
        InputStream inputStream = new GZIPInputStream(new BufferedInputStream(
                context.getResources().openRawResource(R.raw.play_store__license_key)));

        try (inputStream) {
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[BUFFER_SIZE];
                // Loops until read returns -1. The size check runs after each write, so any key of
                // 8192 decompressed bytes or more fails: reads of 5000 and then 3192 bytes total
                // 8192 and throw.
                for (int bytesRead; (bytesRead = inputStream.read(buffer)) >= 0; ) {
                    if (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                        if (outputStream.size() >= BUFFER_SIZE) {
                            throw new IOException(String.format("%s: license key is too large: %d bytes (or more)",
                                    PlayStore.TAG, outputStream.size()));
                        }
                    }
                }
                outputStream.flush();
                // The bytes are decoded with the platform default charset.
                return new String(outputStream.toByteArray());
            }
        }
    }

    public static boolean openAppPage(Context context) {
        try {
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID")));
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

}
