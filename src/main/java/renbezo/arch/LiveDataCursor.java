/*
 * LiveData holding a ContentResolver query cursor, requeried when parameters change, when it
 * becomes active, or when the current cursor reports a content change. Queries run on a lazily
 * created thread pool, and each result is posted to the main thread. There, setValue swaps the
 * cursor in, moves the shared content observer onto it and closes the cursor from two swaps back.
 * onInactive shuts the pool and removes the observer; onActive brings both back lazily. close ends
 * the pool, closes both held cursors and marks the instance closed, so any later query is skipped.
 */
package renbezo.arch;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public final class LiveDataCursor extends LiveData<Cursor> {
  /**
   * Only stores the parameters; the first query runs on onActive or on a setParams call that
   * changes something.
   */
  public LiveDataCursor(Context context, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
    this.context = context;
    this.closed = false;
    this.uri = uri;
    this.projection = projection;
    this.selection = selection;
    this.selectionArgs = selectionArgs;
    this.sortOrder = sortOrder;
  }

  public LiveDataCursor(Context context, Uri uri) {
    this(context, uri, null, null, null, null);
  }

  public LiveDataCursor(Context context) {
    // With a null uri, runNewQuery returns at once until setParams supplies one.
    this(context, null);
  }

  ///////////////////////////////////////////////////////////////////////////

  private final AtomicReference<ExecutorService> executorService = new AtomicReference<>();

  /**
   * Lazily creates a pool sized to the processor count; when two threads race, compareAndSet
   * installs one pool and the thread that loses returns the installed one.
   */
  private final ExecutorService getExecutorService() {
    final ExecutorService current = executorService.get();

    if (current != null) return current;

    final ExecutorService replacement =
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    if (executorService.compareAndSet(null, replacement)) return replacement;

    return executorService.get();
  }

  /**
   * Returns true when there was no pool or this call removed it; the removed pool is shut down
   * with shutdownNow, which interrupts running queries, and the next getExecutorService call makes
   * a new one. Returns false only if another thread changed the reference between the get and the
   * compareAndSet.
   */
  private final boolean shutdownExecutorService() {
    final ExecutorService current = executorService.get();

    if (current == null) return true;

    if (executorService.compareAndSet(current, null)) {
      current.shutdownNow();

      return true;
    }

    Log.e(D.TAG, LiveDataCursor.this.getClass() + "::shutdownExecutorService()"
        + " -> " + uri
        + " -> failed to switch current service to null; shutdown is NOT processed"
    );

    return false;
  }

  ///////////////////////////////////////////////////////////////////////////

  private final Context context;
  private boolean closed;

  private Uri uri;

  private String[] projection;

  private String selection;

  private String[] selectionArgs;

  private String sortOrder;

  /**
   * The value that the latest setValue replaced; it stays open through one more swap so readers of
   * the previous value do not find it closed at once, then setValue closes it.
   */
  private Cursor oldCursor;

  /**
   * Results are delivered through the main looper because LiveData.setValue must run on the main
   * thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  ///////////////////////////////////////////////////////////////////////////

  public final <T extends LiveDataCursor>
  T setParams(Uri uri, String[] projection, String selection, String[] selectionArgs,
              String sortOrder) {

    // Counts the fields that differ and requeries only if at least one changed, so repeating the
    // same parameters costs nothing. Arrays compare by content and strings with the null-safe
    // TextUtils.equals; e.g. selectionArgs {"4"} replaced by {"5"} gives a count of 1 and one new
    // query.
    int changesCount = 0;

    if (!((this.uri == null && uri == null) || (this.uri != null && this.uri.equals(uri)))) {
      this.uri = uri;

      changesCount++;
    }

    if (!Arrays.equals(this.projection, projection)) {
      this.projection = projection;

      changesCount++;
    }

    if (!TextUtils.equals(this.selection, selection)) {
      this.selection = selection;

      changesCount++;
    }

    if (!Arrays.equals(this.selectionArgs, selectionArgs)) {
      this.selectionArgs = selectionArgs;

      changesCount++;
    }

    if (!TextUtils.equals(this.sortOrder, sortOrder)) {
      this.sortOrder = sortOrder;

      changesCount++;
    }

    if (changesCount > 0) runNewQuery();

    // Returns this for chaining; the cast is unchecked and the caller's target type picks T.
    return (T) this;
  }

  public final <T extends LiveDataCursor>
  T setParams(String[] projection, String selection, String[] selectionArgs, String sortOrder) {

    // Keeps the current uri and replaces only the query parameters.
    return setParams(uri, projection, selection, selectionArgs, sortOrder);
  }

  ///////////////////////////////////////////////////////////////////////////

  public final void close() {
    if (D.DEBUG) {
      Log.d(D.TAG, LiveDataCursor.this.getClass() + "::close()" + " -> " + uri);
    }

    // The pool is shut down but left in the reference; runNewQuery's closed check keeps it from
    // being used again.
    final ExecutorService current = executorService.get();

    if (current != null) current.shutdownNow();

    // Closes both the current value and the one kept from the previous swap; the LiveData value
    // itself is not cleared.
    for (Cursor c : new Cursor[]{oldCursor, getValue()}) {
      if (c == null) continue;

      c.close();
    }

    closed = true;
  }

  public final void runNewQuery() {
    // No-op after close or while no uri is set.
    if (closed || uri == null) return;

    try {
      final ExecutorService executorService = getExecutorService();

      executorService.submit(() -> {
        try {
          // Runs on a pool thread, so a slow provider never blocks the main thread.
          final Cursor cursor =
              context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

          // A result that arrives after close or shutdown is closed and dropped without posting.
          if (closed || executorService.isShutdown()) {
            if (cursor != null) cursor.close();
            return;
          }

          // Each cursor is handed to the main thread on its own (postValue would drop a pending
          // one unclosed), where setValue swaps and closes older cursors; after close it is closed.
          mainHandler.post(() -> {
            if (!closed) setValue(cursor);
            else if (cursor != null) cursor.close();
          });
        } catch (Throwable e) {
          // Query failures, such as a provider throwing, are only logged, and the current value
          // stays as it was.
          Log.e(D.TAG, e.getMessage(), e);
        }
      });
    } catch (Throwable e) {
      // Submission failures, such as a pool rejecting a task after shutdown, are logged instead of
      // being thrown to the caller.
      Log.e(D.TAG, LiveDataCursor.this.getClass() + "::runNewQuery()"
          + " -> " + uri
          , e
      );
    }
  }

  @Override
  protected final void onActive() {
    super.onActive();

    if (D.DEBUG) {
      Log.d(D.TAG, LiveDataCursor.this.getClass() + "::onActive()" + " -> " + uri);
    }

    // Requeries on every activation because the observer was removed while inactive, so changes
    // made in that time went unnoticed.
    runNewQuery();

    final Cursor cursor = getValue();

    // An observer already held in the field sits on the value (setValue registered it), so it is
    // kept rather than replaced.
    if (cursor != null && contentObserver == null) cursor.registerContentObserver(contentObserver = new ContentObserverImpl(null));
  }

  /**
   * One observer shared across cursors; it sits on the current value and is null after onInactive
   * until onActive or setValue sets it again.
   */
  private ContentObserver contentObserver;

  @Override
  protected final void onInactive() {
    super.onInactive();

    if (D.DEBUG) {
      Log.d(D.TAG, LiveDataCursor.this.getClass() + "::onInactive()" + " -> " + uri);
    }

    // Stops queries while nobody observes; the next runNewQuery makes a fresh pool.
    shutdownExecutorService();

    final ContentObserver observer = contentObserver;

    if (observer != null) {
      contentObserver = null;

      // Unregisters from both held cursors; oldCursor normally lost the observer in setValue
      // already, so a throw there is logged and the loop still reaches the current value.
      for (Cursor c : new Cursor[]{oldCursor, getValue()}) {
        if (c == null) continue;

        try {
          c.unregisterContentObserver(observer);
        } catch (Throwable e) {
          Log.e(D.TAG, e.getMessage(), e);
        }
      }
    }
  }

  @Override
  protected final void setValue(Cursor value) {
    if (D.DEBUG) {
      Log.d(D.TAG, LiveDataCursor.this.getClass() + "::setValue()" + " -> " + uri);
    }

    final Cursor cOld = oldCursor;

    final Cursor cCurrent = getValue();

    oldCursor = cCurrent;

    // Moves the observer off the outgoing cursor so changes reported on it no longer trigger
    // queries.
    if (contentObserver != null && cCurrent != null) {
      try {
        cCurrent.unregisterContentObserver(contentObserver);
      } catch (Throwable e) {
        Log.e(D.TAG, e.getMessage(), e);
      }
    }

    super.setValue(value);

    if (value != null) {
      synchronized (this) {
        // Creates the observer if onInactive cleared it, so a delivered cursor always carries one.
        if (contentObserver == null) contentObserver = new ContentObserverImpl(null);

        value.registerContentObserver(contentObserver);
      }
    }

    // Closed only after super.setValue, so observers have already moved on. With values A, then B,
    // then C, setting C keeps B in oldCursor and closes A.
    if (cOld != null) cOld.close();
  }

  ///////////////////////////////////////////////////////////////////////////

  private final class ContentObserverImpl extends ContentObserver {
    /**
     * With a null handler, onChange runs on whichever thread delivers the notification;
     * runNewQuery there only submits work to the pool.
     */
    public ContentObserverImpl(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);

      if (D.DEBUG) {
        Log.d(
            D.TAG,
            ContentObserverImpl.class + "::onChange()"
                + " -> uri=" + uri
                + " selfChange=" + selfChange
        );
      }

      runNewQuery();
    }
  }
}
