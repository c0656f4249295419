/*
 * Builds AdMob ad requests that treat a set of devices as test devices, and caches whether the
 * running device counts as one. newAdRequest marks one fixed device, then every ID in the shared
 * TEST_DEVICE_IDS set, then the caller's IDs, and finally lets an optional modifier adjust the
 * builder before it is built. isTestDevice builds such a request once and keeps the answer in an
 * atomic reference, so later calls return that first stored result. The class also holds patterns
 * for checking ID formats and a few fixed app and ad unit ID constants.
 */
package d.ads;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.ads.AdRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class AdMob {
  protected AdMob() {
  }

  /**
   * True only when the running Android API level is 14 or higher.
   */
  public static boolean isSupported() {
    return Build.VERSION.SDK_INT >= 14;
  }

  ///////////////////////////////////////////////////////////////////////////

  public static final String REGEX_APP_IDS = "^ca-app-pub-[0-9]+~[0-9]+$";

  /**
   * Ad unit IDs put "/" between the two digit groups, where app IDs put "~"; "ca-app-pub-1/2"
   * matches this pattern and "ca-app-pub-1~2" does not.
   */
  public static final String REGEX_AD_UNIT_IDS = "^ca-app-pub-[0-9]+/[0-9]+$";


  /**
   * Single add or contains calls lock the set, but iterating it needs the set's own lock held, as
   * newAdRequest does.
   */
  public static final Set<String> TEST_DEVICE_IDS =
      Collections.synchronizedSet(new HashSet<>());

  static {
    // Seeded once when the class loads; IDs added later appear only in requests built after the
    // add.
    Collections.addAll(
        TEST_DEVICE_IDS,

        "784D1D621525543268065F3009C2741A",
        "1CA34E41D21B5418CF8CB26132818310",
        "ED7B1BA7EAA20AF7EA261090A007D9F0",
        "9607F5E87F920F4217CEDD00427CF6BB",
        "B75D1B89DE372C3DCF0287461A28B904"
    );
  }

  public final static class TestApp {
    public static final String ID = "ca-app-pub-3940256099942544~3347511713";

    public static final String NATIVE_AD_ADVANCED_ID = "ca-app-pub-3940256099942544/2247696110";
    public static final String REWARDED_VIDEO_AD_ID = "ca-app-pub-3940256099942544/5224354917";

    private TestApp() {
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  public interface AdRequestBuilderModifier {
    void modify(AdRequest.Builder builder);
  }

  ///////////////////////////////////////////////////////////////////////////

  public static AdRequest newAdRequest(AdRequestBuilderModifier modifier, String... testDeviceIds) {
    // Order matters: fixed device, shared set, caller IDs, then the modifier, which runs last and
    // so sees and can change everything added before it.
    final AdRequest.Builder b = new AdRequest.Builder()
        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

    // Iterates the synchronized set holding its lock, so an add on another thread waits.
    synchronized (TEST_DEVICE_IDS) {
      for (String id : TEST_DEVICE_IDS) b.addTestDevice(id);
    }

    // The varargs array is null only when a caller passes null explicitly, e.g.
    // newAdRequest((String[]) null).
    if (testDeviceIds != null) {
      for (String id : testDeviceIds) b.addTestDevice(id);
    }

    if (modifier != null) modifier.modify(b);

    return b.build();
  }

  public static AdRequest newAdRequest(String... testDeviceIds) {
    return newAdRequest(null, testDeviceIds);
  }

  ///////////////////////////////////////////////////////////////////////////

  private static final AtomicReference<Boolean> IS_TEST_DEVICE = new AtomicReference<>();

  /**
   * Two threads may both build a request on the first call, but compareAndSet stores only the
   * first answer and the other thread returns that stored value, so every caller sees the same
   * result; IDs added to the shared set afterwards do not change it.
   */
  public static boolean isTestDevice(Context context) {
    final Boolean cached = IS_TEST_DEVICE.get();

    if (cached != null) return cached;

    final AdRequest adRequest = newAdRequest();

    final Boolean current = adRequest.isTestDevice(context);

    if (IS_TEST_DEVICE.compareAndSet(null, current)) return current;

    return IS_TEST_DEVICE.get();
  }
}
