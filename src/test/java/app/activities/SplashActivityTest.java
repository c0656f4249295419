package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** @return the main screen that the splash opens, once it has waited for an interstitial as long as it may */
    private MainActivity startFromSplash() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash measures its wait on the real clock.
        Intent main;
        for (final long end = System.currentTimeMillis() + 10000;
             (main = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    @Test
    public void aFirstStartOpensTheWizard() throws InterruptedException {
        final MainActivity main = startFromSplash();
        assertTrue(main.isFinishing());
        assertEquals(WizardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onceACountryIsStoredTheMainScreenStays() throws InterruptedException {
        AppSettings.setWebServiceCountryCode(app, "GH");
        MainActivityTest.bindPlayer(app);
        final MainActivity main = startFromSplash();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
