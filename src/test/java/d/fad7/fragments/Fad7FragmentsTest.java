/*
 * Tests the fragment widgets against HostActivity, which records every Fad7 message it gets.
 * Fragments only reach it after addFad7Handlers, so a test registers before the fragment can send
 * anything. The tests cover InputDialog validation and trimming, and CppnFragment paging from a
 * row count read through a content provider. They also cover RecyclerViewFragment hiding its list
 * when the adapter empties, WebViewFragment passing inline HTML as base64, and BaseCursorAdapter
 * keeping open a cursor it is given twice.
 */
package d.fad7.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.RuntimeEnvironment;

import d.fad7.ActivityWithFragments;
import d.fad7.Fad7;
import d.fad7.R;

@RunWith(RobolectricTestRunner.class)
public class Fad7FragmentsTest {

    /** Keeps each message and, for an input dialog, its text at that moment. */
    public static class HostActivity extends ActivityWithFragments {
        /**
         * Each entry is a copy, so later checks don't depend on the sender leaving its message
         * unchanged.
         */
        final List<Message> messages = new ArrayList<>();
        final List<CharSequence> texts = new ArrayList<>();

        @Override
        public void handleFad7Msg(Fad7 fad7, String taskId, Message msg) {
            messages.add(Message.obtain(msg));
            // The text is read while the message is handled, before the dialog can go away.
            if (fad7 instanceof InputDialog) texts.add(fad7.getCharSequenceValue(InputDialog.ID_VALUE_TEXT));
        }
    }

    /** Has 45 rows. */
    public static class RowsProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Answers 45 only when the first projected column is CppnFragment's count command and
            // -1 otherwise, so the pager shows the right count only if it queries with that
            // projection.
            cursor.addRow(new Object[]{CppnFragment.SQLITE_CMD_COUNT_ALL_ROWS.equals(projection[0]) ? 45 : -1});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Runs every task already waiting on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inputDialogHandsItsTextToTheHandlerAndRefusesAnEmptyOne() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        InputDialog input = new InputDialog();
        input.addFad7Handlers(activity);
        // ".+" needs at least one character. The checks below show that whitespace-only input
        // fails it, so the validator works on trimmed text.
        input.setRegexValidator(".+");
        input.show(activity.getSupportFragmentManager());
        idle();

        AlertDialog dialog = (AlertDialog) input.getDialog();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText edit = dialog.findViewById(R.id.fad7_f5f48ccd__edit);
        // An empty field fails ".+", so OK starts out disabled.
        assertFalse(ok.isEnabled());
        edit.setText("   ");
        assertFalse(ok.isEnabled());
        edit.setText("  Radio One ");
        assertTrue(ok.isEnabled());

        ok.performClick();
        idle();
        assertEquals(Fad7.MSG_POSITIVE_BUTTON_CLICKED, activity.messages.get(0).what);
        // The text handed over is trimmed, so "  Radio One " arrives as "Radio One".
        assertEquals("Radio One", activity.texts.get(0).toString());
    }

    @Test
    public void pagerCountsRowsAndReportsPageChanges() throws InterruptedException {
        // Registers RowsProvider under the d.fad7.test authority so the count URI below resolves
        // to it.
        Robolectric.setupContentProvider(RowsProvider.class, "d.fad7.test");
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        CppnFragment pager = new CppnFragment();
        pager.addFad7Handlers(activity);
        pager.setCountUri(Uri.parse("content://d.fad7.test/rows"));
        // 45 rows in pages of 20 gives 20 + 20 + 5, which is 3 pages.
        pager.setPageSize(20);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pager).commitNow();
        // The count arrives asynchronously. This polls up to 500 times at 10 ms, about 5 s in all,
        // idling the looper each time until the first message lands.
        for (int i = 0; i < 500 && activity.messages.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }

        // 45 rows of 20: page 1 of 3, coming from no page.
        Message first = activity.messages.get(0);
        assertEquals(CppnFragment.MSG_PAGE_CHANGED, first.what);
        // arg1 is the new page as a zero-based index, and arg2 is the page before it.
        assertEquals(0, first.arg1);
        assertEquals(-1, first.arg2);
        View view = pager.getView();
        assertEquals("1 of 3", ((TextView) view.findViewById(R.id.fad7_f5f48ccd__text__info)).getText().toString());
        View previous = view.findViewById(R.id.fad7_f5f48ccd__image__previous_page);
        View next = view.findViewById(R.id.fad7_f5f48ccd__image__next_page);
        // On the first page there is nowhere to go back to.
        assertFalse(previous.isEnabled());

        // A plain click moves one page forward, from index 0 to 1.
        next.performClick();
        assertEquals(1, activity.messages.get(1).arg1);
        // A long click also moves forward, here from index 1 to 2. That is the last page, after
        // which next is disabled and previous is enabled.
        next.performLongClick();
        assertEquals(2, activity.messages.get(2).arg1);
        assertEquals("3 of 3", ((TextView) view.findViewById(R.id.fad7_f5f48ccd__text__info)).getText().toString());
        assertFalse(next.isEnabled());
        assertTrue(previous.isEnabled());
    }

    @Test
    public void listFollowsInsertedAndRemovedRows() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        RecyclerViewFragment list = new RecyclerViewFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        // A one-element array lets the test change the count that the anonymous adapter reads,
        // since captured locals must be effectively final.
        int[] rows = {0};
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return rows[0]; }
        };
        list.setAdapter(adapter);
        list.setEmptyText("No rows");

        rows[0] = 2;
        // The count is raised before the notify call, as the adapter contract requires.
        adapter.notifyItemRangeInserted(0, 2);
        assertEquals(View.VISIBLE, list.getRecyclerView().getVisibility());
        rows[0] = 0;
        adapter.notifyItemRangeRemoved(0, 2);
        // Dropping back to zero rows hides the list again, so the fragment reacts to removals as
        // well as insertions.
        assertEquals(View.GONE, list.getRecyclerView().getVisibility());
    }

    @Test
    public void inlineHtmlReachesTheWebViewWhole() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The %, # and ? characters have meaning in the data URL that loadData builds, so the HTML
        // is expected base64-encoded and must decode back to the same UTF-8 text.
        String html = "<p>100% #1? Yes</p>";
        WebViewFragment page = new WebViewFragment().setTarget(html);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        // Reads the arguments of the WebView's last loadData call.
        ShadowWebView.LoadData data = shadowOf((WebView) page.getView().findViewById(R.id.fad7_f5f48ccd__web)).getLastLoadData();
        assertEquals("base64", data.encoding);
        assertEquals(html, new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void aCursorAdapterGivenItsCursorAgainKeepsItOpen() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        // The view holder methods are stubs because only cursor swapping is exercised.
        RecyclerViewFragment.BaseCursorAdapter<RecyclerView.ViewHolder> adapter = new RecyclerViewFragment.BaseCursorAdapter<RecyclerView.ViewHolder>(RuntimeEnvironment.getApplication()) {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
        };
        adapter.changeCursor(cursor);
        // Swapping in the cursor already held must not close it, since it is still the one in use.
        adapter.changeCursor(cursor);
        assertFalse(cursor.isClosed());
    }
}
