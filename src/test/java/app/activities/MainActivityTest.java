package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.R;
import app.fragments.RatingFragment;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;
import app.utils.Messages;

import d.sp.SimpleContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppSettings.setWebServiceCountryCode(app, "GH");
        bindPlayer(app);
        final ContentValues region = new ContentValues();
        region.put("_id", 1L);
        region.put("display_name", "Ashanti");
        region.put("sub_channel_count", 2);
        region.put("last_update", System.currentTimeMillis());
        app.getContentResolver().insert(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class), region);
        insertChannel(101, "Adom FM", 1, 0L);
        insertChannel(102, "Boss FM", 0, 1000L);
    }

    /** The lists and the player bar bind the player: they get a real player's binder. */
    static void bindPlayer(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioChannelPlayerService.class),
                Robolectric.buildService(RadioChannelPlayerService.class).create().get().onBind(new Intent()));
    }

    private void insertChannel(long channelId, String name, int favorite, long lastPlayed) {
        final ContentValues channel = new ContentValues();
        channel.put("channel_id", channelId);
        channel.put("display_name", name);
        channel.put("region_id", 1L);
        channel.put("favorite", favorite);
        channel.put("last_played", lastPlayed);
        app.getContentResolver().insert(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class), channel);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static MainActivity start(Intent intent) {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    private static ViewPager pager(MainActivity main) {
        return main.findViewById(R.id.pager);
    }

    private static int tabInIntent(MainActivity main) {
        return main.getIntent().getIntExtra(Messages.EXTRA_PARENT_ACTIVITY_CURRENT_TAB_INDEX, -1);
    }

    /** Taps the view of the current tab's page that shows the text. */
    private static void tap(MainActivity main, String text) {
        final Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager(main).getCurrentItem());
        View view = find(page.getView(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** @return the channel of the player command started last */
    private long playedChannel() {
        long channelId = -1L;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (RadioChannelPlayerService.ACTION_PLAY.equals(intent.getAction())) {
                channelId = intent.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1L);
            }
        }
        return channelId;
    }

    @Test
    public void aChannelTappedInEachTabPlaysIt() {
        final MainActivity main = start(new Intent(app, MainActivity.class));
        tap(main, "Ashanti");
        tap(main, "Adom FM");
        assertEquals(101L, playedChannel());
        pager(main).setCurrentItem(MainActivity.TAB_FAVORITES);
        idle();
        tap(main, "Adom FM");
        assertEquals(101L, playedChannel());
        pager(main).setCurrentItem(MainActivity.TAB_RECENT);
        idle();
        tap(main, "Boss FM");
        assertEquals(102L, playedChannel());
    }

    @Test
    public void theCurrentTabIsWrittenIntoTheIntent() {
        final MainActivity main = start(new Intent(app, MainActivity.class));
        assertEquals(MainActivity.TAB_CHANNELS, tabInIntent(main));
        pager(main).setCurrentItem(MainActivity.TAB_RECENT);
        assertEquals(MainActivity.TAB_RECENT, tabInIntent(main));
        pager(main).setCurrentItem(MainActivity.TAB_FAVORITES);
        assertEquals(MainActivity.TAB_FAVORITES, tabInIntent(main));
    }

    /** As the player's notifications are made: one for tab 2, then one for tab 0 with the same request code. */
    @Test
    public void theNotificationOfTab2OpensTab2() throws PendingIntent.CanceledException {
        final PendingIntent playing = ((MainActivity.IntentBuilder) new MainActivity.IntentBuilder(app).makeRestartTask())
                .setShowTab(2).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        ((MainActivity.IntentBuilder) new MainActivity.IntentBuilder(app).makeRestartTask())
                .setShowTab(0).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        playing.send();
        final MainActivity main = start(shadowOf(app).getNextStartedActivity());
        assertEquals(2, pager(main).getCurrentItem());
        assertEquals(2, tabInIntent(main));
    }

    @Test
    public void theRatingAndTheChannelDownReachARunningMainScreen() {
        final MainActivity main = start(new Intent(app, MainActivity.class));
        MainActivity.showRatingDialog(app);
        MainActivity.reportRadioChannelDown(app, null);
        idle();
        boolean rating = false;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) rating |= fragment instanceof RatingFragment;
        assertTrue(rating);
        final TextView message = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.msg__channel_not_available), message.getText().toString());
    }
}
