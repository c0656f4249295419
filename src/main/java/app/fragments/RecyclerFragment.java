/*
 * Shows a RecyclerView together with a progress bar and an empty-state message, and picks which of
 * them is visible from the adapter's item count and the message text. onCreateView inflates the
 * layout and stores the four views. setAdapter moves a data observer from the old adapter to the
 * new one, so each full-data-change notification re-runs updateUI. The nested cursor adapter
 * counts its rows from a cursor, closes cursors it replaces, and can merge bursts of refreshes
 * into one delayed notification. setAdapter and setEmptyText use views stored by onCreateView, so
 * they must be called after it.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.R;

import d.fad7.utils.Views;

public abstract class RecyclerFragment extends BaseFragment {

    /**
     * Only onChanged is overridden, so the visibility state is refreshed by notifyDataSetChanged
     * and not by per-item notifications such as inserts or removals.
     */
    private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateUI();
        }
    };

    private RecyclerView recyclerView;
    private View contentView;
    private TextView textMessage;
    private ProgressBar progressBar;

    /**
     * Subclasses can override this to return another layout manager. It is called once for each
     * onCreateView, after the recycler has been found.
     */
    protected RecyclerView.LayoutManager newLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layouts returned by an overridden getResourceLayoutId must still contain the four ids
        // looked up here.
        final View rootView = inflater.inflate(getResourceLayoutId(), container, false);
        contentView = rootView.findViewById(R.id.recycler_fragment__content);
        recyclerView = Views.findById(rootView, R.id.recycler_fragment__recycler);
        textMessage = Views.findById(rootView, R.id.recycler_fragment__text__message);
        progressBar = Views.findById(rootView, R.id.recycler_fragment__progress_bar);
        recyclerView.setLayoutManager(newLayoutManager());
        return rootView;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        // Unregistering from the old adapter stops its later changes from toggling this fragment's
        // views. Passing null clears the list, and updateUI then shows the progress bar or the
        // empty message.
        final RecyclerView.Adapter<?> oldAdapter = getRecyclerView().getAdapter();
        if (oldAdapter != null)
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }
        getRecyclerView().setAdapter(adapter);
        updateUI();
    }

    public void showProgressBar() {
        // When the views are not bound yet this does nothing.
        if ((contentView != null) && (progressBar != null)) {
            contentView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if ((contentView == null) || (progressBar == null))
            return;
        progressBar.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    public void setEmptyText(@StringRes int resId) {
        textMessage.setText(resId);
        updateUI();
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void setEmptyText(CharSequence emptyText) {
        textMessage.setText(emptyText);
        updateUI();
    }

    /**
     * Without an adapter, or with zero items, empty message text means loading, so the progress
     * bar is shown. Set text means an empty result, so only the message is shown. Any item shows
     * the list. For example, setEmptyText("No data") while the adapter holds 0 items hides the
     * progress bar and shows that message.
     */
    protected void updateUI() {
        final RecyclerView.Adapter<?> adapter = getRecyclerView().getAdapter();
        if ((adapter == null) || (adapter.getItemCount() == 0)) {
            if (TextUtils.isEmpty(textMessage.getText())) {
                showProgressBar();
            } else {
                hideProgressBar();
                getRecyclerView().setVisibility(View.GONE);
                textMessage.setVisibility(View.VISIBLE);
            }
        } else {
            hideProgressBar();
            textMessage.setVisibility(View.GONE);
            getRecyclerView().setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected int getResourceLayoutId() {
        return R.layout.recycler_fragment;
    }

    /**
     * Данный класс можно рассматривать как колекцию итемов, которыми можно управлять с помощью курсора
     */
    public static abstract class BaseCursorAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

        /**
         * Message code that handleMessage answers with a full refresh.
         */
        private static final int MSG_UPDATE_DATA_SET = 0;
        /**
         * Delay in milliseconds before a batched refresh fires.
         */
        private static final long MIN_PERIOD_DATA_SET_SMOOTH_UPDATE = 250;

        @SuppressLint("HandlerLeak")
        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_UPDATE_DATA_SET) {
                    notifyDataSetChanged();
                }
            }
        };
        private final Context context;
        private Cursor cursor;

        public BaseCursorAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // A null cursor counts as zero rows, so the list shows its empty or loading state
            // before the first cursor arrives.
            return (cursor != null) ? cursor.getCount() : 0;
        }

        public Context getContext() {
            return context;
        }

        /**
         * Closes the previous cursor before taking the new one, so callers must not use a cursor
         * after passing a different one here. Passing the same cursor again keeps it open.
         */
        public synchronized void changeCursor(Cursor cursor) {
            if (this.cursor != null && this.cursor != cursor) {
                this.cursor.close();
            }
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        @SuppressWarnings("unused")
        public Cursor getCursor() {
            return cursor;
        }

        /**
         * Откладывает вызов notifyDataSetChanged(), объединяя частые обновления в одно.
         */
        public void smoothNotifyDataSetChanged() {
            // Only one message is pending at a time. If calls come at 0, 100 and 200 ms, they
            // produce a single notifyDataSetChanged at 250 ms, and a call after that schedules a
            // new one.
            if (!handler.hasMessages(MSG_UPDATE_DATA_SET)) {
                handler.sendEmptyMessageDelayed(MSG_UPDATE_DATA_SET, MIN_PERIOD_DATA_SET_SMOOTH_UPDATE);
            }
        }
    }
}
