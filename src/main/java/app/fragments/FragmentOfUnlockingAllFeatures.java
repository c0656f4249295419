/*
 * A dialog that offers to unlock all features by watching a rewarded video. showAsDialog stores
 * the tab id in the arguments, and onViewCreated attaches one shared listener to the close, back
 * and watch-video views. Close and back only dismiss. Watch-video asks a BaseAdsActivity host to
 * show its loaded ad with that tab id, or shows a toast when no ad is loaded or the host is of
 * another type. The dialog is dismissed after each outcome.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.R;
import app.activities.BaseAdsActivity;

import d.wls.ToastsService;

public final
class FragmentOfUnlockingAllFeatures
extends BaseFragment {

    private static final String
    ID = "FragmentOfUnlockingAllFeatures";

    private static final String
    EXTRA_FOCUSED_TAB_ON_REWARDED = ID+".focused_tab_on_rewarded";

    public static void
    showAsDialog(FragmentManager fragmentManager, String tabIdToFocusOnRewarded) {
        final FragmentOfUnlockingAllFeatures fragment = new FragmentOfUnlockingAllFeatures();
        // This relies on getArguments() already returning a bundle for a new instance, since none
        // is created here.
        fragment.getArguments().putString(EXTRA_FOCUSED_TAB_ON_REWARDED,tabIdToFocusOnRewarded);
        fragment.show(fragmentManager);
    }

    private final View.OnClickListener onClickListenerOfAllCmdViews =
        v -> {
            switch(v.getId()) {
                case R.id.cmd__close:
                case R.id.cmd__back:
                    dismiss();
                    break;
                case R.id.cmd__watch_video:
                    final FragmentActivity activity = getActivity();
                    // Only a BaseAdsActivity host can show the ad; any other host gets the generic
                    // error toast.
                    if(activity instanceof BaseAdsActivity) {
                        final boolean isRewardedVideoAdLoaded =
                                ((BaseAdsActivity)activity).isRewardedVideoAdLoaded();
                        if(isRewardedVideoAdLoaded) {
                            final String tabIdToFocusOnRewarded =
                                    getArguments().getString(EXTRA_FOCUSED_TAB_ON_REWARDED);
                            ((BaseAdsActivity)activity).showRewardedVideoAd(tabIdToFocusOnRewarded);
                        } else {
                            ToastsService.toastShort(activity,R.string.msg__ad_not_available_try_later);
                        }
                    } else {
                        ToastsService.toastShort(activity,R.string.msg__unknown_error_try_again);
                    }
                    // Dismissal follows every watch-video outcome, so the dialog never stays open
                    // after that tap.
                    dismiss();
                    break;
            }
        };

    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        // The dialog flag and the cancellable flag are set before super.onCreate, so the fragment
        // is set up as a non-cancellable dialog.
        setShowsDialog(true);
        setCancellable(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View
    onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When shown as a dialog through an inflater that is not the alert-dialog one, null is
        // returned and no content view is built.
        if(getShowsDialog() && !isUsedForAlertDialog(inflater)) {
            return null;
        }
        return inflater.inflate(R.layout.fragment__unlocking_all_features,container,false);
    }

    @Override
    public
    void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each of the three ids must be present in the layout; otherwise findViewById returns null
        // and setting the listener throws.
        for(final int cmdViewId : new int[]{R.id.cmd__close,R.id.cmd__watch_video,R.id.cmd__back}) {
            view.findViewById(cmdViewId).setOnClickListener(onClickListenerOfAllCmdViews);
        }
    }
}
