/*
 * Shows a car-mode screen that lists radio channels from RadioChannelsProvider in a horizontal
 * list and controls playback through RadioChannelPlayerService, which is bound as an
 * IWakeLockService. The activity's own Intent extras hold the shared state: the selected group,
 * the current channel id, the playing flag and the favorite flag. Click handlers and service
 * callbacks write these extras, and view refreshes read them back. ModelOfRadioChannels supplies
 * the list cursor and is re-queried when a group tab changes, while ChannelModel supplies the
 * current channel's header and is re-queried when the service reports a new channel. The service
 * listener is registered on connect and unregistered on disconnect or destroy.
 */
package app.activities;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;

import com.facebook.drawee.view.SimpleDraweeView;

import renbezo.arch.AcuVm;
import d.fad7.utils.Views;
import d.res.Ru;
import d.sp.SimpleContract;
import d.sp.utils.Strings;
import d.wls.IWakeLockService;
import d.wls.IWakeLockServiceEventListener;
import d.wls.ToastsService;

/**
 * @noinspection WeakerAccess, FieldCanBeLocal, unused
 */
public class CarModeActivity extends BaseAdsActivity implements ServiceConnection {
    /**
     * Prefix for every extra key below, so these keys don't clash with other extras carried in the
     * same Intent.
     */
    private static final String ID="92b185aa-33e613d6-b29944a7-db913df0.CarModeActivity";
    private static final String EXTRA_IS_PLAYING=ID + ".IS_PLAYING";
    private static final String EXTRA_SELECTED_GROUP=ID + ".SELECTED_GROUP";
    private static final String EXTRA_CHANNEL_ID=ID + ".CHANNEL_ID";
    private static final String EXTRA_FAVORITE=ID + ".FAVORITE";
    private AdapterOfRadioChannels adapterOfRadioChannels;
    private ChannelModel channelModel;
    private ImageView imgFavorite;
    private View imgNextChannels;
    private ImageView imgPlayPause;
    private View imgPrevChannels;
    private SimpleDraweeView imgRadioIcon;
    private LinearLayoutManager linearLayoutManager;
    private ModelOfRadioChannels modelOfRadioChannels;
    private IWakeLockService radioChannelPlayerService;
    /**
     * Last service state seen. It is -1 until a callback arrives, and onMessage sets it back to -1
     * when no service is bound. The play/pause handler acts only on the values -1 and -2.
     */
    private int radioChannelPlayerServiceState=-1;
    /**
     * Binder callbacks from the player service. Both methods skip all work once the activity is
     * finishing, and any view change goes through updatePlayerState.
     */
    private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener=new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(int state) throws RemoteException {
            if (CarModeActivity.this.isFinishing()) {
                return;
            }
            radioChannelPlayerServiceState=state;
            final IWakeLockService wls=radioChannelPlayerService;
            // The state callback carries no bundle, so the current player state is read back from
            // the service under the key "PLAYER_STATE"; not once a disconnect has cleared the field.
            if (wls != null) {
                updatePlayerState(wls.getBundleValue("PLAYER_STATE"));
            }
        }

        @Override
        public void onMessage(Message msg) throws RemoteException {
            if (CarModeActivity.this.isFinishing()) {
                return;
            }
            final IWakeLockService wls=radioChannelPlayerService;
            // Refreshed on every message, not only on player-state changes, so the play/pause
            // handler sees a current value.
            radioChannelPlayerServiceState=(wls != null ? wls.getServiceState() : -1);
            if (msg.what == RadioChannelPlayerService.MSG_PLAYER_STATE_CHANGE) {
                updatePlayerState(msg.getData());
            }
        }

        // Turns a player-state bundle into the play/pause icon and, when the channel changes, a
        // new header query. A null bundle yields -1, which counts as not playing. For example,
        // channel 42 arriving while the stored id is 7 stores 42 and re-queries, while 42 arriving
        // again only updates the icon.
        private void updatePlayerState(final Bundle bundle) {
            // Listener methods are called on a binder thread, so views are touched only inside
            // runOnUiThread.
            runOnUiThread(() -> {
                long cid=-1L;
                if (bundle != null) {
                    cid=bundle.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID);
                }
                final boolean isPlaying=(cid != -1L);
                getIntent().putExtra(EXTRA_IS_PLAYING, isPlaying);
                if (isPlaying) {
                    imgPlayPause.setImageResource(R.drawable.activity__car_mode__ic__pause);
                    if (getIntent().getLongExtra(EXTRA_CHANNEL_ID, -1L) != cid) {
                        getIntent().putExtra(EXTRA_CHANNEL_ID, cid);
                        runNewQueryOfChannelModel();
                    }
                } else {
                    // The stored channel id is kept when playback stops, so play/pause can restart
                    // the same channel.
                    imgPlayPause.setImageResource(R.drawable.activity__car_mode__ic__play);
                }
            });
        }
    };
    private RecyclerView recyclerView;
    private final RecyclerView.OnScrollListener recyclerViewOnScrollListener=new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Paging buttons are re-evaluated only once scrolling settles, not on every frame of
            // movement.
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    updateScrollCmds();
                    break;
            }
        }
    };
    /**
     * One listener serves every command button and group tab, dispatching on the view id.
     */
    private final View.OnClickListener cmdViewsOnClickListener=view -> {
        final int id=view.getId();
        final int selectedChannelGroup=getSelectedChannelGroup();
        switch (id) {
            case R.id.cmd__play_pause:
                // Only the values -1 and -2 trigger anything, so any other state makes the button
                // do nothing. With -1 the last stored channel is started, if one is stored.
                switch (radioChannelPlayerServiceState) {
                    case -1:
                        final long cid=getIntent().getLongExtra(EXTRA_CHANNEL_ID, -1L);
                        if (cid != -1L) {
                            RadioChannelPlayerService.IntentBuilder.newChannelPlayer(this, cid).start();
                        }
                        break;
                    case -2:
                        RadioChannelPlayerService.IntentBuilder.newPauser(this).start();
                        break;
                }
                break;
            case R.id.cmd__favorite:
                final long cid=getIntent().getLongExtra(EXTRA_CHANNEL_ID, -1L);
                if (cid != -1L) {
                    // Flips the flag: a stored 1 becomes 0, and anything else, including the
                    // missing-extra default of 0, becomes 1. The favorite icon is redrawn only
                    // when ChannelModel delivers a new cursor.
                    final int favorite=getIntent().getIntExtra(EXTRA_FAVORITE, 0) == 1 ? 0 : 1;
                    RadioChannelsProvider.updateRadioChannelFavoriteAsync(this, cid, favorite);
                }
                break;
            case R.id.cmd__previous_channels:
                // Scrolls back by one recycler width, about one page of channels.
                recyclerView.smoothScrollBy(recyclerView.getWidth() * -1, 0);
                break;
            case R.id.cmd__next_channels:
                recyclerView.smoothScrollBy(recyclerView.getWidth(), 0);
                break;
            case R.id.button__exit:
                finish();
                break;
            case R.id.text__most_listened:
                // Re-selecting the tab that is already selected is ignored, so the list isn't
                // re-queried for nothing; the other two tabs follow the same rule.
                if (selectedChannelGroup != id) {
                    getIntent().putExtra(EXTRA_SELECTED_GROUP, id);
                    updateTextViewsOfChannelGroups();
                    runNewQueryOfRadioChannels();
                }
                break;
            case R.id.text__favorites:
                if (selectedChannelGroup != id) {
                    getIntent().putExtra(EXTRA_SELECTED_GROUP, id);
                    updateTextViewsOfChannelGroups();
                    runNewQueryOfRadioChannels();
                }
                break;
            case R.id.text__recent:
                if (selectedChannelGroup != id) {
                    getIntent().putExtra(EXTRA_SELECTED_GROUP, id);
                    updateTextViewsOfChannelGroups();
                    runNewQueryOfRadioChannels();
                }
                break;
        }
    };
    private TextView textChannelGroup;
    private TextView textFavorites;
    private TextView textMostListened;
    private TextView textRecent;
    private TextView textTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        assignIntentBuilder()
                .setUseToolbarAsActionBar(false)
                .setLayoutId(R.layout.activity__car_mode);
        super.onCreate(savedInstanceState);
        textTitle=Views.findById(this, R.id.text__title);
        imgPlayPause=Views.findById(this, R.id.image__play_pause);
        imgFavorite=Views.findById(this, R.id.image__favorite);
        imgRadioIcon=Views.findById(this, R.id.image__radio_icon);
        imgPrevChannels=Views.findById(this, R.id.image__previous_channels);
        imgNextChannels=Views.findById(this, R.id.image__next_channels);
        textMostListened=Views.findById(this, R.id.text__most_listened);
        textFavorites=Views.findById(this, R.id.text__favorites);
        textRecent=Views.findById(this, R.id.text__recent);
        textChannelGroup=Views.findById(this, R.id.text__channel_group);
        recyclerView=Views.findById(this, R.id.recycler);
        // Paging buttons start disabled, and updateScrollCmds enables them once a cursor has
        // loaded.
        for (final View view : new View[]{imgPrevChannels, imgNextChannels}) {
            view.setEnabled(false);
        }
        for (final View view : new View[]{textMostListened, textFavorites, textRecent}) {
            view.setOnClickListener(cmdViewsOnClickListener);
        }
        updateTextViewsOfChannelGroups();
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(recyclerViewOnScrollListener);
        linearLayoutManager=new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapterOfRadioChannels=new AdapterOfRadioChannels(this);
        recyclerView.setAdapter(adapterOfRadioChannels);
        for (final int id : new int[]{R.id.cmd__play_pause, R.id.cmd__favorite,
                R.id.cmd__previous_channels, R.id.cmd__next_channels, R.id.button__exit}) {
            Views.findById(this, id).setOnClickListener(cmdViewsOnClickListener);
        }
        // The model must exist before runNewQueryOfRadioChannels calls setParams on it, so these
        // two calls can't be swapped. setupChannelModel likewise comes before the bind, whose
        // callbacks query ChannelModel.
        setupModelOfRadioChannels();
        runNewQueryOfRadioChannels();
        setupChannelModel();
        // BIND_AUTO_CREATE creates the service if it isn't running. The listener is registered in
        // onServiceConnected.
        bindService(new Intent(this, RadioChannelPlayerService.class), this,
                BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unbinding leaves the event listener registered in the service, so it is unregistered
        // as on a disconnect.
        onServiceDisconnected(null);
        try {
            unbindService(this);
        } catch (Throwable e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The proxy is stored before registering so that onServiceDisconnected can unregister it.
        // On a remote failure the screen can't follow playback, so it shows a toast and closes.
        final IWakeLockService service=(radioChannelPlayerService=
                IWakeLockService.Stub.asInterface(binder));
        try {
            service.registerEventListener(radioChannelPlayerServiceEventListener);
        } catch (RemoteException e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            ToastsService.startToShowShortToast(getContext(), R.string.msg__unknown_error_try_again);
            finish();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        final IWakeLockService service;
        // The field is null after an earlier disconnect, which makes a second call from onDestroy
        // do nothing.
        if ((service=radioChannelPlayerService) != null) {
            try {
                service.unregisterEventListener(radioChannelPlayerServiceEventListener);
            } catch (RemoteException e) {
                Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            }
            radioChannelPlayerService=null;
        }
    }

    private int getSelectedChannelGroup() {
        // Defaults to the most-listened tab when no selection has been stored.
        return getIntent().getIntExtra(EXTRA_SELECTED_GROUP, R.id.text__most_listened);
    }

    private void updateTextViewsOfChannelGroups() {
        final int selTextColor=Ru.getAttrColor(this, R.attr.colorAccent, Color.WHITE);
        final int selTextColorOfActionBar=Ru.getColor(this, R.color.action_bar__text);
        // Unselected tabs get the accent color at alpha 50 of 255, about 20% opacity, with text in
        // the primary text color.
        final int unselTextColor=Color.argb(50, Color.red(selTextColor), Color.green(selTextColor), Color.blue(selTextColor));
        final int textColor=Ru.getAttrColor(this, android.R.attr.textColorPrimary, Color.BLACK);
        final int selectedChannelGroup=getSelectedChannelGroup();
        for (final TextView textView : new TextView[]{textMostListened, textFavorites, textRecent}) {
            final boolean selected=(textView.getId() == selectedChannelGroup);
            textView.setTextColor(selected ? selTextColorOfActionBar : textColor);
            textView.setBackgroundColor(selected ? selTextColor : unselTextColor);
            if (selected) {
                // The header label mirrors the text of the selected tab.
                textChannelGroup.setText(textView.getText());
            }
        }
    }

    private void setupModelOfRadioChannels() {
        modelOfRadioChannels=ViewModelProviders.of(this).get(ModelOfRadioChannels.class);
        // Each new list cursor replaces the adapter's cursor, which closes the previous one, and
        // the paging buttons are re-checked for the new count.
        modelOfRadioChannels.cursor.observe(this, cursor -> {
            if (adapterOfRadioChannels != null) {
                adapterOfRadioChannels.changeCursor(cursor);
                updateScrollCmds();
            }
        });
    }

    private void runNewQueryOfRadioChannels() {
        final String sortOrder;
        final String whereClause;
        final String[] columns={
                "_id",
                "channel_id",
                "display_name",
                "logo_uri",
        };
        // Each group maps to a selection and a sort order. Most listened keeps rows with
        // listened_times above 0, highest first, capped at 30. Favorites keeps rows with favorite
        // = 1 in provider order. Recent keeps rows with last_played above 0, newest first, capped
        // at 10. Ties sort by display name ignoring case.
        int selGroup=getSelectedChannelGroup();
        switch (selGroup) {
            case R.id.text__most_listened:
                // The setParams call takes no separate limit, so LIMIT is appended after the sort
                // terms.
                whereClause=Strings.join("listened_times", '>', 0L);
                sortOrder=Strings.join("listened_times", "DESC",
                        ',', "display_name", "COLLATE", "NOCASE",
                        "LIMIT", 30);
                break;
            case R.id.text__favorites:
                whereClause=Strings.join("favorite", '=', 1);
                sortOrder=null;
                break;
            case R.id.text__recent:
                whereClause=Strings.join("last_played", '>', 0L);
                sortOrder=Strings.join("last_played", "DESC",
                        ',', "display_name", "COLLATE", "NOCASE",
                        "LIMIT", 10);
                break;
            default:
                //unknown selection do nothing
                return;
        }
        modelOfRadioChannels.cursor.setParams(columns, whereClause, null, sortOrder);
    }

    private void setupChannelModel() {
        channelModel=ViewModelProviders.of(this).get(ChannelModel.class);
        // Fills the header from the first row. A null or empty cursor resets the title to null,
        // favorite to 0 and the icon to the default radio image.
        channelModel.cursor.observe(this, cursor -> {
            String displayName=null;
            String logoUrl=null;
            int favorite=0;
            if (cursor != null && cursor.moveToFirst()) {
                displayName=cursor.getString(cursor.getColumnIndex("display_name"));
                favorite=cursor.getInt(cursor.getColumnIndex("favorite"));
                logoUrl=cursor.getString(cursor.getColumnIndex("logo_uri"));
            }
            // Stored so that the favorite button toggles from the value last shown.
            getIntent().putExtra(EXTRA_FAVORITE, favorite);
            textTitle.setText(displayName);
            // The play icon is redrawn from the stored flag because this cursor can arrive after
            // updatePlayerState has already set it.
            imgPlayPause.setImageResource(getIntent().getBooleanExtra(EXTRA_IS_PLAYING, false) ?
                    R.drawable.activity__car_mode__ic__pause : R.drawable.activity__car_mode__ic__play);
            imgFavorite.setImageResource(favorite == 1 ?
                    R.drawable.activity__car_mode__ic__favorite : R.drawable.activity__car_mode__ic__not_favorite);
            if (TextUtils.isEmpty(logoUrl)) {
                imgRadioIcon.setImageResource(R.drawable.ic_tabletop_radio);
            } else {
                imgRadioIcon.setImageURI(Uri.parse(logoUrl));
            }
        });
    }

    private void runNewQueryOfChannelModel() {
        final String[] columns={
                "display_name",
                "logo_uri",
                "favorite",
        };
        // Uses -1 when no channel id is stored, the same value ChannelModel starts with.
        final String whereClause=Strings.join("channel_id", '=',
                getIntent().getLongExtra(EXTRA_CHANNEL_ID, -1L));
        channelModel.cursor.setParams(columns, whereClause, null, null);
    }

    private void updateScrollCmds() {
        // A first visible position above 0 enables previous, and a last visible position below
        // count - 1 enables next. With 12 channels and items 0 to 3 visible, previous is off and
        // next is on. With an empty list both positions are -1, so both buttons end up disabled.
        imgPrevChannels.setEnabled(linearLayoutManager.findFirstVisibleItemPosition() > 0);
        imgNextChannels.setEnabled(linearLayoutManager.findLastVisibleItemPosition() <
                (adapterOfRadioChannels.getItemCount() - 1));
    }

    /**
     * Binds list rows straight from the cursor, using column indexes that changeCursor resolves
     * once per cursor.
     */
    private static final class AdapterOfRadioChannels extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private Cursor cursor;
        private int colRowId;
        private int colChannelId;
        private int colDisplayName;
        private int colLogoUri;

        public AdapterOfRadioChannels(Context context) {
            this.context=context;
            // Item ids are channel ids, so rows keep their identity across cursor swaps.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return cursor != null ? cursor.getCount() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Moves the shared cursor to the row; onBindRadioChannelViewHolder relies on this to
            // read the rest of that row.
            cursor.moveToPosition(position);
            return cursor.getLong(colChannelId);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final Context context=parent.getContext();
            final View view=LayoutInflater.from(context).inflate(
                    R.layout.activity__car_mode__adapter__radio_channels__list_item__radio_channel,
                    parent, false);
            return new RadioChannelViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
            if (_holder instanceof RadioChannelViewHolder) {
                onBindRadioChannelViewHolder((RadioChannelViewHolder) _holder, position);
            }
        }

        private void onBindRadioChannelViewHolder(RadioChannelViewHolder holder, int position) {
            final String thumbUrl;
            final String title;
            // Must come before the reads below, since this call positions the cursor on the row.
            final long id=getItemId(position);
            cursor.getLong(colRowId);
            title=cursor.getString(colDisplayName);
            thumbUrl=cursor.getString(colLogoUri);
            holder.textTitle.setText(title);
            if (TextUtils.isEmpty(thumbUrl)) {
                holder.imageThumbnail.setImageResource(R.drawable.ic_tabletop_radio);
            } else {
                holder.imageThumbnail.setImageURI(Uri.parse(thumbUrl));
            }
            // Tapping a row starts that channel, and the service callbacks then update the header.
            holder.itemView.setOnClickListener(view -> RadioChannelPlayerService.IntentBuilder
                    .newChannelPlayer(context, id).start());

        }

        private static final class RadioChannelViewHolder extends RecyclerView.ViewHolder {
            private final SimpleDraweeView imageThumbnail;
            private final TextView textTitle;

            public RadioChannelViewHolder(View itemView) {
                super(itemView);
                this.imageThumbnail=Views.findById(itemView, R.id.image__thumbnail);
                this.textTitle=Views.findById(itemView, R.id.text__title);
            }
        }

        /**
         * The field is swapped before the old cursor is closed, so later reads never hit a closed
         * cursor. With a null cursor the old column indexes are kept, but getItemCount returns 0,
         * so they aren't read.
         */
        private synchronized void changeCursor(Cursor cursor) {
            final Cursor old=this.cursor;
            this.cursor=cursor;
            if (cursor != null) {
                // getColumnIndex returns -1 for any column the query didn't return.
                this.colRowId=cursor.getColumnIndex("_id");
                this.colChannelId=cursor.getColumnIndex("channel_id");
                this.colDisplayName=cursor.getColumnIndex("display_name");
                this.colLogoUri=cursor.getColumnIndex("logo_uri");
            }
            notifyDataSetChanged();
            if (old != null) {
                old.close();
            }
        }
    }

    /**
     * List view model. Its initial params give only the channels content URI, and the activity's
     * later four-argument setParams calls supply the projection, selection and sort.
     */
    protected static final class ModelOfRadioChannels extends AcuVm {

        public ModelOfRadioChannels(Application application) {
            super(application);
            cursor.setParams(SimpleContract.getContentUri(application, RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannels.class), null, null, null, null);
        }
    }

    /**
     * Header view model for a single channel. It starts filtered on channel id -1, the value the
     * activity uses for no channel.
     */
    protected static final class ChannelModel extends AcuVm {

        public ChannelModel(Application application) {
            super(application);
            cursor.setParams(SimpleContract.getContentUri(application, RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannels.class), null,
                    Strings.join("channel_id", '=', -1L), null, null);
        }
    }


}
