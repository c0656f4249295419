/*
 * Tests LiveDataCursor, a LiveData of cursors that queries a content URI on another thread,
 * delivers each cursor to observers on the main thread and queries again on each change
 * notification, and that has to close every cursor it receives. CountingProvider makes every
 * answer distinct by numbering it, keeps every cursor it returns so the tests can check they were
 * all closed, and can hold a query open with its gate latch. Because results arrive from another
 * thread, the helpers poll with short sleeps and idle the main looper when they wait for a
 * delivery.
 */
package renbezo.arch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.Observer;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class LiveDataCursorTest {

    private static final Uri URI = Uri.parse("content://renbezo.test/items");

    /**
     * Answers each query with one row holding how many queries it has answered, keeps the cursors
     * it hands out, and holds each answer back while a gate is shut.
     */
    public static class CountingProvider extends ContentProvider {
        /**
         * Static so the tests can reach the cursors of the provider instance that Robolectric
         * creates; observed clears it before use.
         */
        static final List<Cursor> handedOut = new CopyOnWriteArrayList<>();
        /**
         * A latch at 0 lets queries through; a test swaps in a latch of 1 to hold a query until it
         * counts down. It is volatile so the querying thread sees the swap.
         */
        static volatile CountDownLatch gate = new CountDownLatch(0);
        private int queries;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"n"});
            // The number of this query, starting at 1, so a test can tell which query produced a
            // cursor.
            cursor.addRow(new Object[]{++queries});
            // Registers the cursor for notifications on the queried URI, so a notifyChange on that
            // URI reaches observers of the cursor.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            // Recorded before any wait, so a test can see the cursor while its query is still
            // held.
            handedOut.add(cursor);
            // Interrupts are ignored, so the query returns only once the gate opens.
            while (gate.getCount() > 0) try { gate.await(); } catch (InterruptedException e) { /* held on */ }
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void awaitValues(List<Cursor> seen, int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round so a
        // posted value can be delivered.
        for (int i = 0; i < 500 && seen.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, seen.size());
    }

    private static LiveDataCursor observed(Observer<Cursor> observer) {
        // Registers a new provider instance, so its query count starts again at 1.
        Robolectric.setupContentProvider(CountingProvider.class, "renbezo.test");
        CountingProvider.handedOut.clear();
        LiveDataCursor live = new LiveDataCursor(RuntimeEnvironment.getApplication(), URI);
        live.observeForever(observer);
        return live;
    }

    private static void awaitHandedOut(int count) throws InterruptedException {
        for (int i = 0; i < 500 && CountingProvider.handedOut.size() < count; i++) Thread.sleep(10);
        assertEquals(count, CountingProvider.handedOut.size());
    }

    private static int firstValue(Cursor cursor) {
        assertTrue(cursor.moveToFirst());
        return cursor.getInt(0);
    }

    @Test
    public void deliversTheCursorAndRequeriesOnEveryChange() throws Exception {
        Robolectric.setupContentProvider(CountingProvider.class, "renbezo.test");
        Context context = RuntimeEnvironment.getApplication();
        LiveDataCursor live = new LiveDataCursor(context, URI);
        List<Cursor> seen = new ArrayList<>();
        live.observeForever(seen::add);

        // No query is asked for explicitly; the first value arrives from observing alone.
        awaitValues(seen, 1);
        assertEquals(1, firstValue(seen.get(0)));

        // A change on the URI causes a second query, whose cursor holds 2.
        context.getContentResolver().notifyChange(URI, null);
        awaitValues(seen, 2);
        assertEquals(2, firstValue(seen.get(1)));

        // close also closes the cursors already delivered: the replaced first one and the current
        // one.
        live.close();
        assertTrue(seen.get(0).isClosed());
        assertTrue(seen.get(1).isClosed());
    }

    @Test
    public void settingTheSameParamsAgainRunsNoQuery() throws Exception {
        Robolectric.setupContentProvider(CountingProvider.class, "renbezo.test");
        // Built without a URI, so nothing is queried until setParams is called.
        LiveDataCursor live = new LiveDataCursor(RuntimeEnvironment.getApplication());
        List<Cursor> seen = new ArrayList<>();
        live.observeForever(seen::add);

        live.setParams(URI, null, null, null, null);
        awaitValues(seen, 1);
        // The same URI and the same nulls again, so no new query runs and the count stays at one.
        live.setParams(URI, null, null, null, null);
        // Gives any query the second call might start time to be delivered before the values are
        // counted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seen.size());
        live.close();
    }

    @Test
    public void aCursorStillBeingQueriedAtCloseIsClosed() throws Exception {
        // Shuts the gate, so the first query is held inside the provider.
        CountingProvider.gate = new CountDownLatch(1);
        try {
            LiveDataCursor live = observed(cursor -> { });
            // The cursor exists, but its query has not returned when close is called.
            awaitHandedOut(1);
            live.close();
        } finally {
            // Opens the gate even if the test fails, so the held query and later tests are not
            // blocked.
            CountingProvider.gate.countDown();
        }
        Cursor cursor = CountingProvider.handedOut.get(0);
        // The query returns only after close, so its cursor is closed later; the test polls for up
        // to 2 seconds.
        for (int i = 0; i < 200 && !cursor.isClosed(); i++) Thread.sleep(10);
        assertTrue(cursor.isClosed());
    }

    @Test
    public void cursorsQueriedBeforeTheMainThreadTakesThemAreAllClosed() throws Exception {
        List<Cursor> seen = new ArrayList<>();
        LiveDataCursor live = observed(seen::add);
        awaitValues(seen, 1);

        // Both answers are posted before the main thread runs again.
        live.runNewQuery();
        live.runNewQuery();
        // Three cursors: the one delivered first and one for each runNewQuery.
        awaitHandedOut(3);
        // Sleeps without idling, so both answers stay posted on the main looper.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        live.close();
        // Every cursor the provider returned, delivered or not, must be closed.
        for (Cursor cursor : CountingProvider.handedOut) assertTrue(cursor.isClosed());
    }
}
