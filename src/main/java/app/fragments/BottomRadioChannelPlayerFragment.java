/*
 * Bottom player bar for one radio channel: it binds to RadioChannelPlayerService, registers a
 * listener for its state changes and messages, and mirrors playback state, status text and stop
 * time into its views. Channel name, logo and favorite flag come from a view-model cursor whose
 * raw SQL query is rebuilt when the channel id in the arguments changes, including when the
 * service reports a different channel. Clicks send play, pause, stop-time and favorite requests to
 * the service or the provider. A Handler polls the music stream volume into the seek bar while the
 * fragment is started.
 */
package app.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import app.R;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioState;
import app.utils.DateTime;

import com.facebook.drawee.view.SimpleDraweeView;

import renbezo.arch.AcuVm;
import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.fad7.utils.Views;
import d.gi3.Gi3;
import d.res.Ru;
import d.sp.SimpleContract;
import d.sp.utils.Strings;
import d.wls.IWakeLockService;
import d.wls.IWakeLockServiceEventListener;
import d.wls.ToastsService;

/**
 * Implements ServiceConnection so it can be passed straight to bindService and unbindService.
 * Implements Fad7Handler so the stop-time picker can report its result through handleFad7Msg.
 */
public final class BottomRadioChannelPlayerFragment extends BaseFragment implements ServiceConnection, Fad7Handler {
    private final static String CLASSNAME = BottomRadioChannelPlayerFragment.class.getName();
    /**
     * Arguments key for the channel shown, read as -1 when absent. It is overwritten when the
     * service reports another channel, and that triggers a new query.
     */
    public final static String EXTRA_CHANNEL_ID = CLASSNAME + ".CHANNEL_ID";
    /**
     * Arguments key; the external search menu item stays unless this is explicitly false.
     */
    public final static String EXTRA_SHOW_SEARCH_MENU_ITEM = CLASSNAME + ".SHOW_SEARCH_MENU_ITEM";

    /**
     * Request code for the external search activity, matched in onActivityResult.
     */
    private static final int REQ__PICK_RADIO_CHANNEL_TO_PLAY = 0;

    /**
     * Prefix for the task id and the column alias below; fad7HandlerId also returns it.
     */
    private final static String ID = "_2dcc84aa_d2ab_415a_ae4f_657c18d3d86b";

    private final static String TASK_PICK_STOP_TIME = ID + "PICK_STOP_TIME";

    /**
     * Alias for the joined region name. radio_channels.* also has display_name, so the alias keeps
     * getColumnIndex("display_name") pointing at the channel's own name.
     */
    private static final String COLUMN_REGION_DISPLAY_NAME = ID + "__region_display_name";

    private TextView
            textRadioChannelDisplayName,
            textStatus,
            textStopTime;

    private SimpleDraweeView imageThumbnail;
    private ImageView imageMediaPlayPause;
    private ImageView imageFavorite;
    private ImageView imageStopTime;

    private SeekBar
            seekBarVolume;

    /**
     * Current channel row, owned by this fragment. changeCursorChannelData closes it when a new
     * one arrives, and the favorite click reads it to decide the toggle.
     */
    private Cursor cursorChannelData;

    private ChannelModel channelModel;
    /**
     * Handler on the thread that creates the fragment. Service callbacks use it to move view work
     * onto that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * View model exposing a cursor. The constructor points it at the radio channels content URI
     * with a raw-SQL query flag, and runNewChannelModelQuery later passes the SQL text in the
     * selection position.
     */
    protected final static class ChannelModel extends AcuVm {
        public ChannelModel(Application app)  {
            super(app);
            this.cursor.setParams(
                    SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class)
                            .buildUpon()
                            .appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
                            .build(),
                    null,//projection
                    null,//selection
                    null,//selectionArgs
                    null)//sortOrder
            ;
        }
    }

    /**
     * Accent color read from the theme in onViewCreated. It tints the favorite icon when the
     * channel is a favorite.
     */
    private int
            favoriteImageFilterColor;

    // -1: no player service state, -2: playing
    private int radioChannelPlayerServiceState = -1;

    /**
     * Remote interface of the bound player service. It is null before connection and after
     * onServiceDisconnected.
     */
    private IWakeLockService radioChannelPlayerService;

    private VolumeIndicatorUpdater volumeIndicatorUpdater;

    /**
     * Service callbacks, which may arrive off the main thread. Both return early unless the
     * fragment is added, resumed and neither removing nor detached, and view work is posted to
     * uiHandler.
     */
    private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(int state) throws RemoteException {
            if(!isAdded() || isRemoving() || !isResumed() || isDetached()){
                return;
            }
            radioChannelPlayerServiceState = state;

            // The callback carries only the state code, so the full player bundle is fetched from
            // the service.
            updatePlayerState(radioChannelPlayerService.getBundleValue("PLAYER_STATE"));
        }

        @Override
        public void onMessage(Message msg) throws RemoteException {
            if(!isAdded() || isRemoving() || !isResumed() || isDetached()){
                return;
            }


            // Refreshes the cached state before handling the message, using -1 when no service is
            // connected.
            radioChannelPlayerServiceState = null != radioChannelPlayerService? radioChannelPlayerService.getServiceState() : -1;

            // Only player-state messages redraw; other messages just refresh the cached state.
            if( msg.what == RadioChannelPlayerService.MSG_PLAYER_STATE_CHANGE ) {
                updatePlayerState(msg.getData());
            }
        }

        // If the bundle names a channel other than the one in the arguments, it stores that id and
        // requeries so name, logo and favorite follow the service. Example: arguments hold 5 and
        // the bundle holds 9, so the arguments become 9 and the query reruns. A null bundle leaves
        // channelId at -1, so only updateUi runs.
        private void updatePlayerState(Bundle bundle){
            uiHandler.post(()->{
                long channelId = -1;
                if(null != bundle){
                    channelId = bundle.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID);
                }
                if(channelId != -1 && getArguments().getLong(EXTRA_CHANNEL_ID, -1) != channelId){
                    getArguments().putLong(EXTRA_CHANNEL_ID, channelId);
                    runNewChannelModelQuery();
                }
                updateUi(bundle);
            });
        }
    };

    /**
     * Shared click handler for the play/pause, stop-time and favorite buttons. It acts on the
     * channel id currently in the arguments.
     */
    private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            long channelId = getArguments().getLong(EXTRA_CHANNEL_ID, -1);

            switch (v.getId()) {
                case R.id.image__media_play_pause:
                    // With no service state it broadcasts a play request for the argument channel.
                    // While playing it asks the service to pause, and any other state does
                    // nothing.
                    switch (radioChannelPlayerServiceState) {
                        case -1:
                            Gi3.sendBroadcast(getContext(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL").putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", channelId));
                            break;
                        case -2:
                            RadioChannelPlayerService.IntentBuilder.newPauser(getContext()).start();
                            break;
                    }
                    break;
                case R.id.image__stop_time:
                    // A missing service, a missing bundle or a remote failure all count as no stop
                    // time, that is 0.
                    Bundle playerState = null;
                    try {
                        playerState = null == radioChannelPlayerService ? null : radioChannelPlayerService.getBundleValue("PLAYER_STATE");
                    } catch (Throwable e) {
                        Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
                    }
                    long stopTime = null == playerState ? 0 : playerState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);

                    // A pending future stop time makes this button cancel it by sending 0.
                    // Otherwise it opens a time picker whose result comes back to handleFad7Msg
                    // under TASK_PICK_STOP_TIME.
                    if(stopTime > System.currentTimeMillis()){
                        RadioChannelPlayerService.IntentBuilder.newStopTimeUpdater(getContext(), 0).start();
                    }else{
                        new TimePickerDialog().setTitle(R.string.text__set_stop_time).setTaskId(TASK_PICK_STOP_TIME).addFad7Handlers(BottomRadioChannelPlayerFragment.this).show(getFragmentManager());
                    }
                    break;
                case R.id.image__favorite:
                    // Toggles the stored flag: a stored 1 becomes 0 and any other value becomes 1.
                    // With no loaded row the channel is marked favorite.
                    int favoriteValue = 0;
                    if( null != cursorChannelData && cursorChannelData.moveToFirst()){
                        favoriteValue = 1 == cursorChannelData.getInt(cursorChannelData.getColumnIndex("favorite")) ? 0 : 1;
                    }else{
                        favoriteValue = 1;
                    }
                    RadioChannelsProvider.updateRadioChannelFavoriteAsync(getContext(), channelId, favoriteValue);
                    break;
            }
        }
    };

    /**
     * Writes the user's drags to the music stream volume. Programmatic progress changes from
     * VolumeIndicatorUpdater have fromUser false and are ignored, so polling does not feed back
     * into the system volume.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarVolumeOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){
        private AudioManager audioManager;
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(!fromUser){
                return ;
            }
            if(null == audioManager){
                audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Declares the options menu before the superclass runs onCreate.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        channelModel = ViewModelProviders.of(this).get(ChannelModel.class);
        // Sets the query for the argument channel, then attaches the observer. Each delivered
        // cursor replaces and closes the previous one.
        runNewChannelModelQuery();
        channelModel.cursor.observe(this, cursor -> changeCursorChannelData(cursor));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        // Inflates the layout and caches the views; onViewCreated attaches the listeners.
        View root = inflater.inflate(R.layout.fragment__bottom_radio_channel_player, container, false);
        imageThumbnail = Views.findById(root, R.id.image__radio_channel_thumbnail);

        imageMediaPlayPause = Views.findById(root, R.id.image__media_play_pause);
        imageFavorite = Views.findById(root, R.id.image__favorite);
        imageStopTime = Views.findById(root, R.id.image__stop_time);
        textRadioChannelDisplayName = Views.findById(root, R.id.text__radio_channel__display_name);
        textStatus = Views.findById(root, R.id.text__status);
        textStopTime = Views.findById(root, R.id.text__stop_time);

        seekBarVolume = Views.findById(root, R.id.seekbar__volume);

        return root;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState){
        super.onViewCreated(root, savedInstanceState);

        seekBarVolume.setOnSeekBarChangeListener(seekBarVolumeOnSeekBarChangeListener);

        // Play/pause and favorite are found by id here, while stop-time uses the cached field. All
        // three share one listener.
        for(int i : new int[]{
                R.id.image__media_play_pause,
                R.id.image__favorite
        }){
            root.findViewById(i).setOnClickListener(commandViewsOnClickListener);
        }

        imageStopTime.setOnClickListener(commandViewsOnClickListener);

        favoriteImageFilterColor = Ru.getAttrColor(getContext(), R.attr.colorAccent, Color.WHITE);



        // Draws the initial state with no player bundle. With the state still -1, this shows the
        // play icon and hides the stop-time views.
        updateUi(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);

        // Adds no items while the fragment is not visible to the user.
        if(!getUserVisibleHint()){
            return;
        }

        inflater.inflate(R.menu.fragment__bottom_radio_channel_player, menu);

        if(!getArguments().getBoolean(EXTRA_SHOW_SEARCH_MENU_ITEM, true)){
            menu.removeItem(R.id.fragment__bottom_radio_channel_player__action__external_search);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case R.id.fragment__bottom_radio_channel_player__action__external_search:
                // Opens external search with this fragment as the result target; the picked
                // channel arrives in onActivityResult.
                RadioChannelsFragment.startActivityForExternalSearch(getContext(), null, this, REQ__PICK_RADIO_CHANNEL_TO_PLAY);
                return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The binding made here is undone in onDestroy, and onServiceConnected registers the event
        // listener. Any earlier volume updater is stopped before a new one replaces it, so only
        // one polling chain drives the seek bar.
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class), this, Context.BIND_AUTO_CREATE);
        if(null != volumeIndicatorUpdater){
            volumeIndicatorUpdater.stop();
        }
        volumeIndicatorUpdater = new VolumeIndicatorUpdater(seekBarVolume);
        volumeIndicatorUpdater.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQ__PICK_RADIO_CHANNEL_TO_PLAY:
                if( resultCode != Activity.RESULT_OK){
                    return;
                }
                // The last segment of the result's data URI is parsed as the channel id and
                // broadcast as a play request, as the play button does in state -1.
                Gi3.sendBroadcast(getContext(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL").putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", ContentUris.parseId(data.getData())));
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // start() is idempotent, so calling it from onActivityCreated, onStart and onResume starts
        // only one chain.
        if(null != volumeIndicatorUpdater){
            volumeIndicatorUpdater.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(null != volumeIndicatorUpdater){
            volumeIndicatorUpdater.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops polling while the fragment is not started.
        if(null != volumeIndicatorUpdater){
            volumeIndicatorUpdater.stop();
        }
    }

    @Override
    public void onDestroy() {
        if(null != volumeIndicatorUpdater){
            volumeIndicatorUpdater.stop();
        }
        // The listener is removed as on a disconnect, so the service no longer calls into this
        // fragment.
        onServiceDisconnected(null);
        // unbindService throws IllegalArgumentException for a connection that is not bound. The
        // error is only logged, so super.onDestroy still runs.
        try{
            getContext().unbindService(this);
        }catch (Throwable e){
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the binder and registers the listener. If registration fails, an error toast is
        // shown and finishActivity() is called.
        radioChannelPlayerService = IWakeLockService.Stub.asInterface(service);
        try {
            radioChannelPlayerService.registerEventListener(radioChannelPlayerServiceEventListener);
        } catch (RemoteException e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            ToastsService.startToShowShortToast(getContext(), R.string.msg__unknown_error_try_again);
            finishActivity();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The null check makes a second call harmless, for example the system callback followed by
        // onDestroy.
        if(null != radioChannelPlayerService ) {
            try {
                radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
            } catch (RemoteException e) {
                Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            }
            radioChannelPlayerService = null;
        }
    }

    /**
     * Joins the argument channel with its region and exposes the region name under
     * COLUMN_REGION_DISPLAY_NAME. The id goes into the SQL text as a number, -1 when no channel is
     * set.
     */
    private void runNewChannelModelQuery(){
        channelModel.cursor.setParams(
                null,
                Strings.join(
                        "SELECT",
                        "radio_channels.*",
                        ',',
                        "regions.display_name",
                        "AS",
                        COLUMN_REGION_DISPLAY_NAME,
                        "FROM",
                        "radio_channels",
                        "INNER",
                        "JOIN",
                        "regions",
                        "ON",
                        "radio_channels.channel_id",
                        '=',
                        getArguments().getLong(EXTRA_CHANNEL_ID, -1),
                        "AND",
                        "radio_channels.region_id",
                        '=',
                        "regions._id"
                ),
                null,
                null
        );
    }

    /**
     * Closes the previous cursor before keeping the new one. From the first row it reads
     * display_name, favorite and logo_uri, and only a stored 1 tints the icon. An empty logo falls
     * back to the built-in radio icon. With no row, only the thumbnail is reset and the name and
     * tint keep their last values.
     */
    private synchronized void changeCursorChannelData(Cursor cursor){
        if ( null !=  cursorChannelData ){
            cursorChannelData.close();
        }
        cursorChannelData = cursor;
        if( null != cursorChannelData && cursorChannelData.moveToFirst() ){
            String displayName = cursor.getString(cursor.getColumnIndex("display_name"));

            final int favorite = 1 == cursor.getInt(cursor.getColumnIndex("favorite")) ? 1 : 0;

            String logoUri = cursor.getString(cursor.getColumnIndex("logo_uri"));

            textRadioChannelDisplayName.setText(displayName);

            if( 0 != favorite ) {
                imageFavorite.setColorFilter(favoriteImageFilterColor);
            } else {
                imageFavorite.clearColorFilter();
            }

            if(TextUtils.isEmpty(logoUri)) {
                imageThumbnail.setImageResource(R.drawable.ic_tabletop_radio);
            } else {
                imageThumbnail.setImageURI(Uri.parse(logoUri));
            }
        }else{
            imageThumbnail.setImageResource(R.drawable.ic_tabletop_radio);
        }
    }

    @Override
    public void handleFad7Msg(Fad7 fad7, String signature, Message msg){
        // Ignores a null signature. Only a positive click on the stop-time picker leads to any
        // action.
        if(signature == null){
            return;
        }
        switch (signature){
            case TASK_PICK_STOP_TIME:
                if(msg.what == Fad7.MSG_POSITIVE_BUTTON_CLICKED){
                    long stopTime = fad7.getLongValue(TimePickerDialog.ID_VALUE_TIME_IN_MILLIS);
                    // Only a time after now is sent to the service; otherwise a toast asks for a
                    // future time.
                    if(stopTime > System.currentTimeMillis()){
                        RadioChannelPlayerService.IntentBuilder.newStopTimeUpdater(getContext(), stopTime).start();
                    }else{
                        ToastsService.toastShort(getContext(), R.string.msg__pick_a_time_in_future);
                    }
                }
                break;
        }
    }

    /**
     * State -2 goes on to fill status and stop time from the bundle. State -1 resets status, icons
     * and stop-time views, and any other state leaves the views unchanged.
     */
    private void updateUi(Bundle playerState){
        switch (radioChannelPlayerServiceState){
            case -2:
                imageMediaPlayPause.setImageResource(R.drawable.ic__pause__white__24dp);
                break;
            case -1:
                textStatus.setText(null);
                imageMediaPlayPause.setImageResource(R.drawable.ic__play__white__24dp);
                textStopTime.setText(null);
                textStopTime.setVisibility(View.GONE);
                imageStopTime.setImageResource(R.drawable.ic__alarm_on__white__24dp);
                imageStopTime.setVisibility(View.GONE);
                return;
            default:
                return;
        }
        // Stop time is read only for playing, connecting and buffering. Error and stopped keep 0,
        // which hides the stop-time text.
        long stopTime = 0;
        if(null == playerState ){
            textStatus.setText(null);
        }else{
            RadioState rs = (RadioState) playerState.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE);
            if( null == rs ){
                textStatus.setText(null);
            }else{
                switch ( rs ){
                    case RADIO_STATE_PLAYING:
                        textStatus.setText(R.string.text__playing);
                        stopTime = playerState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                        break;
                    case RADIO_STATE_ERROR:
                        textStatus.setText(R.string.error);
                        break;
                    case RADIO_STATE_STOPPED:
                        textStatus.setText(R.string.stopped);
                        break;
                    case RADIO_STATE_CONNECTING:
                        textStatus.setText(R.string.text__connecting);
                        stopTime = playerState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                        break;
                    case RADIO_STATE_BUFFERING:
                        textStatus.setText(R.string.text__buffering);
                        stopTime = playerState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                        break;
                }
            }
        }

        // Example: a stop time ten minutes ahead shows its formatted time and the alarm-off icon,
        // so a tap cancels it. A past or zero time hides the text and shows the alarm-on icon.
        if(stopTime > System.currentTimeMillis()){
            textStopTime.setText(getString(R.string.pmsg__stop_at, DateTime.formatSameDayTime(stopTime)));
            textStopTime.setVisibility(View.VISIBLE);
            imageStopTime.setImageResource(R.drawable.ic__alarm_off__white__24dp);
        }else{
            textStopTime.setText(null);
            textStopTime.setVisibility(View.GONE);
            imageStopTime.setImageResource(R.drawable.ic__alarm_on__white__24dp);
        }
        // In the playing state the stop-time button is always shown, whether or not a stop time is
        // set.
        imageStopTime.setVisibility(View.VISIBLE);
    }

    /**
     * Handler on the thread that constructs it, here the thread running onActivityCreated. While
     * started it reposts MSG_UPDATE every DELAY ms and copies the stream's maximum and current
     * volume into the seek bar, so volume changes made elsewhere show up.
     */
    private class  VolumeIndicatorUpdater extends Handler {
        public final static int AUDIO_STREAM = AudioManager.STREAM_MUSIC;
        private final static long DELAY = 250;
        private final static int MSG_UPDATE = 0;

        private final SeekBar seekBar;
        private boolean started = false;
        private AudioManager audioManager;

        public VolumeIndicatorUpdater(SeekBar seekBar){
            this.seekBar = seekBar;
        }

        @Override
        public void handleMessage(Message msg) {
            if( MSG_UPDATE == msg.what && started){
                if(null == audioManager){
                    audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);
                }
                int streamMaxVolume = audioManager.getStreamMaxVolume(AUDIO_STREAM);
                int streamVolume = audioManager.getStreamVolume( AUDIO_STREAM );
                // SeekBar clamps progress to its max, so the max is set first. That way a new
                // volume above the old max is not cut down.
                seekBar.setMax(streamMaxVolume);
                seekBar.setProgress(streamVolume);
                // Reschedules itself; the chain ends only when stop() clears started and removes
                // the pending message.
                sendEmptyMessageDelayed(MSG_UPDATE, DELAY);
            }
        }

        public void start(){
            if(started){
                return;
            }
            started =  true;
            // The queue check avoids a second chain if an update is still pending.
            if(!hasMessages(MSG_UPDATE)){
                sendEmptyMessage(MSG_UPDATE);
            }
        }

        public void stop(){
            if(!started){
                return;
            }
            started = false;
            removeMessages(MSG_UPDATE);
        }
    }

    /**
     * Identifies this fragment as a Fad7Handler, using the same ID that prefixes
     * TASK_PICK_STOP_TIME.
     */
    @Override
    public  String fad7HandlerId(){
        return ID;
    }
}
