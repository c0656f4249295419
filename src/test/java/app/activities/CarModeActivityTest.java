/*
 * Robolectric tests of the car mode screen against a PlayerOnStandIn host, which stores channels,
 * stands in for the player and can wait until a condition holds. The helpers read the titles of
 * the rows now laid out in the list, the resource a drawable was made from, and a channel's stored
 * favourite flag. One test opens each group and uses the row, favourite and play/pause buttons;
 * the other checks that a destroyed screen's views stop following the player. Each host is closed
 * by try-with-resources when its test ends.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.providers.RadioChannelsProvider;
import app.services.PlayerOnStandIn;
import app.services.RadioChannelPlayerService;
import app.services.RadioState;

import d.sp.SimpleContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CarModeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads only the children the RecyclerView has laid out, which in these tests are all rows of
     * a one-channel group.
     */
    private static List<String> titles(RecyclerView list) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.text__title)).getText().toString());
        return titles;
    }

    private static boolean shows(ImageView image, int drawable) {
        return shadowOf(image.getDrawable()).getCreatedFromResId() == drawable;
    }

    /**
     * Expects a row for the channel: the cursor is read at its first row.
     */
    private int favorite(long channelId) {
        try (Cursor cursor = app.getContentResolver().query(
                SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                new String[] { "favorite" }, "channel_id = " + channelId, null, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void listsEachGroupAndItsButtonsActOnThePlayerAndTheFavourites() throws Exception {
        try (PlayerOnStandIn host = new PlayerOnStandIn()) {
            // Each channel gets a different column set, so each group the test opens lists just
            // one of them.
            host.storeChannel(101, "Accra Coast FM", "listened_times", 4);
            host.storeChannel(102, "Kumasi Gold", "favorite", 1);
            host.storeChannel(103, "Tamale Star", "last_played", 1000);
            final CarModeActivity car = Robolectric.buildActivity(CarModeActivity.class).setup().get();
            final RecyclerView list = car.findViewById(R.id.recycler);
            final TextView title = car.findViewById(R.id.text__title);

            // Waits, because the list loads after setup; the default group shows only the channel
            // with listening times.
            host.runUntil(() -> titles(list).equals(Arrays.asList("Accra Coast FM")));
            car.findViewById(R.id.text__favorites).performClick();
            host.runUntil(() -> titles(list).equals(Arrays.asList("Kumasi Gold")));
            car.findViewById(R.id.text__recent).performClick();
            host.runUntil(() -> titles(list).equals(Arrays.asList("Tamale Star")));

            // A channel plays on a tap, and shows as the player's channel
            list.getChildAt(0).performClick();
            // Both the title and the player's playing state must arrive before the played channel
            // is checked.
            host.runUntil(() -> "Tamale Star".contentEquals(title.getText()) && host.reported(RadioState.RADIO_STATE_PLAYING));
            assertEquals(103, host.playingChannelId());

            car.findViewById(R.id.cmd__favorite).performClick();
            final ImageView favorite = car.findViewById(R.id.image__favorite);
            // The favourite is both stored for 103 and shown by the icon.
            host.runUntil(() -> favorite(103) == 1 && shows(favorite, R.drawable.activity__car_mode__ic__favorite));

            // Play/pause pauses the player, then plays the channel again
            assertTrue(shows(car.findViewById(R.id.image__play_pause), R.drawable.activity__car_mode__ic__pause));
            car.findViewById(R.id.cmd__play_pause).performClick();
            // The first press pauses, and the second starts channel 103 again.
            host.runUntil(host::stopped);
            car.findViewById(R.id.cmd__play_pause).performClick();
            host.runUntil(() -> host.playingChannelId() == 103);
        }
    }

    @Test
    public void aDestroyedScreenNoLongerFollowsThePlayer() throws Exception {
        try (PlayerOnStandIn host = new PlayerOnStandIn()) {
            host.storeChannel(101, "Accra Coast FM", "listened_times", 4);
            final ActivityController<CarModeActivity> controller = Robolectric.buildActivity(CarModeActivity.class).setup();
            final CarModeActivity car = controller.get();
            host.runUntil(() -> titles(car.findViewById(R.id.recycler)).equals(Arrays.asList("Accra Coast FM")));
            // destroyed as on a rotation, while the player service keeps running; as on a device, unbinding
            // reports no disconnect
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
            controller.pause().stop().destroy();

            // Playing starts through the service after the destroy, so the destroyed screen's
            // button must still show play rather than pause.
            RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
            host.runUntil(() -> host.reported(RadioState.RADIO_STATE_PLAYING));
            assertTrue(shows(car.findViewById(R.id.image__play_pause), R.drawable.activity__car_mode__ic__play));
        }
    }
}
