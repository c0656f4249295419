/*
 * Drives a home-screen widget end to end under Robolectric against the app's own provider and
 * services. It stores a region and a channel, configures widget 7 through its settings activity,
 * runs the widgets updater until the widget has a view, and then checks the titles, the play
 * button, the root click and the volume buttons. Finally it deletes the widget and checks that its
 * stored channel is cleared. Started services do not run by themselves here, so the test takes
 * each command intent off the application's queue and runs it. await waits for results produced on
 * other threads.
 */
package app.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.R;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.services.MediaVolumeUpdaterService;
import app.services.RadioChannelPlayerAppWidgetsUpdaterService;
import app.services.RadioChannelPlayerService;
import app.utils.AppWidgetsSettings;

import d.sp.SimpleContract;
import d.sp.services.CPOExecutorTest;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelPlayerAppWidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits for work on other threads, letting the main looper run meanwhile */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Gives ten seconds of wall time. On each pass it first fails the test if the deadline has
        // passed, then runs 10 ms of main-looper time so callbacks posted from other threads get
        // delivered before done is checked again, then sleeps 10 ms.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** @return the next command started for the service (binding it starts none) */
    private Intent startedCommand(Class<? extends Service> service) {
        Intent intent;
        // Skips intents for other services and intents with no action, such as bind requests. The
        // wanted command must already be queued, because the loop keeps reading until it finds a
        // match.
        do intent = shadowOf(app).getNextStartedService();
        while (!service.getName().equals(intent.getComponent().getClassName()) || intent.getAction() == null);
        return intent;
    }

    /** Runs the next command started for the service, as the system does */
    private void runStartedCommand(Class<? extends Service> service) {
        // Each command gets a freshly created service instance, and the intent is delivered with
        // no flags and start id 1.
        Robolectric.buildService(service, startedCommand(service)).create().startCommand(0, 1);
    }

    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }

    @Test
    public void widgetAddedForAChannelShowsItPlaysItAndStepsTheMusicVolume() throws Exception {
        final ContentValues region = new ContentValues();
        region.put("_id", 12);
        region.put("display_name", "Accra");
        // Region row 12 is the one the channel's region_id points at, which is how the widget's
        // subtitle comes to read Accra.
        app.getContentResolver().insert(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class), region);
        final ContentValues channel = new ContentValues();
        channel.put("channel_id", 501);
        channel.put("display_name", "Joy FM");
        channel.put("region_id", 12);
        app.getContentResolver().insert(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class), channel);
        // Bind requests for RadioChannelPlayerService receive the binder of a real created
        // instance of it, so the widget and its settings screen reach a working player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioChannelPlayerService.class),
                Robolectric.buildService(RadioChannelPlayerService.class).create().get().onBind(null));

        // The launcher binds a widget and opens its settings; the user picks the channel in the channel search
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The provider must be installed and id 7 bound to it before the settings activity is
        // opened to configure that id.
        final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, RadioChannelPlayerAppWidgetProvider.class);
        widgets.addInstalledProvider(info);
        widgets.bindAppWidgetId(7, info.provider);
        final ShadowActivity settings = shadowOf(Robolectric.buildActivity(RadioChannelPlayerAppWidgetSettingsActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7))
                .setup().get());
        // Answers the channel search that the settings screen started for a result, returning
        // channel 501's item uri as the pick.
        settings.receiveResult(settings.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent(null,
                SimpleContract.getContentItemUri(app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class, 501)));
        // RESULT_OK is the settings activity's confirmation that widget 7 is configured.
        assertEquals(Activity.RESULT_OK, settings.getResultCode());

        // Saving the configuration queues a command for the widgets updater service, which is run
        // here by hand. await then holds until a view for id 7 has reached the widget manager.
        runStartedCommand(RadioChannelPlayerAppWidgetsUpdaterService.class);
        await(() -> widgets.getViewFor(7) != null);
        final View widget = widgets.getViewFor(7);
        assertEquals("Joy FM", text(widget, R.id.text__title).toString());
        assertEquals("Accra", text(widget, R.id.text__sub_title).toString());

        widget.findViewById(R.id.image__media_play_pause).performClick();
        // The play button starts the player service with ACTION_PLAY and the widget's channel id,
        // read back as a long.
        final Intent play = startedCommand(RadioChannelPlayerService.class);
        assertEquals(RadioChannelPlayerService.ACTION_PLAY, play.getAction());
        assertEquals(501L, play.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1));

        // A tap anywhere else on the widget opens the main screen.
        widget.findViewById(R.id.root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        final AudioManager audio = app.getSystemService(AudioManager.class);
        // Starting the music stream at 5 makes each step exact: up gives 6, and down brings it
        // back to 5. Flag 0 asks for no volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        widget.findViewById(R.id.image__media_volume_up).performClick();
        // A volume click only queues a command for MediaVolumeUpdaterService, and the volume
        // changes only after that command has run.
        runStartedCommand(MediaVolumeUpdaterService.class);
        await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6);
        widget.findViewById(R.id.image__media_volume_down).performClick();
        runStartedCommand(MediaVolumeUpdaterService.class);
        await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);

        // A removed widget's channel goes with it
        new RadioChannelPlayerAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        // The delete's work is carried out by started commands. Once they have run, the lookup for
        // id 7 returns -1, meaning that no channel is stored for it.
        CPOExecutorTest.runStartedCommands();
        assertEquals(-1L, AppWidgetsSettings.getRadioChannelId(app, 7));
    }
}
