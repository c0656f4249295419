/*
 * Shows up to ten radio channels in a horizontal list, picked either by how often they were
 * listened to or by when they were last played, as chosen by an argument. onCreate gives the
 * fragment-scoped view model's cursor its query and observes it. Each delivered cursor goes to the
 * adapter, but the observer drops cursors that arrive while the adapter is still null, which is
 * before onViewCreated builds it. The adapter caches column indexes per cursor and binds a logo,
 * an optional title, a tap that broadcasts a play request with the channel id, and a long-press
 * popup menu that acts on the row id.
 */
package app.fragments;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.adapters.RadioChannelsAdapter;
import app.providers.RadioChannelsProvider;

import com.facebook.drawee.view.SimpleDraweeView;

import renbezo.arch.AcuVm;
import d.fad7.fragments.RecyclerViewFragment;
import d.fad7.utils.Views;
import d.gi3.Gi3;
import d.sp.SimpleContract;
import d.sp.utils.Strings;

public final class HorizontalChannelsFragment extends RecyclerViewFragment {
    private static final String ID = "70857332-c3f30f5d-f735db17-fd0b2f82.HorizontalChannelsFragment";
    public static final String EXTRA_DATA_TYPE = ID + ".DATA_TYPE";
    /**
     * Only DATA_TYPE_RECENT_PLAYED is tested for, so this value and any other non-zero byte select
     * the most-listened query.
     */
    public static final byte DATA_TYPE_TOP_LISTENED = 1;
    public static final byte DATA_TYPE_RECENT_PLAYED = 0;
    /**
     * Boolean argument; when true, both the header title and each item's title are hidden.
     */
    public static final String EXTRA_COMPACT_MODE = ID + ".COMPACT_MODE";

    private RadioAdapter radioAdapter;
    private ChannelsModel channelsModel;

    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        // Horizontal and not reversed, so the first cursor row sits at the start edge.
        return new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelsModel = ViewModelProviders.of(this).get(ChannelsModel.class);
        // The fragment must be created with arguments because getArguments() is dereferenced
        // directly; a missing type falls back to recently played.
        byte dataType = getArguments().getByte(EXTRA_DATA_TYPE, DATA_TYPE_RECENT_PLAYED);
        if (dataType != DATA_TYPE_RECENT_PLAYED) {
            // Read as SQL, the joined pieces keep rows with listened_times above zero and sort
            // them by it descending, then by display_name ignoring case. The LIMIT of 10 travels
            // inside the sort-order argument.
            channelsModel.cursor.setParams(
                    SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                    null,
                    Strings.join("listened_times", '>', 0L),
                    null,
                    Strings.join("listened_times", "DESC,display_name", "COLLATE", "NOCASE", "LIMIT", 10));
        } else {
            // Same query shape keyed on last_played, so channels that were never played
            // (last_played of 0) are left out.
            channelsModel.cursor.setParams(
                    SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class),
                    null,
                    Strings.join("last_played", '>', 0L),
                    null,
                    Strings.join("last_played", "DESC,display_name", "COLLATE", "NOCASE", "LIMIT", 10));
        }
        // The observer is tied to the fragment's lifecycle, not the view's, so it stays registered
        // across view recreation and feeds whichever adapter the field holds at that time.
        channelsModel.cursor.observe(this, cursor -> {
            if (radioAdapter != null) {
                radioAdapter.changeCursor(cursor);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView textTitle = Views.findById(view, R.id.text__title);
        // Compact mode hides the header entirely, so the data-type title is only set in full mode.
        if (getArguments().getBoolean(EXTRA_COMPACT_MODE, false)) {
            textTitle.setVisibility(View.GONE);
        } else {
            textTitle.setVisibility(View.VISIBLE);
            byte dataType = getArguments().getByte(EXTRA_DATA_TYPE, DATA_TYPE_RECENT_PLAYED);
            if (dataType != DATA_TYPE_RECENT_PLAYED) {
                textTitle.setText(R.string.text__most_listened);
            } else {
                textTitle.setText(R.string.recent);
            }
        }
        // The field is assigned here so the cursor observer in onCreate can reach the adapter from
        // now on.
        setAdapter(radioAdapter = new RadioAdapter(getContext(), getArguments().getBoolean(EXTRA_COMPACT_MODE, false)));
        setEmptyText(R.string.text__no_channels);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__horizontal_channels;
    }

    /**
     * Empty subclass so ViewModelProviders can create a model scoped to this fragment. The
     * inherited cursor then outlives configuration changes, and the public Application constructor
     * is what the default factory looks for.
     */
    protected static final class ChannelsModel extends AcuVm {
        public ChannelsModel(Application application) {
            super(application);
        }
    }

    private final class RadioAdapter extends RecyclerViewFragment.BaseCursorAdapter<RecyclerView.ViewHolder> {
        private final RadioChannelsAdapter.ItemLongClickMenuHandler itemLongClickMenuHandler;
        /**
         * Column indexes are looked up once per cursor in changeCursor; getColumnIndex yields -1
         * for a missing column.
         */
        private int colId;
        private int colChannelId;
        private int colDisplayName;
        private int colLogoUri;
        private final boolean compactMode;

        public RadioAdapter(Context context, boolean compactMode) {
            super(context);
            this.compactMode = compactMode;
            itemLongClickMenuHandler = new RadioChannelsAdapter.RecentPlaylistItemLongClickMenuHandler(context);
            // Stable ids come from the _id column through getItemId, letting RecyclerView match
            // rows across cursor changes.
            setHasStableIds(true);
        }

        @Override
        public synchronized void changeCursor(Cursor cursor) {
            // A null cursor keeps the previous indexes, which stay unused because no rows are
            // bound without a cursor.
            if (cursor != null) {
                colId = cursor.getColumnIndex("_id");
                colChannelId = cursor.getColumnIndex("channel_id");
                colDisplayName = cursor.getColumnIndex("display_name");
                colLogoUri = cursor.getColumnIndex("logo_uri");
            }
            super.changeCursor(cursor);
        }

        @Override
        public long getItemId(int position) {
            // Besides returning the id, this moves the shared cursor to the position, and
            // bindChannelViewHolder relies on that move for every column it reads next.
            getCursor().moveToPosition(position);
            return getCursor().getLong(colId);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment__horizontal_channels__list_item__radio_channel, parent, false);
            return new ChannelViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ChannelViewHolder) {
                bindChannelViewHolder((ChannelViewHolder) holder, position);
            }
        }

        private void bindChannelViewHolder(ChannelViewHolder viewHolder, int position) {
            final long rowId = getItemId(position);
            // Captured as final so the click listener sends this row's channel id even after the
            // cursor has moved on.
            final long channelId = getCursor().getLong(colChannelId);
            String logoUrl = getCursor().getString(colLogoUri);
            // A null or empty logo falls back to a bundled drawable, addressed by an
            // android.resource URI built from the package name and the numeric resource id.
            if (TextUtils.isEmpty(logoUrl)) {
                viewHolder.draweeLogo.setImageURI(Uri.parse("android.resource://" + viewHolder.itemView.getContext().getPackageName() + "/" + R.drawable.ic_tabletop_radio));
            } else {
                viewHolder.draweeLogo.setImageURI(Uri.parse(logoUrl));
            }
            // In compact mode the title is hidden and not filled in, leaving only the logo
            // visible.
            if (compactMode) {
                viewHolder.textTitle.setVisibility(View.GONE);
            } else {
                viewHolder.textTitle.setText(getCursor().getString(colDisplayName));
                viewHolder.textTitle.setVisibility(View.VISIBLE);
            }
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The play request is a broadcast carrying the channel id rather than the row
                    // id, so the receiver does not need this cursor.
                    Gi3.sendBroadcast(getContext(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL").putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", channelId));
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The popup is anchored to the pressed item, and its menu resource comes from
                    // the handler, which also receives the row id when an entry is picked.
                    PopupMenu menu = new PopupMenu(getContext(), v);
                    menu.inflate(itemLongClickMenuHandler.getMenuRes());
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            return itemLongClickMenuHandler.onMenuItemClick(item, rowId);
                        }
                    });
                    menu.show();
                    // Returning true consumes the long press, so the tap listener does not fire as
                    // well.
                    return true;
                }
            });
        }

        public final class ChannelViewHolder extends RecyclerView.ViewHolder {
            public final TextView textTitle;
            public final SimpleDraweeView draweeLogo;

            public ChannelViewHolder(View view) {
                super(view);
                draweeLogo = Views.findById(view, R.id.drawee__logo);
                textTitle = Views.findById(view, R.id.text__title);
            }
        }
    }
}
