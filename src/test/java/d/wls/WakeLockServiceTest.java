/*
 * Tests WakeLockService, which runs commands on another thread and reports its state to bound
 * clients over the IWakeLockService interface, and MediaVolumeUpdaterService, which is built on
 * it. Recorder is the client listener: it logs every state and message it receives and releases a
 * latch once the state has gone to -2 and back to -1. EchoService is a small subclass that runs
 * each start as a command, stores the intent extras as a bundle value and sends them as a message.
 * The tests bind directly through onBind or through bindService with a registered binder, start
 * commands, wait on the recorder's latch, and then check states, values, messages, the music
 * volume and the wake lock.
 */
package d.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.services.MediaVolumeUpdaterService;

@RunWith(RobolectricTestRunner.class)
public class WakeLockServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so the permission is granted before any service is created.
     */
    @Before
    public void grantWakeLock() {
        // as a device grants the manifest's normal permissions on install
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
    }

    /** A client's listener: records the states and messages, and counts down once the service is idle again. */
    static final class Recorder extends IWakeLockServiceEventListener.Stub {
        /**
         * States and messages arrive on the thread that runs commands while the test thread reads
         * them, so the lists are copy-on-write.
         */
        final List<Integer> states = new CopyOnWriteArrayList<>();
        final List<Message> messages = new CopyOnWriteArrayList<>();
        final CountDownLatch idleAgain = new CountDownLatch(1);

        @Override
        public void onStateChanged(int state) {
            states.add(state);
            // Counts down only on a -1 that follows a -2, so the -1 reported on registering does
            // not release the wait.
            if (state == -1 && states.contains(-2)) idleAgain.countDown();
        }

        @Override
        public void onMessage(Message message) {
            messages.add(message);
        }

        void awaitIdleAgain() throws InterruptedException {
            // Fails after 5 seconds instead of hanging if the service never goes back to -1.
            assertTrue(idleAgain.await(5, TimeUnit.SECONDS));
        }
    }

    /** Publishes the extras of its last command as the bundle value "ECHO" and sends them as message 7. */
    public static class EchoService extends WakeLockService {
        /**
         * volatile because the command thread writes it and binder calls from the test thread read
         * it.
         */
        private volatile Bundle echo;

        @Override
        protected Bundle getBundleValue(String id) {
            // Any other id goes to the base class, which the test shows returns null for an
            // unknown id.
            return "ECHO".equals(id) ? echo : super.getBundleValue(id);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // The handler wraps the start intent, so run can read its extras through getIntent.
            executeCommand(new CommandHandler(intent) {
                @Override
                public void run() {
                    echo = getIntent().getExtras();
                    // A message with what 7 and no target handler; the extras bundle is attached
                    // as its data.
                    Message msg = Message.obtain(null, 7);
                    msg.setData(echo);
                    sendMsg(msg);
                }
            });
            // Not sticky: if the service is killed, the system does not restart it for this start.
            return START_NOT_STICKY;
        }
    }

    @Test
    public void commandStartedThroughIntentBuilderRunsInItsServiceWhileTheStateIsBusy() throws Exception {
        // start only records a service start; the recorded intent is then used both to create the
        // service and to bind to it.
        MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeRaiser(app).start();
        Intent command = shadowOf(app).getNextStartedService();
        ServiceController<MediaVolumeUpdaterService> controller =
                Robolectric.buildService(MediaVolumeUpdaterService.class, command).create();
        Recorder client = new Recorder();
        // The client registers before the command runs, so the first state it receives is the idle
        // -1.
        IWakeLockService.Stub.asInterface(controller.get().onBind(command)).registerEventListener(client);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Music volume is set to 5 so the raise shows up as one step, to 6.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        // Delivers the recorded start to onStartCommand with start id 1.
        controller.startCommand(0, 1);

        client.awaitIdleAgain();
        // -1 on registering, -2 while the command runs, -1 after
        assertEquals(Arrays.asList(-1, -2, -1), client.states);
        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // the volume service asks for no wake lock
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void boundClientReadsBundleValueAndReceivesMessage() throws Exception {
        ServiceController<EchoService> controller = Robolectric.buildService(EchoService.class,
                new Intent(app, EchoService.class).putExtra("text", "hello")).create();
        // Makes bindService hand this instance's binder to the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EchoService.class),
                controller.get().onBind(null));
        AtomicReference<IWakeLockService> bound = new AtomicReference<>();
        app.bindService(new Intent(app, EchoService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound.set(IWakeLockService.Stub.asInterface(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric posts onServiceConnected to the main looper, so bound is set only after the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Recorder client = new Recorder();
        bound.get().registerEventListener(client);

        // The controller's intent carries the "text" extra that the echo command publishes.
        controller.startCommand(0, 1);

        client.awaitIdleAgain();
        assertEquals("hello", bound.get().getBundleValue("ECHO").getString("text"));
        assertNull(bound.get().getBundleValue("OTHER"));
        assertEquals(1, client.messages.size());
        assertEquals(7, client.messages.get(0).what);
        assertEquals("hello", client.messages.get(0).getData().getString("text"));
    }

    @Test
    public void cancelledCommandsEndTheBusyStateAndTheWakeLock() throws Exception {
        WakeLockService service = Robolectric.buildService(EchoService.class).create().get();
        IWakeLockService binder = IWakeLockService.Stub.asInterface(service.onBind(null));
        Recorder client = new Recorder();
        binder.registerEventListener(client);
        CountDownLatch running = new CountDownLatch(1);
        AtomicBoolean interrupted = new AtomicBoolean();
        AtomicBoolean queuedRan = new AtomicBoolean();

        // The first command signals that it is running and then blocks, so the second command has
        // to wait behind it.
        Future<?> first = service.submitCommand(() -> {
            running.countDown();
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                interrupted.set(true);
            }
        });
        Future<?> queued = service.submitCommand(() -> queuedRan.set(true));
        // Waits until the first command is running before the wake lock is checked.
        assertTrue(running.await(5, TimeUnit.SECONDS));
        // The latest wake lock created is taken to be the service's; it is held while a command
        // runs.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // a client that registers while commands run learns it at once
        Recorder lateClient = new Recorder();
        binder.registerEventListener(lateClient);
        // Only -2, with no -1 first: a client that registers is sent the current state.
        assertEquals(Arrays.asList(-2), lateClient.states);

        // The queued command is cancelled before it starts; the running one is cancelled with
        // interruption, which wakes it from its sleep.
        queued.cancel(true);
        first.cancel(true);

        client.awaitIdleAgain();
        assertTrue(interrupted.get());
        assertFalse(queuedRan.get());
        assertEquals(Arrays.asList(-1, -2, -1), client.states);
        // The state the binder reports matches the last one sent to listeners.
        assertEquals(-1, binder.getServiceState());
        // Once no command is left, the wake lock is no longer held.
        assertFalse(wakeLock.isHeld());
    }
}
