/*
 * Calls NetworkConnectivityReceiver.onReceive directly with CONNECTIVITY_ACTION, twice. While
 * Robolectric's default network is present, the receiver starts the player with
 * ACTION_RESUME_LAST_PLAY; once all networks are cleared, it starts nothing.
 */
package app.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.services.RadioChannelPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectivityReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theLastChannelResumesOnceTheNetworkIsBack() {
        final Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        new NetworkConnectivityReceiver().onReceive(app, change);
        // getNextStartedService removes the intent it returns, so the null check below only sees
        // what the second call started.
        assertEquals(RadioChannelPlayerService.ACTION_RESUME_LAST_PLAY, shadowOf(app).getNextStartedService().getAction());
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        new NetworkConnectivityReceiver().onReceive(app, change);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
