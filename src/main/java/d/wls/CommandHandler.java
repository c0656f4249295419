package d.wls;

import android.content.Intent;

import d.res.intents.IntentBuilder;

/**
 * A command that a service runs for one start intent, usually through {@link WakeLockService#executeCommand(Runnable)}.
 * <p>
 * It declares nothing named like a {@link android.content.Context} or {@link android.app.Service} method, so a
 * handler written inside a service calls {@code getContext()}, {@code getString(..)}, {@code startForeground(..)} and
 * the like on that service.
 */
public abstract class CommandHandler implements Runnable {
    private final Intent intent;
    /**
     * Volatile, as cancel and finish may be called from another thread than the one that runs the
     * command.
     */
    private volatile boolean cancelled;
    private volatile boolean finished;

    public CommandHandler(final Intent intent) {
        this.intent = intent;
    }

    /**
     * For a handler made in {@code onStartCommand(intent, flags, startId)}; the flags and start id are not kept.
     */
    public CommandHandler(final Intent intent, final int flags, final int startId) {
        // Only the intent is kept; the flags and start id are dropped.
        this(intent);
    }

    /**
     * The intent the command runs on: the same object that was given, so changes made to it later are seen here
     */
    public Intent getIntent() {
        return intent;
    }

    /**
     * Asks the command to stop; it checks {@link #isCancelled()} itself
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Marks the command's work as done
     */
    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * @return whether the thread that calls this has been interrupted
     */
    public boolean isInterrupted() {
        // This checks the calling thread, which need not be the thread that runs the command.
        return Thread.currentThread().isInterrupted();
    }

    /**
     * Sends the pending intents that were added to the command's intent with
     * {@link IntentBuilder#addPostPendingIntents(android.app.PendingIntent...)}
     */
    public void sendPostPendingIntents() {
        // Reads the pending intents from the intent as it is now, including later changes to it.
        IntentBuilder.sendPostPendingIntents(intent);
    }
}
