/*
 * A fragment that hosts a RecyclerView together with a progress bar and an empty-state message,
 * and switches between them based on the adapter's item count. setAdapter registers an observer so
 * that inserts, removals and full changes re-run updateUI. The layout manager comes from an
 * overridable factory and is rebuilt after view creation and on each orientation change.
 * BaseCursorAdapter is a cursor-backed adapter that closes a replaced cursor and can merge quick
 * bursts of refresh requests into one.
 */
package d.fad7.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import d.fad7.Fad7;
import d.fad7.R;
import d.fad7.utils.Views;

public class RecyclerViewFragment extends Fad7 {

    private static final String CLASSNAME = RecyclerViewFragment.class.getName();
    /**
     * When true, getLayoutResourceId picks the wrap-content-height layout.
     */
    public static final  String EXTRA_USE_WRAP_CONTENT_HEIGHT = CLASSNAME + ".USE_WRAP_CONTENT_HEIGHT";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView textMessage;
    private TextView textProgressBarMessage;
    private View contentView;
    /**
     * Set in onCreate and compared in onConfigurationChanged, so the layout manager is rebuilt
     * only on a real orientation change.
     */
    private int screenOrientation;

    @SuppressWarnings("unchecked")
    public <T extends RecyclerViewFragment> T setUseWrapContentHeight(boolean use){
        getArguments().putBoolean(EXTRA_USE_WRAP_CONTENT_HEIGHT, use);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends RecyclerViewFragment> T setUseWrapContentHeight(){
        return setUseWrapContentHeight(true);
    }

    protected int getLayoutResourceId(){
        return getArguments().getBoolean(EXTRA_USE_WRAP_CONTENT_HEIGHT, false)
                ? R.layout.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height
                : R.layout.fad7_f5f48ccd__fragment__recycler_view;
    }

    /**
     * This is an override point that creates a fresh manager on each call, since
     * updateLayoutManager never reuses one. The default is a vertical list.
     */
    protected RecyclerView.LayoutManager newLayoutManager(){
        return new LinearLayoutManager(getContext());
    }

    protected void updateLayoutManager(){
        if (recyclerView != null)
            recyclerView.setLayoutManager(newLayoutManager());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenOrientation = getResources().getConfiguration().orientation;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if (getShowsDialog() && !isUsedForAlertDialog(inflater))
            return null;

        View content = inflater.inflate(getLayoutResourceId(), container, false);
        contentView = content.findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__content);
        recyclerView = Views.findById(content, R.id.fad7_f5f48ccd__fragment__recycler_view__recycler);
        textMessage = Views.findById(content, R.id.fad7_f5f48ccd__fragment__recycler_view__text__message);
        progressBar = Views.findById(content, R.id.fad7_f5f48ccd__fragment__recycler_view__progress_bar);
        textProgressBarMessage = Views.findById(content, R.id.fad7_f5f48ccd__fragment__recycler_view__text__progress_bar__message);
        return content;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateLayoutManager();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The manager is rebuilt only if the hook allows it and the orientation really differs.
        // For example, a subclass returning a grid can then use more spans in landscape.
        if (shouldUpdateLayoutManagerWhenScreenOrientationChanged() && screenOrientation != newConfig.orientation) {
            screenOrientation = newConfig.orientation;
            updateLayoutManager();
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Returns 0 before the view or the manager exists. GridLayoutManager extends
     * LinearLayoutManager, so the grid check must come before the linear one, or a grid would
     * report 1.
     */
    public int getColumns() {
        if (recyclerView == null)
            return 0;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null)
            return 0;
        if (layoutManager instanceof GridLayoutManager)
            return ((GridLayoutManager) layoutManager).getSpanCount();
        if (layoutManager instanceof StaggeredGridLayoutManager)
            return ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        if (layoutManager instanceof LinearLayoutManager)
            return 1;
        return 1;
    }

    /**
     * Only full changes, inserts and removals refresh the UI. Moved items and changed ranges go to
     * the base class, which does nothing with them.
     */
    private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateUI();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateUI();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateUI();
        }
    };

    /**
     * Requires the view to exist, because recyclerView is used without a null check. Unregistering
     * an observer that is not registered throws, so that error is logged and registration goes on.
     */
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
        if (oldAdapter != null)
            try {
                oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
            } catch (Throwable th){
                Log.e("FAD7::0.7.0", th.getMessage(), th);
            }
        if (adapter != null)
            adapter.registerAdapterDataObserver(adapterDataObserver);
        recyclerView.setAdapter(adapter);
        updateUI();
    }

    /**
     * Hides the list and the message area. An empty text hides the caption under the progress bar.
     */
    public void showProgressBarWithText(CharSequence text) {
        if (contentView != null)
            contentView.setVisibility(View.GONE);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        if (textProgressBarMessage != null) {
            if (TextUtils.isEmpty(text))
                textProgressBarMessage.setVisibility(View.GONE);
            else {
                textProgressBarMessage.setText(text);
                textProgressBarMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showProgressBarWithText(@StringRes int message){
        showProgressBarWithText(getString(message));
    }

    public void showProgressBar() {
        showProgressBarWithText(null);
    }

    public void hideProgressBar() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        if (textProgressBarMessage != null)
            textProgressBarMessage.setVisibility(View.GONE);
        if (contentView != null)
            contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Requires the view to exist. A non-empty message makes an empty adapter show this text
     * instead of the progress bar.
     */
    public void setEmptyText(@StringRes int message) {
        textMessage.setText(message);
        updateUI();
    }

    public void setEmptyText(CharSequence message) {
        textMessage.setText(message);
        updateUI();
    }

    /**
     * No items and no message shows the progress bar, as if loading. No items with a message shows
     * only the message. Any items show only the list.
     */
    protected void updateUI() {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0)
            if (TextUtils.isEmpty(textMessage.getText()))
                showProgressBar();
            else {
                hideProgressBar();
                recyclerView.setVisibility(View.GONE);
                textMessage.setVisibility(View.VISIBLE);
            }
        else {
            hideProgressBar();
            textMessage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Subclasses can return false to keep the same layout manager across orientation changes.
     */
    protected boolean shouldUpdateLayoutManagerWhenScreenOrientationChanged() {
        return true;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public static abstract class BaseCursorAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

        private static final int MSG_UPDATE_DATA_SET = 0;
        // Delay in milliseconds used by smoothNotifyDataSetChanged.
        private static final long MIN_PERIOD_DATA_SET_SMOOTH_UPDATE = 250;

        private final Context context;
        private Cursor cursor;
        // A Handler built with no arguments binds to the looper of the constructing thread, so the
        // adapter must be created on a thread that has a looper, normally the main one.
        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_UPDATE_DATA_SET)
                    notifyDataSetChanged();
            }
        };

        public BaseCursorAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // A missing or closed cursor counts as empty. An exception from getCount also yields 0
            // and is logged, so the list shows as empty rather than crashing.
            if (cursor == null || cursor.isClosed())
                return 0;
            try {
                return cursor.getCount();
            } catch (Throwable th){
                Log.e("FAD7::0.7.0", th.getMessage(), th);
                return 0;
            }
        }

        @SuppressWarnings("WeakerAccess")
        public Context getContext() {
            return context;
        }

        // Closes the previous cursor, so callers must not use it after swapping. Passing the same
        // cursor again keeps it open.
        public synchronized void changeCursor(Cursor cursor) {
            if (this.cursor != null && this.cursor != cursor)
                this.cursor.close();
            this.cursor = cursor;
            // The refresh runs even when the same cursor is passed again, so re-querying in place
            // still updates the list.
            notifyDataSetChanged();
        }

        public Cursor getCursor() {
            return cursor;
        }

        public void smoothNotifyDataSetChanged() {
            // A new message is posted only when none is pending. For example, ten calls within 250
            // ms produce one notifyDataSetChanged, 250 ms after the first call.
            if (!handler.hasMessages(MSG_UPDATE_DATA_SET))
                handler.sendEmptyMessageDelayed(MSG_UPDATE_DATA_SET, MIN_PERIOD_DATA_SET_SMOOTH_UPDATE);
        }

    }

}
