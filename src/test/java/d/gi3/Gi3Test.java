/*
 * Checks that a receiver registered through Gi3 with a filter made by Gi3.newIntentFilter gets
 * only matching broadcasts. An intent with action "b" and an extra is delivered with its extra
 * intact, while a broadcast of "c" is not delivered. The delivered intent names the app's own
 * package.
 */
package d.gi3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Gi3Test {
    @Test
    public void broadcastReachesTheReceiverOfItsAction() {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent);
            }
        };
        // Of the values the filter is built from, "b" is matched below and "c" is not among them.
        Gi3.registerReceiver(context, receiver, Gi3.newIntentFilter(new String[]{"cat"}, "a", "b"));

        Gi3.sendBroadcast(context, new Intent("b").putExtra("x", 1));
        Gi3.sendBroadcast(context, "c");
        // Broadcasts reach receivers through the main looper, so it is idled before counting.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, got.size());
        assertEquals(1, got.get(0).getIntExtra("x", 0));
        // Gi3's broadcast is aimed at this package, which the delivered intent shows.
        assertEquals(context.getPackageName(), got.get(0).getPackage());
    }
}
