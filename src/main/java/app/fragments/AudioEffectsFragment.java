/*
 * Lets the user adjust an equalizer, a bass boost and a virtualizer, and attaches those effects to
 * the audio session the radio player service is playing on. At startup a silent MediaPlayer
 * supplies a session, so the controls work before the service reports its own. The fragment binds
 * to the service and listens for its events. On each event it asks for the current session id and,
 * on the UI thread, rebuilds the player and all three effects when the id has changed. Saved
 * settings are read from AudioEffectsProvider whenever an effect is created, and written back in
 * one batch on every pause. Equalizer band edits are stored immediately as a custom preset.
 */
package app.fragments;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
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
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.activities.DialogWhenLargeActivity;
import app.ads.AdProvider;
import app.providers.AudioEffectsProvider;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;
import app.utils.AudioEffects;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import d.ads.Layout;
import d.fad7.ActivityWithFragments;
import d.fad7.utils.Views;
import d.res.Ru;
import d.sp.SimpleContract;
import d.sp.services.CPOExecutor;
import d.sp.utils.CPOBuilder;
import d.wls.IWakeLockService;
import d.wls.IWakeLockServiceEventListener;

import dla.fa.NativeAdView;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The fragment is its own ServiceConnection, so the bind in onActivityCreated delivers the service
 * binder to onServiceConnected, and onDestroy can pass this same object to unbindService.
 */
public final class AudioEffectsFragment extends BaseFragment implements ServiceConnection {
    /**
     * Passed as the source argument when the unlock dialog is shown.
     */
    public static final String ID = "c969d377-eb67a69e-79f20a08-a5516392.AudioEffectsFragment";


    private static final String CLASSNAME = AudioEffectsFragment.class.getName();


    // for getting current audio session id
    private IWakeLockService radioChannelPlayerService;


    // dummy player for delegating audio session where applies audio effects
    private MediaPlayer mediaPlayer;
    /**
     * -1 means no session yet, and setupEqualizer returns early on it. Only values above zero are
     * treated as real session ids when deciding whether a rebuild can be skipped.
     */
    private int audioSessionId = -1;


    // audio effects
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;


    // views
    private View mainView;
    private View cmdUnlock;
    private View progressBar;
    private View contentView;
    private Spinner spinnerPresets;
    private SeekBar seekBarBassBoost;
    private SeekBar seekBarVirtualizer;
    private RecyclerView recyclerEqualizer;
    private CompoundButton checkBoxUseSpeakerOnHeadphone;
    private EqualizerAdapter equalizerAdapter;


    // entry point
    public static void startActivity(Context context) {
        // Hosts the fragment in DialogWhenLargeActivity with up navigation and the audio effects
        // title.
        new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class)
                .setHomeAsUp()
                .setFragment(AudioEffectsFragment.class)
                .setTitle(R.string.text__audio_effects)
                .start();
    }


    public AudioEffectsFragment() {
    }


    @Nullable
    @Override
    public View onCreateView(final LayoutInflater layoutInflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = layoutInflater.inflate(
                R.layout.fragment__audio_effects,
                container,
                false
        );
        // These view references are kept for the setup methods, which run from onActivityCreated
        // and later service callbacks and expect onCreateView to have run already.
        this.mainView = Views.findById(view, R.id.main);
        this.cmdUnlock = Views.findById(view, R.id.cmd__unlock);
        this.contentView = Views.findById(view, R.id.content);
        this.spinnerPresets = Views.findById(view, R.id.spinner__presets);
        this.seekBarBassBoost = Views.findById(view, R.id.seek_bar__bass_boost);
        this.seekBarVirtualizer = Views.findById(view, R.id.seek_bar__virtualizer);
        this.recyclerEqualizer = Views.findById(view, R.id.recycler__equalizer);
        this.checkBoxUseSpeakerOnHeadphone = Views.findById(
                view,
                R.id.check_box__use_speaker_on_headphone
        );
        this.progressBar = Views.findById(view, R.id.progress_bar);


        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        final Context context = this.getContext();


        // setup RecyclerView
        this.recyclerEqualizer.setLayoutManager(
                new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        );
        this.equalizerAdapter = new EqualizerAdapter(context);
        this.recyclerEqualizer.setAdapter(this.equalizerAdapter);


        // setup views
        this.seekBarBassBoost.setMax(AudioEffects.BassBoost.MAX_STRENGTH);
        // Both strength bars stay disabled until the matching effect is built and reports that it
        // supports strength control.
        this.seekBarBassBoost.setEnabled(false);
        this.seekBarVirtualizer.setMax(AudioEffects.Virtualizer.MAX_STRENGTH);
        this.seekBarVirtualizer.setEnabled(false);
        // Checked whenever the stored stream type is anything other than STREAM_MUSIC.
        this.checkBoxUseSpeakerOnHeadphone.setChecked(
                AppSettings.Player.getStreamType(context) != AudioManager.STREAM_MUSIC
        );
        // The listener is attached only after setChecked, so restoring the stored state does not
        // write it back to settings.
        this.checkBoxUseSpeakerOnHeadphone.setOnCheckedChangeListener(
                this.checkBoxUseSpeakerOnHeadphoneOnCheckedChangeListener
        );
        // Opens the unlock dialog, passing this fragment's ID as the argument.
        this.cmdUnlock.setOnClickListener((final View v) -> FragmentOfUnlockingAllFeatures.showAsDialog(
                this.getFragmentManager(),
                AudioEffectsFragment.ID
        ));
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        final Context context = this.getContext();


        // setup audio effects
        this.setupMediaPlayer(-1);
        this.setupAudioEffects();


        // connect to radio channel player service
        context.bindService(
                new Intent(context, RadioChannelPlayerService.class),
                this,
                Context.BIND_AUTO_CREATE
        );


        // add ads
        if (savedInstanceState == null && this.getView().findViewById(R.id.fragment__ads) != null) {
            final AdsFragment adsFragment = new AdsFragment();
            adsFragment.getArguments().putSerializable(
                    "bba001a9-1af41659-e869b2b1-df4ea86b.AdsFragment.native_ad_layout_map",
                    AdProvider.makeNativeAdLayoutMap(
                            AdProvider.loadAll(context),
                            provider -> {
                                switch (provider) {
                                    case ADMOB:
                                        return new Layout(
                                                R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified__for__lists,
                                                null
                                        );

                                    case FACEBOOK:
                                        return NativeAdView.SMALL_LAYOUT;
                                }


                                // #default return null
                                return null;
                            }
                    )
            );


            this.getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment__ads, adsFragment)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // ui
        if (AppSettings.areAllFeaturesUnlocked(this.getContext())) {
            this.cmdUnlock.setVisibility(View.GONE);
            this.mainView.setVisibility(View.VISIBLE);
        } else {
            this.cmdUnlock.setVisibility(View.VISIBLE);
            this.mainView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Saving runs on every pause, before super, so the current effect values are stored even
        // if the fragment is destroyed afterwards.
        this.saveAudioEffectSettings();
        super.onPause();
    }

    @Override
    public void onDestroy() {


        // destroy service connection
        // The listener is removed as on a disconnect, so the service no longer calls into this
        // fragment.
        this.onServiceDisconnected(null);
        // unbindService throws IllegalArgumentException when the connection is not registered.
        // That error is logged, and teardown continues with releasing the effects and the player.
        try {
            this.getContext().unbindService(this);
        } catch (final Throwable t) {
            Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
        }


        // destroy audio effects
        this.releaseAudioEffects();


        // destroy dummy player
        this.releaseMediaPlayer();


        super.onDestroy();
    }


    ////////////////////////////////////////////////////////////////////////////////



    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // Wraps the raw binder in the AIDL proxy that every later call to the service goes
        // through.
        this.radioChannelPlayerService = IWakeLockService.Stub.asInterface(service);


        // listen player service event
        try {
            // When the listener registers, the progress bar is hidden and the content shown. When
            // it fails, the progress bar stays and effects keep using the current session.
            this.radioChannelPlayerService.registerEventListener(
                    this.radioChannelPlayerServiceEventListener
            );
            this.showProgressBar(false);
        } catch (final RemoteException e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            this.showProgressBar(true);
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        try {
            // The null check matters because onDestroy calls this method even if the service never
            // connected.
            if (this.radioChannelPlayerService != null) {
                this.radioChannelPlayerService.unregisterEventListener(
                        this.radioChannelPlayerServiceEventListener
                );
            }
        } catch (final RemoteException e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
        }


        // Cleared before the progress bar is shown, so the disconnected state is also the state
        // that onDestroy leaves behind.
        this.radioChannelPlayerService = null;


        this.showProgressBar(true);
    }


    ////////////////////////////////////////////////////////////////////////////////


    private void showProgressBar(final boolean show) {
        // Each view is null-checked because service callbacks can arrive before onCreateView has
        // filled in these fields.
        if (this.progressBar != null) {
            this.progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (this.contentView != null) {
            this.contentView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void setupMediaPlayer(final int audioSessionId) {
        // Does nothing unless the fragment is attached and not being removed, because getContext
        // is needed to create the player.
        if (!this.isAdded()
                || this.isDetached()
                || this.isRemoving()) {
            return;
        }


        // check if it's need to setup
        if (audioSessionId > 0 && audioSessionId == this.audioSessionId) {
            // A repeated positive id means the effects are already on that session. Example: the
            // service reports 57 twice, so the second call returns here.
            return;
        }


        // release current media player
        this.releaseMediaPlayer();


        // create a media player for creating audio session id
        if (audioSessionId > 0) {
            // A positive id from the service is adopted as it is, with no local player. Otherwise
            // the silent clip gets a new session. Example: a start with -1 gives a fresh player
            // session; a later report of 57 releases that player and sets audioSessionId to 57.
            this.audioSessionId = audioSessionId;
        } else {
            this.mediaPlayer = MediaPlayer.create(this.getContext(), R.raw.no_sound__ogg);
            this.audioSessionId = this.mediaPlayer.getAudioSessionId();
        }
    }

    private void releaseMediaPlayer() {
        // Release errors are only logged, so teardown and session switches go on.
        try {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
            }
        } catch (final Throwable t) {
            Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
        }
    }

    private void setupAudioEffects() {
        // The old effects are released first, so a rebuild does not leave effect instances
        // attached to the previous session.
        this.releaseAudioEffects();


        // setup equalizer
        this.setupEqualizer();


        // setup bass boost
        this.setupBassBoost();


        // setup virtualizer
        this.setupVirtualizer();
    }

    /**
     * Synchronized on the fragment, so two setups cannot interleave their reads and writes of the
     * equalizer field.
     */
    private synchronized void setupEqualizer() {
        // With no session, the equalizer, the preset spinner and the band list are all left as
        // they are.
        if (this.audioSessionId == -1) {
            return;
        }


        final Context context = this.getContext();


        // Null when no equalizer settings have been saved, in which case the new equalizer keeps
        // the values it is created with.
        final Equalizer.Settings settings = AudioEffectsProvider.querySettings(
                context,
                AudioEffectsProvider.AudioEffects.TYPE_EQUALIZER
        );


        // make new equalizer
        Log.i("RUY::ui8#46-4.5.3", "#setupEqualizer() >> making new Equalizer for" +
                " audio session #" +
                this.audioSessionId
        );


        // Cleared first so that a failing constructor leaves null and the method returns, rather
        // than going on with the instance released in setupAudioEffects.
        this.equalizer = null;
        try {
            // Integer.MAX_VALUE is passed as the effect priority, asking for the highest claim on
            // controlling the effect on this session.
            this.equalizer = new Equalizer(Integer.MAX_VALUE, this.audioSessionId);
            if (settings != null) {
                this.equalizer.setProperties(settings);
            }
        } catch (final Throwable e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
        }
        if (this.equalizer == null) {
            return;
        }


        // enables equalizer
        this.equalizer.setEnabled(true);


        // setup view
        final int currentPreset = this.equalizer.getCurrentPreset();


        Log.i("RUY::ui8#46-4.5.3", "#setupEqualizer() >> currentPreset=" + currentPreset);


        // The listener and adapter are detached before the list is rebuilt, so filling the spinner
        // and calling setSelection do not apply a preset.
        this.spinnerPresets.setOnItemSelectedListener(null);
        this.spinnerPresets.setAdapter(null);
        {
            // The list has one entry more than the number of presets, and the last entry is
            // Custom. Example: with 5 presets the spinner holds 6 items, and Custom is at index 5.
            final int customPresetPosition = this.equalizer.getNumberOfPresets();
            final String[] presets = new String[customPresetPosition + 1];
            for (short i = 0; i < customPresetPosition; i++) {
                presets[i] = this.equalizer.getPresetName(i);
            }
            presets[presets.length - 1] = this.getString(R.string.custom);


            this.spinnerPresets.setAdapter(
                    Views.newSpinnerArrayAdapter(this.getContext(), presets)
            );


            // A current preset below zero means no built-in preset is in use, so Custom is
            // selected.
            this.spinnerPresets.setSelection(currentPreset < 0
                    ? customPresetPosition
                    : currentPreset
            );
        }
        // The listener is put back in a posted task, which runs after this setup has finished,
        // instead of immediately after setSelection.
        this.spinnerPresets.post(() -> this.spinnerPresets.setOnItemSelectedListener(
                this.spinnerPresetsOnItemSelectedListener
        ));


        // use new equalizer
        if (this.equalizerAdapter != null) {
            // Hands the new instance to the band list, which reloads the band count and level
            // range from it.
            this.equalizerAdapter.changeEqualizer(this.equalizer);
        }
    }

    /**
     * If the constructor throws, the method returns, and the bar keeps the state it had before
     * this setup.
     */
    private void setupBassBoost() {
        try {
            this.bassBoost = new BassBoost(Integer.MAX_VALUE, this.audioSessionId);
        } catch (final Throwable e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            return;
        }


        // apply saved settings
        final BassBoost.Settings settings = AudioEffectsProvider.querySettings(
                this.getContext(),
                AudioEffectsProvider.AudioEffects.TYPE_BASS_BOOST
        );
        if (settings != null) {
            try {
                this.bassBoost.setProperties(settings);
            } catch (final Throwable e) {
                Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            }
        }


        // setup view
        this.seekBarBassBoost.setOnSeekBarChangeListener(null);
        // The bar is enabled only if the device supports strength control. Its progress starts at
        // the effect's current rounded strength, which may already reflect the saved settings.
        this.seekBarBassBoost.setEnabled(this.bassBoost.getStrengthSupported());
        this.seekBarBassBoost.setProgress(this.bassBoost.getRoundedStrength());
        this.seekBarBassBoost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar,
                    final int progress,
                    final boolean fromUser) {
                // The fromUser check ignores the setProgress call made during setup, so only user
                // drags change the strength.
                if (fromUser && AudioEffectsFragment.this.bassBoost != null) {
                    try {
                        AudioEffectsFragment.this.bassBoost.setStrength((short) progress);
                    } catch (final Throwable e) {
                        Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });


        // enables bass boost effect
        this.bassBoost.setEnabled(true);
    }

    /**
     * Follows the same steps as setupBassBoost, but for the virtualizer and its seek bar.
     */
    private void setupVirtualizer() {
        try {
            this.virtualizer = new Virtualizer(Integer.MAX_VALUE, this.audioSessionId);
        } catch (final Throwable e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            return;
        }


        // apply saved settings
        final Virtualizer.Settings settings = AudioEffectsProvider.querySettings(
                this.getContext(),
                AudioEffectsProvider.AudioEffects.TYPE_VIRTUALIZER
        );
        if (settings != null) {
            try {
                this.virtualizer.setProperties(settings);
            } catch (final Throwable e) {
                Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            }
        }


        // setup view
        this.seekBarVirtualizer.setOnSeekBarChangeListener(null);
        // As with bass boost, the bar is enabled only when strength control is supported, and it
        // starts at the current strength.
        this.seekBarVirtualizer.setEnabled(this.virtualizer.getStrengthSupported());
        this.seekBarVirtualizer.setProgress(this.virtualizer.getRoundedStrength());
        this.seekBarVirtualizer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar,
                    final int progress,
                    final boolean fromUser) {
                // Only user drags reach the effect; the progress set programmatically during setup
                // is ignored.
                if (fromUser && AudioEffectsFragment.this.virtualizer != null) {
                    try {
                        AudioEffectsFragment.this.virtualizer.setStrength((short) progress);
                    } catch (final Throwable e) {
                        Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });


        // enables virtualizer effect
        this.virtualizer.setEnabled(true);
    }

    /**
     * Builds a replace-mode URI and adds one insert per live effect, keyed by effect type, holding
     * the string form of its Settings. All inserts go out in a single CPOExecutor batch.
     */
    private void saveAudioEffectSettings() {


        // internal database
        final Uri uri = SimpleContract.getContentUri(
                this.getContext(),
                AudioEffectsProvider.class,
                AudioEffectsProvider.AudioEffects.class
        )
                .buildUpon()
                .appendQueryParameter(
                        "4210a3a5-141f0147-11609534-6f7cc523.replace",
                        SimpleContract.TRUE_AS_STRING
                )
                .build();


        final CPOExecutor.IntentBuilder intentBuilder = CPOExecutor.IntentBuilder.newBatchOperations(
                this.getContext(),
                null,
                uri.getAuthority()
        );
        // One holder is reused for all three effects and cleared in each finally, so a failure on
        // one effect cannot leave its string behind for the next.
        final AtomicReference<String> settings = new AtomicReference<>();


        // equalizer
        if (this.equalizer != null) {
            try {
                // Saved only when the string is not empty. Any exception skips just this effect
                // and saving goes on with the others.
                settings.set(this.equalizer.getProperties().toString());
                if (!TextUtils.isEmpty(settings.get())) {
                    intentBuilder.addOperations(
                            CPOBuilder.newInsert(uri)
                                    .withValue(
                                            "type",
                                            AudioEffectsProvider.AudioEffects.TYPE_EQUALIZER
                                    )
                                    .withValue("settings", settings.get())
                                    .build()
                    );
                }
            } catch (final Throwable e) {
                Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            } finally {
                settings.set(null);
            }
        }


        // bass boost
        if (this.bassBoost != null) {
            try {
                settings.set(this.bassBoost.getProperties().toString());
                if (!TextUtils.isEmpty(settings.get())) {
                    intentBuilder.addOperations(
                            CPOBuilder.newInsert(uri)
                                    .withValue(
                                            "type",
                                            AudioEffectsProvider.AudioEffects.TYPE_BASS_BOOST
                                    )
                                    .withValue("settings", settings.get())
                                    .build()
                    );
                }
            } catch (final Throwable e) {
                Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            } finally {
                settings.set(null);
            }
        }


        // virtualizer
        if (this.virtualizer != null) {
            try {
                settings.set(this.virtualizer.getProperties().toString());
                if (!TextUtils.isEmpty(settings.get())) {
                    intentBuilder.addOperations(
                            CPOBuilder.newInsert(uri)
                                    .withValue(
                                            "type",
                                            AudioEffectsProvider.AudioEffects.TYPE_VIRTUALIZER
                                    )
                                    .withValue("settings", settings.get())
                                    .build()
                    );
                }
            } catch (final Throwable e) {
                Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            } finally {
                settings.set(null);
            }
        }


        // save changes
        if (intentBuilder.getIntent().hasExtra(CPOExecutor.EXTRA_OPERATIONS)) {
            intentBuilder.start();
        }
    }

    /**
     * Releases each effect that is not null. The fields keep pointing at the released objects
     * until the next setup replaces them.
     */
    private void releaseAudioEffects() {
        for (final AudioEffect audioEffect : new AudioEffect[]{
                this.equalizer,
                this.bassBoost,
                this.virtualizer
        }) {
            if (audioEffect != null) {
                audioEffect.release();
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////


    private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(final int radioChannelPlayerState) throws RemoteException {
            // Every state change and every message triggers the same session check.
            this.getAudioSessionIdAndSetupAudioEffects();
        }

        @Override
        public void onMessage(final Message message) throws RemoteException {
            this.getAudioSessionIdAndSetupAudioEffects();
        }


        //region private methods
        private void getAudioSessionIdAndSetupAudioEffects() {
            // Stays -1 if the remote call fails. Example: the current session is 57 and the call
            // throws, so -1 differs from 57 and a silent session is rebuilt.
            final AtomicInteger audioSessionId = new AtomicInteger(-1);
            try {
                audioSessionId.set(AudioEffectsFragment.this.radioChannelPlayerService.getIntValue(
                        "AUDIO_SESSION_ID"
                ));
            } catch (final RemoteException e) {
                Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            }


            // Nothing to do when the service still reports the positive session already in use.
            if (AudioEffectsFragment.this.audioSessionId > 0
                    && AudioEffectsFragment.this.audioSessionId == audioSessionId.get()) {
                return;
            }


            // With no view there is no UI thread handle to post to, and the views that setup would
            // touch are gone.
            final View view = AudioEffectsFragment.this.getView();
            if (view == null) {
                return;
            }


            // Service callbacks run on a binder thread, so the player and effects are rebuilt on
            // the UI thread, where they also update views.
            view.post(() -> {
                AudioEffectsFragment.this.setupMediaPlayer(audioSessionId.get());
                AudioEffectsFragment.this.setupAudioEffects();
            });
        }
        //endregion
    };

    private final AdapterView.OnItemSelectedListener spinnerPresetsOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent,
                final View view,
                final int position,
                final long id) {
            // Copied to a local so the whole handler uses one instance even if a rebuild replaces
            // the field.
            Equalizer equalizer = AudioEffectsFragment.this.equalizer;
            if (equalizer == null) {
                return;
            }


            // Returns when the selection already matches the equalizer. The last position counts
            // as a match when the current preset is below zero. Example: 5 presets, spinner count
            // 6, preset -1 and position 5, so the handler returns.
            final short currentPreset = equalizer.getCurrentPreset();
            if (currentPreset == position
                    || (currentPreset < 0 && position == parent.getCount() - 1)) {
                return;
            }


            // change preset
            if (position < equalizer.getNumberOfPresets()) {
                // Built-in presets map one to one onto spinner positions below the preset count.
                equalizer.usePreset((short) position);
            } else {
                // Custom applies the stored level for each band that has one. Bands with no stored
                // level keep their current level.
                final Map<Short, Short> customPresets = AudioEffectsProvider.getEqualizerCustomPreset(
                        AudioEffectsFragment.this.getContext()
                );
                for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                    final Short level = customPresets.get(i);
                    if (level != null) {
                        equalizer.setBandLevel(i, level);
                    }
                }
            }


            // refresh view
            if (AudioEffectsFragment.this.equalizerAdapter != null) {
                // A refresh makes every band row read its level again from the equalizer.
                AudioEffectsFragment.this.equalizerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
        }
    };

    /**
     * Only the setting is stored. Checked stores STREAM_RING and unchecked stores STREAM_MUSIC.
     */
    private final CompoundButton.OnCheckedChangeListener checkBoxUseSpeakerOnHeadphoneOnCheckedChangeListener = (final CompoundButton buttonView, final boolean isChecked) -> {
        // save new value
        AppSettings.Player.setStreamType(
                AudioEffectsFragment.this.getContext(),
                isChecked ? AudioManager.STREAM_RING : AudioManager.STREAM_MUSIC
        );
    };


    ////////////////////////////////////////////////////////////////////////////////


    private final class EqualizerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String CLASSNAME = this.getClass().getName();


        /**
         * Resolved once from the theme and used to tint each band's ruler, with white as the
         * fallback.
         */
        private final int colorAccent;


        /**
         * Zero until an equalizer is set, so the list stays empty and binding never reads a
         * missing equalizer or range.
         */
        private short bandCount = 0;
        /**
         * Holds the minimum and maximum band level, in millibels.
         */
        private short[] bandLevelRange;
        private Equalizer equalizer;


        public EqualizerAdapter(final Context context) {
            this.colorAccent = Ru.getAttrColor(context, R.attr.colorAccent, Color.WHITE);
        }


        @Override
        public int getItemCount() {
            return this.bandCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(
                            R.layout.fragment__audio_effects__list_item__equalizer_band,
                            parent,
                            false
                    );


            return new BandViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof BandViewHolder) {
                this.bindBandViewHolder((BandViewHolder) holder, position);
            }
        }


        /**
         * Runs only while bandCount is above zero, which changeEqualizer allows only when an
         * equalizer and its range are present.
         */
        private void bindBandViewHolder(final BandViewHolder holder, final int position) {
            holder.imageRuler.setColorFilter(this.colorAccent);


            final short band = (short) position;
            final short bandLevel = this.equalizer.getBandLevel(band);
            final int centerFrequency = this.equalizer.getCenterFreq(band);


            // setup seek bar
            holder.seekBarFrequency.setOnSeekBarChangeListener(null);
            // SeekBar starts at 0, so the level range is moved down to start at zero. Example: a
            // range of -1500 to 1500 gives a max of 3000, and a level of -300 gives progress 1200.
            holder.seekBarFrequency.setMax(
                    this.bandLevelRange[1] - this.bandLevelRange[0]
            );
            holder.seekBarFrequency.setProgress(
                    bandLevel - this.bandLevelRange[0]
            );
            holder.seekBarFrequency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar,
                        final int progress,
                        final boolean fromUser) {
                    // Programmatic progress changes and a cleared equalizer are ignored.
                    if (!fromUser || EqualizerAdapter.this.equalizer == null) {
                        return;
                    }


                    final Equalizer equalizer = EqualizerAdapter.this.equalizer;
                    if (equalizer == null) {
                        return;
                    }


                    // The custom state is read before the band is changed. The new level is
                    // progress plus the range minimum; for example, progress 1200 with a minimum
                    // of -1500 sets -300 millibels.
                    try {
                        final boolean isCustomPreset = equalizer.getCurrentPreset() < 0;


                        // setup equalizer
                        equalizer.setBandLevel(
                                band,
                                (short) (progress + EqualizerAdapter.this.bandLevelRange[0])
                        );


                        // save custom preset
                        final Uri uri = SimpleContract.getContentUri(
                                AudioEffectsFragment.this.getContext(),
                                AudioEffectsProvider.class,
                                AudioEffectsProvider.EqualizerCustomPreset.class
                        )
                                .buildUpon()
                                .appendQueryParameter(
                                        "4210a3a5-141f0147-11609534-6f7cc523.replace",
                                        SimpleContract.TRUE_AS_STRING
                                )
                                .build();
                        // When leaving a built-in preset, every band is written so the stored
                        // custom preset holds the full curve. When the preset is already custom,
                        // only the dragged band is written. Example: with 5 bands on a built-in
                        // preset, a drag writes five rows; the next drag on custom writes one.
                        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                        for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                            if (!isCustomPreset || band == i) {
                                operations.add(
                                        CPOBuilder.newInsert(uri)
                                                .withValue(
                                                        "band",
                                                        i
                                                )
                                                .withValue(
                                                        "level",
                                                        equalizer.getBandLevel(i)
                                                )
                                                .build()
                                );
                            }
                        }
                        // The batch is applied at once through the content resolver, and any
                        // failure is only logged.
                        try {
                            AudioEffectsFragment.this
                                    .getContext()
                                    .getContentResolver()
                                    .applyBatch(
                                            uri.getAuthority(),
                                            operations
                                    );
                        } catch (final Throwable e) {
                            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
                        }


                        // force use custom preset
                        if (!isCustomPreset) {
                            // Moves the spinner to its last entry, Custom, after a band is edited
                            // away from a built-in preset.
                            if (AudioEffectsFragment.this.spinnerPresets != null
                                    && AudioEffectsFragment.this.spinnerPresets.getCount() > 0) {
                                AudioEffectsFragment.this.spinnerPresets.setSelection(
                                        AudioEffectsFragment.this.spinnerPresets.getCount() - 1
                                );
                            }
                        }
                    } catch (final Throwable e) {
                        Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });


            // setup text
            String centerFrequencyStr;
            // Center frequencies are in milliHertz. Example: 14,000,000 is shown as "14\nkHz",
            // 60,000 as "60\nHz", and smaller values in mHz. The %,d format adds digit grouping.
            if (centerFrequency >= 1000_000) {
                centerFrequencyStr = String.format(
                        "%,d\nkHz",
                        centerFrequency / 1000_000
                );
            } else if (centerFrequency >= 1_000) {
                centerFrequencyStr = String.format(
                        "%,d\nHz",
                        centerFrequency / 1_000
                );
            } else {
                centerFrequencyStr = String.format(
                        "%,d\nmHz",
                        centerFrequency
                );
            }
            holder.textFrequency.setText(centerFrequencyStr);
        }


        /**
         * Passing the instance already in use does nothing. Passing null empties the list by
         * setting the band count to zero.
         */
        public synchronized void changeEqualizer(final Equalizer newEqualizer) {


            // ignore if the new equalizer is the same with currently using equalizer
            if (this.equalizer == newEqualizer) {
                return;
            }


            // change equalizer
            this.equalizer = newEqualizer;


            // refresh data
            this.bandCount = this.equalizer != null
                    ? this.equalizer.getNumberOfBands()
                    : 0;
            // Read once per equalizer, so every row uses the same range until another equalizer is
            // set.
            this.bandLevelRange = this.equalizer != null
                    ? this.equalizer.getBandLevelRange()
                    : null;


            // finally refresh view
            this.notifyDataSetChanged();
        }


        /**
         * Holds the ruler image, the vertical level bar and the frequency label of one band row.
         */
        public final class BandViewHolder extends RecyclerView.ViewHolder {
            public final ImageView imageRuler;
            public final VerticalSeekBar seekBarFrequency;
            public final TextView textFrequency;


            public BandViewHolder(final View itemView) {
                super(itemView);


                this.imageRuler = Views.findById(itemView, R.id.image__ruler);
                this.seekBarFrequency = Views.findById(itemView, R.id.seek_bar__frequency);
                this.textFrequency = Views.findById(itemView, R.id.text__frequency);
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
}
