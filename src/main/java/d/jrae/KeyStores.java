/*
 * Reports which KeyStore type names the running Android version offers, chosen by SDK level. The
 * set is built on first use and cached in an AtomicReference. If several threads build it at the
 * same time, only the first stored set is kept, and every caller gets that same unmodifiable
 * instance.
 */
package d.jrae;

import android.os.Build;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public final
class KeyStores {
    public static final String TYPE_ANDROID_CA_STORE = "AndroidCAStore";
    public static final String TYPE_ANDROID_KEY_STORE = "AndroidKeyStore";
    @Deprecated public static final String TYPE_BCPKCS12 = "BCPKCS12";
    public static final String TYPE_BKS = "BKS";
    public static final String TYPE_BOUNCY_CASTLE = "BouncyCastle";
    public static final String TYPE_PKCS12 = "PKCS12";
    @Deprecated public static final String TYPE_PKCS12_DEF = "PKCS12-DEF";



    /**
     * Null until the first getSupportedTypes call stores the set; it is never replaced after that.
     */
    private static final AtomicReference<Set<String>> SUPPORTED_TYPES
    = new AtomicReference<>();

    public static Set<String> getSupportedTypes() {
        Set<String> ret = SUPPORTED_TYPES.get();
        if (ret != null)
            return ret;

        ret = new HashSet<String>();

        // Each SDK check adds the type names available from that API level onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            // API Level 14, Android 4.0.
            ret.add(TYPE_ANDROID_CA_STORE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            // API Level 18, Android 4.3.
            ret.add(TYPE_ANDROID_KEY_STORE);
        // These two names are added only on API levels up to and including 8.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            // API Level 8, Android 2.2.
            ret.add(TYPE_BCPKCS12);
            ret.add(TYPE_PKCS12_DEF);
        }
        // These three types are added on every API level.
        ret.add(TYPE_BKS);
        ret.add(TYPE_BOUNCY_CASTLE);
        ret.add(TYPE_PKCS12);

        // The set is made unmodifiable so that callers cannot change the cached, shared instance.
        // compareAndSet then stores it only if the cache is still null; otherwise this thread's
        // set is discarded and the stored one is returned.
        ret = Collections.unmodifiableSet(ret);

        // fails if another thread already stored its set
        return SUPPORTED_TYPES.compareAndSet(null, ret)
            ? ret                   // stored by this thread
            : SUPPORTED_TYPES.get();// stored by another thread first
    }







    private
    KeyStores() {}
}
