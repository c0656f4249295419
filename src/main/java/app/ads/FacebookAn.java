package app.ads;

import android.content.Context;

/**
 * Facebook Audience Network helpers for development.
 */
public final class FacebookAn {

    private FacebookAn() {
    }

    /**
     * Prints the hash under which Audience Network knows this device (kept in its own preferences once it has
     * run), so that a developer can add it to the test devices.
     */
    public static void stealAndPrintTestDeviceIdToStdout(Context context) {
        // Reads the Audience Network SDK's own preferences. The value is null until the SDK has
        // stored the hash, and then nothing is printed.
        final String hash = context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE).getString("deviceIdHash", null);
        if (hash != null) {
            System.out.println("Audience Network test device ID: " + hash);
        }
    }
}
