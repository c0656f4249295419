package d.wls;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import d.res.intents.ServiceBuilder;

/**
 * A service that runs its commands one after another on a worker thread of its own, holding a partial wake lock
 * while any command is queued or running (when {@link #shouldUseWakeLock()} and the app has
 * {@link Manifest.permission#WAKE_LOCK}).
 * <p>
 * Bound clients get an {@link IWakeLockService}: the service state, which is -1 while no command is queued or
 * running and -2 otherwise, the values that subclasses publish through {@link #getBundleValue(String)} and
 * {@link #getIntValue(String)}, and the state changes and messages ({@link #sendMsg(Message)}) as events.
 */
public abstract class WakeLockService extends Service {
    static final String TAG = "D::WLS";

    private static final int STATE_IDLE = -1;
    private static final int STATE_RUNNING = -2;

    /**
     * Builds the intents of a {@link WakeLockService}'s commands
     */
    public static class IntentBuilder extends ServiceBuilder {
        public IntentBuilder(final Context context, final Class<? extends WakeLockService> clazz, final String action,
                             final Uri data) {
            super(context, new Intent(context, clazz).setAction(action).setData(data));
        }

        public IntentBuilder(final Context context, final Intent intent) {
            super(context, intent);
        }
    }

    private interface EventCall {
        void call(IWakeLockServiceEventListener listener) throws RemoteException;
    }

    private final Object lock = new Object();
    private final RemoteCallbackList<IWakeLockServiceEventListener> eventListeners = new RemoteCallbackList<>();
    /**
     * One thread runs the commands in the order they were queued. The queue is unbounded, so
     * submits are rejected only after shutdown.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES,
            new LinkedBlockingQueue<>()) {
        @Override
        protected void afterExecute(final Runnable command, final Throwable t) {
            // Also reached for a command cancelled while it was queued: the executor still takes it, and it returns
            // at once.
            commandEnded();
        }
    };
    /**
     * Guarded by lock. It counts queued and running commands together.
     */
    private int commandCount;
    /**
     * Volatile, so binder threads can read it without taking the lock.
     */
    private volatile int state = STATE_IDLE;
    private PowerManager.WakeLock wakeLock;

    /**
     * The binder is an object of its own: the service's {@link #getBundleValue(String)} and
     * {@link #getIntValue(String)} stay protected.
     */
    private final IWakeLockService.Stub binder = new IWakeLockService.Stub() {
        @Override
        public void registerEventListener(final IWakeLockServiceEventListener eventListener) {
            if (eventListener == null) return;
            // Registering and reporting the current state under the lock that setState's broadcast
            // also takes means no state change falls between the two.
            synchronized (lock) {
                eventListeners.register(eventListener);
                try {
                    eventListener.onStateChanged(state);
                } catch (RemoteException | RuntimeException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        @Override
        public void unregisterEventListener(final IWakeLockServiceEventListener eventListener) {
            if (eventListener != null) eventListeners.unregister(eventListener);
        }

        @Override
        public int getServiceState() {
            return state;
        }

        @Override
        public Bundle getBundleValue(final String id) {
            return WakeLockService.this.getBundleValue(id);
        }

        @Override
        public int getIntValue(final String id) {
            return WakeLockService.this.getIntValue(id);
        }
    };

    /**
     * Holds a partial wake lock on the device until the timeout passes
     */
    public static void acquirePartialWakeLock(final Context context, final String tag, final long timeoutMillis) {
        // Returns without acquiring, because acquiring without the permission fails.
        if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "WAKE_LOCK permission is not granted");
            return;
        }
        ((PowerManager) context.getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag).acquire(timeoutMillis);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the worker thread end after a minute without commands, using the keep-alive given
        // to the executor.
        executor.allowCoreThreadTimeOut(true);
        if (shouldUseWakeLock()
                && checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // Not reference counted: one release undoes any number of acquires. setState acquires
            // only on the change from idle to running.
            wakeLock.setReferenceCounted(false);
        }
    }

    /**
     * Commands that subclasses do not handle, and null intents, end here
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Queued commands that shutdownNow drops never reach afterExecute, so commandCount can
        // stay above 0. That is why the wake lock is released here directly.
        executor.shutdownNow();
        // Unregisters every listener, and later broadcasts reach no one.
        eventListeners.kill();
        synchronized (lock) {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * @return true (the default) to hold a partial wake lock while commands run
     */
    protected boolean shouldUseWakeLock() {
        return true;
    }

    protected Context getContext() {
        return this;
    }

    /**
     * A value that bound clients read through {@link IWakeLockService#getBundleValue(String)}; none by default
     */
    protected Bundle getBundleValue(final String id) {
        return null;
    }

    /**
     * A value that bound clients read through {@link IWakeLockService#getIntValue(String)}; -1 by default
     */
    protected int getIntValue(final String id) {
        return -1;
    }

    /**
     * Queues the command on the service's worker thread
     */
    protected void executeCommand(final Runnable command) {
        submitCommand(command);
    }

    /**
     * Queues the command on the service's worker thread. Cancelling the future with {@code cancel(true)} interrupts
     * the command while it runs.
     */
    protected Future<?> submitCommand(final Runnable command) {
        // Counts before submitting, so afterExecute can never decrement before the increment, and
        // the state is running before the command starts.
        commandStarted();
        try {
            return executor.submit(command);
        } catch (RejectedExecutionException e) {
            // Undoes the count of a command the executor rejected, which happens after shutdown.
            commandEnded();
            throw e;
        }
    }

    /**
     * Hands a copy of the message to every registered listener's {@link IWakeLockServiceEventListener#onMessage(Message)}
     */
    protected void sendMsg(final Message msg) {
        // Each listener gets its own copy from Message.obtain(msg); the caller keeps msg.
        broadcast(listener -> listener.onMessage(Message.obtain(msg)));
    }

    /**
     * @see IntentBuilder#sendPostPendingIntents(Intent)
     */
    protected void sendPostPendingIntents(final Intent intent) {
        IntentBuilder.sendPostPendingIntents(intent);
    }

    private void commandStarted() {
        synchronized (lock) {
            // Only the changes from 0 to 1 and from 1 to 0 move the state, so listeners hear once
            // per busy period.
            if (++commandCount == 1) setState(STATE_RUNNING);
        }
    }

    private void commandEnded() {
        synchronized (lock) {
            if (--commandCount == 0) setState(STATE_IDLE);
        }
    }

    /**
     * Called only with lock held, from commandStarted and commandEnded.
     */
    private void setState(final int newState) {
        state = newState;
        if (wakeLock != null) {
            // Acquired without a timeout: it is held until the count drops to 0 or the service is
            // destroyed.
            if (newState == STATE_RUNNING) wakeLock.acquire();
            else if (wakeLock.isHeld()) wakeLock.release();
        }
        broadcast(listener -> listener.onStateChanged(newState));
    }

    private void broadcast(final EventCall eventCall) {
        // A RemoteCallbackList takes one broadcast at a time
        synchronized (lock) {
            // Every beginBroadcast must be matched by finishBroadcast, hence the finally. A
            // failing listener is logged and the others are still called.
            final int count = eventListeners.beginBroadcast();
            try {
                for (int i = 0; i < count; i++) {
                    try {
                        eventCall.call(eventListeners.getBroadcastItem(i));
                    } catch (RemoteException | RuntimeException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            } finally {
                eventListeners.finishBroadcast();
            }
        }
    }
}
