/*
 * Tests the audio effects screen, opened through AudioEffectsFragment.startActivity, with device
 * effects shadowed by DeviceAudioEffects. When unlocked, a preset and band changed on the screen
 * are stored in AudioEffectsProvider and later set on the equalizer, bass boost and virtualizer of
 * the player's audio session. When locked, the screen offers only its unlock, and the player
 * creates no equalizer. A third test checks that closing the screen takes its listener off the
 * player's binder. The player tests each open a PlayerOnStandIn, store channel 101 through it and
 * wait on conditions with its runUntil.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.activities.DialogWhenLargeActivity;
import app.providers.AudioEffectsProvider;
import app.services.PlayerOnStandIn;
import app.services.RadioChannelPlayerService;
import app.services.RadioState;
import app.start.Device;
import app.utils.AppSettings;

import d.wls.IWakeLockService;
import d.wls.IWakeLockServiceEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceAudioEffects.Equalizer.class, DeviceAudioEffects.Effect.class })
public class AudioEffectsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetEffects() {
        // Runs before every test, because DeviceAudioEffects.Effect.on is later used to find the
        // effects created on a session.
        DeviceAudioEffects.Effect.forget();
    }

    /** Opens the effects screen as the app does */
    private ActivityController<DialogWhenLargeActivity> openScreen() {
        AudioEffectsFragment.startActivity(app);
        // startActivity only queues the intent here. Building DialogWhenLargeActivity from that
        // queued intent opens the screen exactly as the app asked.
        return Robolectric.buildActivity(DialogWhenLargeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private static void drag(SeekBar seekBar, int progress) {
        seekBar.setProgress(progress);
        // setProgress alone does not reach the screen. Calling its listener with fromUser true
        // makes the change count as the user's own.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    @Test
    public void presetAndBandChangedOnTheScreenAreStoredAndAppliedToThePlayersSession() throws Exception {
        // Behind the unlock, by the test's own setting
        AppSettings.setAllFeaturesUnlocked(app, true);
        AppSettings.Ads.setNoAdsRewardedVideosEnding(app, System.currentTimeMillis() + 3_600_000);
        try (PlayerOnStandIn host = new PlayerOnStandIn()) {
            host.storeChannel(101, "Accra Coast FM");
            final ActivityController<DialogWhenLargeActivity> screen = openScreen();
            final Activity activity = screen.get();
            final Spinner presets = activity.findViewById(R.id.spinner__presets);
            final RecyclerView bands = activity.findViewById(R.id.recycler__equalizer);
            // The screen is ready once its spinner holds three presets and its list has one row
            // for each band of the shadow equalizer.
            host.runUntil(() -> presets.getCount() == 3 && bands.getChildCount() == DeviceAudioEffects.Equalizer.BANDS);

            // The "Loud" preset, then band 1 of its own: the preset becomes the custom one
            shadowOf(Looper.getMainLooper()).idle();
            // Position 1 is the Loud preset. The idle that follows delivers the selection to the
            // screen before a band is changed.
            presets.setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
            // Band 0's seek bar at progress 800 is read back below as level -700 in the custom
            // preset.
            drag(bands.getChildAt(0).findViewById(R.id.seek_bar__frequency), 800);
            drag(activity.findViewById(R.id.seek_bar__bass_boost), 600);
            drag(activity.findViewById(R.id.seek_bar__virtualizer), 400);
            assertEquals(2, presets.getSelectedItemPosition());
            // The test pauses the screen and then waits until the provider holds settings under id
            // 0.
            screen.pause();
            host.runUntil(() -> AudioEffectsProvider.querySettings(app, 0) != null);

            final Map<Short, Short> custom = AudioEffectsProvider.getEqualizerCustomPreset(app);
            assertEquals(Short.valueOf((short) -700), custom.get((short) 0));
            // Band 4 was never dragged, so its 300 is the Loud preset's level carried over into
            // the custom preset.
            assertEquals(Short.valueOf((short) 300), custom.get((short) 4));

            screen.stop().destroy();

            // The player applies them to the session of the channel it plays
            RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
            // The player enables each effect once it has its settings, the virtualizer last
            host.runUntil(() -> {
                final Virtualizer virtualizer = DeviceAudioEffects.Effect.on(host.audioSessionId(), Virtualizer.class);
                return virtualizer != null && virtualizer.getEnabled();
            });
            // The session id is read after the virtualizer is on, so all three effects already
            // exist on that session.
            final int session = host.audioSessionId();
            final Equalizer equalizer = DeviceAudioEffects.Effect.on(session, Equalizer.class);
            assertEquals(-700, equalizer.getBandLevel((short) 0));
            assertEquals(300, equalizer.getBandLevel((short) 4));
            // Bass boost and virtualizer keep exactly the 600 and 400 that were dragged on the
            // screen.
            assertEquals(600, DeviceAudioEffects.Effect.on(session, BassBoost.class).getRoundedStrength());
            assertEquals(400, DeviceAudioEffects.Effect.on(session, Virtualizer.class).getRoundedStrength());
        }
    }

    @Test
    public void lockedTheScreenOffersTheUnlockAndThePlayerAppliesNoEffects() throws Exception {
        try (PlayerOnStandIn host = new PlayerOnStandIn()) {
            host.storeChannel(101, "Accra Coast FM");
            final ActivityController<DialogWhenLargeActivity> screen = openScreen();
            // Without setAllFeaturesUnlocked, the screen shows its unlock command and hides its
            // main content.
            assertEquals(View.VISIBLE, screen.get().findViewById(R.id.cmd__unlock).getVisibility());
            assertEquals(View.GONE, screen.get().findViewById(R.id.main).getVisibility());
            screen.pause().stop().destroy();

            RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
            // The player reaching the playing state gives it time to set up its session before the
            // test checks that no equalizer exists on it.
            host.runUntil(() -> host.reported(RadioState.RADIO_STATE_PLAYING));
            assertNull(DeviceAudioEffects.Effect.on(host.audioSessionId(), Equalizer.class));
        }
    }

    @Test
    public void closingTheScreenTakesItsListenerOffThePlayer() {
        Device.setUp(app);
        // As on a device, unbinding tells the screen nothing
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        final List<IWakeLockServiceEventListener> listeners = new ArrayList<>();
        // Bind requests for the player get a binder that only keeps the registered listeners in a
        // list, so the test can count them. Its other calls return -1 or null.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioChannelPlayerService.class), new IWakeLockService.Stub() {
            @Override public void registerEventListener(IWakeLockServiceEventListener listener) { listeners.add(listener); }
            @Override public void unregisterEventListener(IWakeLockServiceEventListener listener) { listeners.remove(listener); }
            @Override public int getServiceState() { return -1; }
            @Override public Bundle getBundleValue(String id) { return null; }
            @Override public int getIntValue(String id) { return -1; }
        });
        final ActivityController<DialogWhenLargeActivity> screen = openScreen();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the screen has bound to the player and registered exactly one listener.
        assertEquals(1, listeners.size());

        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The unbind reports no disconnect, so the listener count reaches 0 only if the screen
        // unregisters as it closes.
        assertEquals(0, listeners.size());
    }
}
