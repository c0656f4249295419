/*
 * Shows the list of news sources in a three-column grid, with an unlock button and, on first
 * creation, an ads area. onViewCreated wires the unlock button to open the unlocking dialog,
 * onActivityCreated installs the adapter and an AdsFragment whose arguments depend on whether all
 * features are unlocked, and onResume shows or hides the unlock button from that same setting.
 */
package app.news;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.ads.AdProvider;
import app.fragments.AdsFragment;
import app.fragments.FragmentOfUnlockingAllFeatures;
import app.utils.AppSettings;

import d.ads.Layout;
import d.ads.admob.DSize;
import d.fad7.fragments.RecyclerViewFragment;

import dla.fa.NativeAdView;

public final class FragmentOfFeedProviders extends RecyclerViewFragment {

    public static final String ID = "a559ad39-cbf77237-69d1956a-b3fe69fc.FragmentOfFeedProviders";

    /**
     * Assigned in onViewCreated and read in onResume, which the fragment lifecycle runs later, so
     * it is set by the time it is used there.
     */
    private View cmdUnlock;

    /**onClickListenerOfAllCmdViews works as BUTTON-LISTENER for all of this Fragment's views that works as Buttons.*/
    private final View.OnClickListener onClickListenerOfAllCmdViews = (final View view) -> {
        // Dispatches on the clicked view's id; ids other than cmd__unlock are ignored, so a new
        // button needs its own case here.
        switch(view.getId()){
            case R.id.cmd__unlock:
                FragmentOfUnlockingAllFeatures.showAsDialog(this.getFragmentManager(), ID);
                break;
        }
    };

    @Override
    protected int getLayoutResourceId(){
        return R.layout.fragment__of_feed_providers;
    }

    @Override
    protected RecyclerView.LayoutManager newLayoutManager(){
        // Three spans per row: 10 entries give four rows, the last holding one cell.
        return new GridLayoutManager(
                this.getContext(),
                3
        );
    }

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        {
            this.cmdUnlock = view.findViewById(R.id.cmd__unlock);
            {//assign 'click listener' for all views that works as Buttons:
                cmdUnlock.setOnClickListener(onClickListenerOfAllCmdViews);
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        {
            final Context context = this.getContext();
            this.setEmptyText(R.string.text__no_news);
            this.setAdapter(new AdapterOfFeedProviders(context, this.getActivity()));
            // Same first-creation and container checks as in FragmentOfFeedItems; getArguments is
            // used without a null check, so this relies on AdsFragment already holding an
            // arguments Bundle.
            if(savedInstanceState == null && this.getView().findViewById(R.id.fragment__ads) != null){
                final AdsFragment adsFragment = new AdsFragment();
                {
                    final Bundle args = adsFragment.getArguments();
                    // Unlocked: pass a map from each native ad provider to a layout; locked: pass
                    // only the MEDIUM_RECTANGLE banner size.
                    if(AppSettings.areAllFeaturesUnlocked(context)){
                        args.putSerializable(
                                "bba001a9-1af41659-e869b2b1-df4ea86b.AdsFragment.native_ad_layout_map",
                                AdProvider.makeNativeAdLayoutMap(AdProvider.loadAll(context), nativeAdProvider -> {
                                    // ADMOB maps to a layout resource with a null second argument,
                                    // FACEBOOK to the small native view layout, and any other
                                    // provider to null.
                                    switch(nativeAdProvider){
                                        case ADMOB:
                                            return new Layout(
                                                    R.layout.ref__adapter__radio_channels__list_item__native_ad,
                                                    null
                                            );
                                        case FACEBOOK:
                                            return NativeAdView.SMALL_LAYOUT;
                                    }
                                    return null;
                        }));
                    }else{
                        args.putSerializable(
                                "bba001a9-1af41659-e869b2b1-df4ea86b.AdsFragment.d_size",
                                DSize.MEDIUM_RECTANGLE
                        );
                    }
                }
                this.getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment__ads, adsFragment)
                        .commit();
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Re-read on each resume, so a change to the unlock setting made while the fragment was
        // paused shows the next time it resumes.
        if(AppSettings.areAllFeaturesUnlocked(this.getContext())){
            this.cmdUnlock.setVisibility(View.GONE);
        }else{
            this.cmdUnlock.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
