package app.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import app.providers.RadioChannelsProvider;
import app.start.Device;
import app.utils.AppSettings;

import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.wls.IWakeLockService;
import d.wls.IWakeLockServiceEventListener;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import radiowebservice.StandIn;

/**
 * The player for the tests of the screens that bind it: the player service on the web-service stand-in, channels
 * of one region that play the stand-in's tone, the device ({@link Device}: its Vorbis decoder hands silence to the
 * AudioTrack), and the host's part: the main looper runs as time passes, and the player, web service and batch executor run
 * the commands started for them. It records the states that the player reports to its clients.
 */
public final class PlayerOnStandIn implements AutoCloseable {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Files are read from stubs/radio-web-service, relative to the working directory.
     */
    final StandIn standIn = new StandIn(new File("stubs/radio-web-service"));
    final RadioChannelPlayerService player;
    private final RadioWebService webService;
    final IWakeLockService binder;
    final List<RadioState> states = new CopyOnWriteArrayList<>();
    /** Bytes of the streams that reached the decoder */
    final AtomicInteger streamBytes;

    public PlayerOnStandIn() throws Exception {
        // Ports 0 pick free ports, read back by httpPort() and api3Port().
        standIn.start(0, 0);
        // RadioWebService reaches the local server through these properties; close() clears them
        // so later tests start without them.
        System.setProperty(RadioWebService.PROPERTY_LOCAL_HTTP_ADDRESS, "127.0.0.1:" + standIn.httpPort());
        System.setProperty(RadioWebService.PROPERTY_LOCAL_API3_ADDRESS, "127.0.0.1:" + standIn.api3Port());
        AppSettings.setWebServiceCountryCode(app, "GH");
        // Device.setUp hands back the counter behind streamBytes.
        streamBytes = Device.setUp(app);
        player = Robolectric.buildService(RadioChannelPlayerService.class).create().get();
        webService = Robolectric.buildService(RadioWebService.class).create().get();
        // In-process binder: calls go straight to the player, no IPC.
        binder = IWakeLockService.Stub.asInterface(player.onBind(new Intent()));
        try {
            // Each message's RadioState is recorded; the test reads states while the player may
            // add to it, hence the copy-on-write list.
            binder.registerEventListener(new IWakeLockServiceEventListener.Stub() {
                @Override public void onStateChanged(int state) {}

                @Override public void onMessage(Message msg) {
                    states.add((RadioState) msg.getData().getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE));
                }
            });
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        // A screen binding the player's component gets this same player's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioChannelPlayerService.class),
                player.onBind(new Intent()));
    }

    /** Stores a channel of region 1 ("Accra") that plays the stand-in's tone, with the given column values */
    public void storeChannel(long channelId, String name, Object... columnsAndValues) {
        storeChannelRow(channelId, name, columnsAndValues);
        storeStream(channelId, 0, 0, "streams/tone-440.ogg");
    }

    /** Stores a channel of region 1 whose streams, in this order, are the stand-in's files: (stream id, path) pairs */
    public void storeChannelWithStreams(long channelId, String name, Object... streamIdsAndPaths) {
        storeChannelRow(channelId, name);
        // Pairs of (stream id, path); item_order is i / 2, so (0, a, 7, b) gives orders 0 and 1.
        // An odd-length array throws.
        for (int i = 0; i < streamIdsAndPaths.length; i += 2)
            storeStream(channelId, (Integer) streamIdsAndPaths[i], i / 2, (String) streamIdsAndPaths[i + 1]);
    }

    private void storeChannelRow(long channelId, String name, Object... columnsAndValues) {
        final ContentValues region = new ContentValues();
        // Region 1 is written with replace on every call, so storing several channels keeps one
        // region row.
        region.put("_id", 1);
        region.put("display_name", "Accra");
        app.getContentResolver().insert(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class)
                .buildUpon().appendQueryParameter(SimpleContract.PARAM_REPLACE, SimpleContract.TRUE_AS_STRING).build(), region);
        final ContentValues channel = new ContentValues();
        channel.put("channel_id", channelId);
        channel.put("display_name", name);
        channel.put("region_id", 1);
        for (int i = 0; i < columnsAndValues.length; i += 2)
            channel.put((String) columnsAndValues[i], columnsAndValues[i + 1].toString());
        app.getContentResolver().insert(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class), channel);
    }

    private void storeStream(long channelId, int streamId, int order, String path) {
        final ContentValues url = new ContentValues();
        url.put("id", streamId);
        url.put("channel_id", channelId);
        url.put("url", "http://127.0.0.1:" + standIn.httpPort() + "/" + path);
        url.put("item_order", order);
        // The type follows the file: ".wav" gives audio/wav, anything else audio/ogg.
        url.put("type", path.endsWith(".wav") ? "audio/wav" : "audio/ogg");
        app.getContentResolver().insert(SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrls.class), url);
    }

    /** Runs the host's part until done */
    public void runUntil(BooleanSupplier done) throws InterruptedException {
        // Fails after 15 s of wall time. Each round moves the main looper's clock 10 ms and sleeps
        // 5 ms of real time.
        for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out; states " + states, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Drains every started intent; those for other services are dropped, and each
            // CPOExecutor command gets a new service.
            for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) {
                final String service = command.getComponent().getClassName();
                if (service.equals(RadioChannelPlayerService.class.getName())) player.onStartCommand(command, 0, 0);
                if (service.equals(RadioWebService.class.getName())) webService.onStartCommand(command, 0, 0);
                if (service.equals(CPOExecutor.class.getName()))
                    Robolectric.buildService(CPOExecutor.class, command).create().startCommand(0, 0);
            }
        }
    }

    /** @return the channel that the player plays, -1 when it plays none */
    public long playingChannelId() {
        try {
            final Bundle state = binder.getBundleValue(RadioChannelPlayerService.ID_PLAYER_STATE);
            // -1 when there is no state bundle or it has no channel id.
            return state == null ? -1 : state.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** @return whether the player's task has ended: it reported STOPPED last, its service is idle */
    public boolean stopped() {
        try {
            // A service state of -1 is taken as idle.
            return binder.getServiceState() == -1 && !states.isEmpty() && states.get(states.size() - 1) == RadioState.RADIO_STATE_STOPPED;
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** @return whether the player has reported the state to its clients */
    public boolean reported(RadioState state) {
        return states.contains(state);
    }

    /** @return the player's audio session, -1 when it has none */
    public int audioSessionId() {
        try {
            return binder.getIntValue(RadioChannelPlayerService.ID_AUDIO_SESSION_ID);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() throws Exception {
        // Idling after onDestroy runs the work it posted before the server goes away.
        player.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        standIn.stop();
        System.clearProperty(RadioWebService.PROPERTY_LOCAL_HTTP_ADDRESS);
        System.clearProperty(RadioWebService.PROPERTY_LOCAL_API3_ADDRESS);
    }
}
