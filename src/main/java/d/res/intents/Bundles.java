package d.res.intents;

import android.os.Bundle;
import android.os.Message;

/**
 * Helpers for bundles
 */
public final
class Bundles {
    private Bundles() {
    }

    /**
     * A copy of the {@link Message} stored under the key, or {@code null} when there is none
     */
    public static Message cloneMessage(final Bundle bundle, final String key) {
        final Message message = bundle == null ? null : bundle.getParcelable(key);
        // Message.obtain copies the fields into a new message, so the caller can recycle it
        // without touching the one in the bundle.
        return message == null ? null : Message.obtain(message);
    }
}
