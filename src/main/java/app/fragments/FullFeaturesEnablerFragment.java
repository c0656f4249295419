/*
 * A dialog that loads a rewarded video ad and, once the reward is earned, turns on the audio
 * effects, schedules and news features, sends a broadcast and restarts MainActivity. onCreateView
 * wires the watch button, which stays disabled and tinted until the ad loads. onActivityCreated
 * creates the ad, registers its listener and starts loading. The ad is resumed, paused and
 * destroyed with the fragment. Missing ad support or a failed load opens a separate error dialog;
 * that dialog reports to this fragment as its Fad7Handler under TASK_ID__UNKNOWN_ERROR_MESSAGE,
 * and handleFad7Msg then dismisses this fragment.
 */
package app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import app.R;
import app.activities.MainActivity;
import app.ads.AdMob;
import app.utils.AppSettings;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.fad7.utils.Views;
import d.gi3.Gi3;
import d.res.Ru;

public final
class FullFeaturesEnablerFragment
extends Fad7
implements Fad7Handler {

//-------------------------------------------//

private static final String ID                 =
"6b062f30-76f98631-6d94af52-c160ce76.FullFeaturesEnablerFragment";

@SuppressWarnings("unused")
private static final String CLASSNAME          =
FullFeaturesEnablerFragment.class.getName();

/**
 * The same id is set on the error dialog and matched in handleFad7Msg, so the two must stay equal.
 */
private static final String
TASK_ID__UNKNOWN_ERROR_MESSAGE               =
ID+".UNKNOWN_ERROR_MESSAGE";

/**
 * Tag under which showAsDialog adds the fragment to the FragmentManager.
 */
@SuppressWarnings("unused")
public static final  String DIALOG_TAG         =
"513ca9be-cb24-4e62-87fe-99869c27c6d6";

//-------------------------------------------//

    private
    RewardedVideoAd rewardedVideoAd;

    private
    ImageView buttonWatch;

    private
    View progressBar;

//---------------------------------------------------------------//

	public static <T extends FullFeaturesEnablerFragment>
	T showAsDialog(final FragmentManager fragmentManager) {
        // The cast to T is unchecked and the object is always a FullFeaturesEnablerFragment, so a
        // caller that asks for a subclass gets a ClassCastException at its call site.
        final
        T fragment =
        (T)
        new FullFeaturesEnablerFragment().
            setMessage(null);
		fragment.setShowsDialog(true);
        // Any exception from show is logged and the method returns null, so callers must handle a
        // null result.
        try {
            fragment.show(fragmentManager,DIALOG_TAG);
            return fragment;
        } catch (Throwable t) {
            Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
        }
        return null;
	}

//-------------------------------------------//

    private final
    View.OnClickListener buttonsOnClickListener =
        new View.OnClickListener() {
            @Override
            public void
            onClick(View v) {
                switch(v.getId()) {
                    // The ad is shown only when it exists and has loaded; otherwise the error
                    // dialog opens.
                    case R.id.button__watch:

                        if(rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
                            rewardedVideoAd.show();
                        } else {
                            showUnknownErrorMessage();
                        }
                }
            }
        };

//---------------------------------------------------------------//

    @Override
    public View
    onCreateView(
        final
        LayoutInflater layoutInflater,
        final
        ViewGroup viewGroup,
        final
        Bundle state
    ) {
        // When shown as a dialog through an inflater that is not the alert-dialog one, null is
        // returned and the views below are not set up.
        if(getShowsDialog() && !isUsedForAlertDialog(layoutInflater)) {
            return null;
        }
        final
        View rootView =
        layoutInflater.inflate(
            R.layout.fragment__full_features_enabler,
           viewGroup,
            false
        );

        // The load callback later uses progressBar and buttonWatch, so they are assigned here
        // before the ad is created.
        progressBar = Views.findById(rootView,R.id.progress_bar);
        buttonWatch  =
        (ImageView) Views.findById(
            rootView,
            R.id.button__watch
        );
        buttonWatch.setOnClickListener(buttonsOnClickListener);

        // onActivityCreated runs after this, so on first creation rewardedVideoAd is still null
        // and the button starts disabled.
        updateUiForButtonWatch();

        return rootView;
    }

	@Override
	public void onActivityCreated(Bundle state) {
            super.onActivityCreated(state);
            final String rewardedVideoAdUnitId = AdMob.getRewardedVideoAdUnitId(getContext());
            // Loading needs both ad support and a rewarded ad unit id; if either is missing, the
            // error dialog is shown and no ad is created.
            if(!AdMob.isSupported(getContext()) || rewardedVideoAdUnitId == null) {
                showUnknownErrorMessage();
    		} else {
                rewardedVideoAd =  MobileAds.getRewardedVideoAdInstance(getContext());
                rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void
                    onRewarded(final RewardItem rewardItem) {
                        Log.d("RUY::ui8#46-4.5.3", "#onRewarded()");
                        // The reward enables the three features first, then broadcasts, then
                        // restarts MainActivity, so the restarted activity starts after the
                        // settings are stored.
                        AppSettings.Features.setAudioEffectsEnabled(getContext(),true);
                        AppSettings.Features.setSchedulesEnabled(getContext(),true);
                        AppSettings.Features.setNewsEnabled(getContext(),true);
                        Gi3.sendBroadcast(getContext(),"a9c2069d-fb12-404c-881f-0242d8f5f4df.ALL_FEATURES_ENABLED");

                        new MainActivity.IntentBuilder(
                            getContext()
                        ).
                            makeRestartTask().
                                start();
                    }

                    @Override
                    public void
                    onRewardedVideoAdLoaded() {
                        Log.d("RUY::ui8#46-4.5.3", "#onRewardedVideoAdLoaded()");
                        // The progress bar is hidden and the button re-evaluated, which enables it
                        // because the ad now reports loaded.
                        progressBar.setVisibility(View.GONE);
                        updateUiForButtonWatch();
                    }

                    @Override
                    public void
                    onRewardedVideoAdClosed() {
                        Log.d("RUY::ui8#46-4.5.3", "#onRewardedVideoAdClosed()");
                        try {
                            // The fragment is removed at once, allowing state loss so removal can
                            // still happen after state has been saved; any failure is only logged.
                            getFragmentManager().
                                beginTransaction().
                                remove(FullFeaturesEnablerFragment.this).
                                commitNowAllowingStateLoss();
                        } catch(Throwable t)  {
                            Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
                        }
                    }

                    @Override
                    public void
                    onRewardedVideoAdOpened() {
                        Log.d("RUY::ui8#46-4.5.3", "#onRewardedVideoAdOpened()");
                    }

                    @Override
                    public void
                    onRewardedVideoCompleted() {
                        Log.d("RUY::ui8#46-4.5.3", "#onRewardedVideoCompleted()");
                    }

                    @Override
                    public void
                    onRewardedVideoAdLeftApplication() {
                        Log.d("RUY::ui8#46-4.5.3", "#onRewardedVideoAdLeftApplication()");
                    }

                    @Override
                    public void
                    onRewardedVideoAdFailedToLoad(int errCode) {
                        Log.d("RUY::ui8#46-4.5.3", "#onRewardedVideoAdFailedToLoad() >> " + errCode);
                        // A load failure goes to the same error dialog as missing ad support.
                        showUnknownErrorMessage();
                    }

                    @Override
                    public void
                    onRewardedVideoStarted() {
                        Log.d("RUY::ui8#46-4.5.3", "#onRewardedVideoStarted()");
                    }
                });

                rewardedVideoAd.loadAd(
                    rewardedVideoAdUnitId,
                    AdMob.newAdRequest(getContext())
                );
    		}
    }

    @Override
    public void
    onResume() {
        super.onResume();
        // Resume is forwarded to the ad only if one was created; any exception is logged so the
        // fragment's resume still completes.
        if(rewardedVideoAd != null) {
            try {
                rewardedVideoAd.resume(getContext());
            } catch(Throwable t) {
                Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
            }
        }
    };

    @Override
    public void
    onPause() {
        // The ad is paused before super.onPause; any failure is logged and does not stop the
        // fragment from pausing.
        if(rewardedVideoAd != null) {
            try {
                rewardedVideoAd.pause(getContext());
            } catch (Throwable t) {
                Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
            }
        }
        super.onPause();
    };

    @Override
    public void
    onDestroy() {
        // The ad is destroyed before super.onDestroy; any failure is logged so the fragment's
        // destruction still completes.
        if(rewardedVideoAd != null) {
            try {
                rewardedVideoAd.destroy(getContext());
            } catch(Throwable t) {
                Log.e("RUY::ui8#46-4.5.3", t.getMessage(), t);
            }
        }
        super.onDestroy();
    };

    @Override
    public void
    handleFad7Msg(
        final
        Fad7   sender,
        final
        String fad7TaskId,
        final
        Message msg) {
            // A null task id is ignored; the switch on a String would throw on null.
            if(fad7TaskId == null) {
                return;
            }
            switch(fad7TaskId) {

                // The error dialog's message closes this fragment too, so the user is not left
                // with a dialog that has no ad.
                case TASK_ID__UNKNOWN_ERROR_MESSAGE :
                    dismiss();
                    break;
            }
    }

    @Override
    public String
    fad7HandlerId() {
        return ID;
    }



//---------------------------------------------------------------//

    private
    void updateUiForButtonWatch() {
        // The button is enabled only when the ad is loaded. When disabled, a filter color with
        // zero alpha is cleared instead of applied; for example 0x00000000 clears the filter,
        // while 0x80000000 darkens the image.
        buttonWatch.setEnabled(rewardedVideoAd != null && rewardedVideoAd.isLoaded());
        if(buttonWatch.isEnabled()) {
            buttonWatch.clearColorFilter();
        }  else {
            final
            int colorFilter =
            Ru.getColor(
                getContext(),
                R.color.fragment__full_features_enabler__button__watch__filter__disabled
            );
            if(Color.alpha(colorFilter) > 0) {
                buttonWatch.setColorFilter(colorFilter);
            }  else {
                buttonWatch.clearColorFilter();
            }
        }
    }

    private
    void showUnknownErrorMessage() {

        // The error dialog is registered with this fragment as its handler and tagged with
        // TASK_ID__UNKNOWN_ERROR_MESSAGE, which is how handleFad7Msg recognizes it.
        new
        Fad7().
            setTaskId(TASK_ID__UNKNOWN_ERROR_MESSAGE).
            addFad7Handlers(this).
            setMessage(R.string.msg__unknown_error_try_again).
            setOnDismissListener(
                Message.obtain(
                    null,
                    -13
                )
            ).
            setNegativeButton(android.R.string.ok).
            show(getFragmentManager());
    }
}
