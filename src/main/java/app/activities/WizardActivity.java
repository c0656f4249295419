/*
 * Runs a two-page first-run wizard in a ViewPager: a welcome page, then a country list whose
 * choice is saved as the web-service country code. CountrySelectorFragment stores the picked
 * country as a Parcelable extra on the activity's own Intent, and that extra is the state the
 * fragment and activity share. updateUiForButtonOk reads it to enable OK, and the OK click reads
 * it to save the code. Page changes toggle the back, forward and OK buttons so that OK appears
 * only on the last page. Confirming saves the settings, starts a channel update for all regions
 * and replaces the wizard with MainActivity.
 */
package app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.R;
import app.fragments.CountrySelectorFragment.CountryAdapter;
import app.services.RadioChannelsUpdaterService;
import app.services.RadioWebService;
import app.tasks.CountryCodeGetter;
import app.utils.AppSettings;
import app.widgets.ViewPagerIndicator;

import d.fad7.ActivityWithFragments;
import d.fad7.Fad7;
import d.fad7.fragments.RecyclerViewFragment;
import d.fad7.utils.Views;
import d.res.Ru;
import d.wls.ToastsService;

import java.util.ArrayList;
import java.util.List;

public class WizardActivity extends ActivityWithFragments {
    private static final String ID = "890737d2-a55bfbf5-652a6c32-b1eea063.WizardActivity";
    /**
     * Key under which the chosen country sits on the activity Intent; the ID prefix keeps it apart
     * from other extras.
     */
    private static final String EXTRA_COUNTRY = ID + ".country";
    private ViewPager pager;
    private ViewPagerIndicator pagerIndicator;
    private ImageView buttonGoBack, buttonGoForward, buttonOk;
    private FragmentAdapter fragmentAdapter;
    /**
     * Runs on each page selection to match the three buttons to the position and refresh OK's
     * enabled state.
     */
    private final ViewPager.OnPageChangeListener pagerOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override public void onPageSelected(int position) {
            super.onPageSelected(position);
            // INVISIBLE keeps the back button's space on the first page, while forward and OK use
            // GONE and drop out of the layout.
            buttonGoBack.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
            final boolean hasNextPage = position < fragmentAdapter.getCount() - 1;
            buttonGoForward.setVisibility(hasNextPage ? View.VISIBLE : View.GONE);
            buttonOk.setVisibility(hasNextPage ? View.GONE : View.VISIBLE);
            {
                updateUiForButtonOk();
            }
        }
    };
    @Override protected void onCreate(Bundle savedInstanceState) {
        assignIntentBuilder()
            .setUseToolbarAsActionBar(false)
            .setLayoutId(R.layout.activity__wizard)
            ;
        super.onCreate(savedInstanceState);
        pager = Views.findById(this, R.id.pager);
        pagerIndicator = Views.findById(this, R.id.view_pager_indicator);
        buttonGoBack = Views.findById(this, R.id.button__go_back);
        buttonGoForward = Views.findById(this, R.id.button__go_forward);
        buttonOk = Views.findById(this, R.id.button__ok);
        pager.addOnPageChangeListener(pagerOnPageChangeListener);
        // Kept in a field because the page listener and the forward click both read its page
        // count.
        pager.setAdapter(fragmentAdapter = new FragmentAdapter(this, getSupportFragmentManager()));
        pagerIndicator.setViewPager(pager);
        for (View button : new View[] { buttonGoBack, buttonGoForward, buttonOk }) {
            button.setOnClickListener(buttonsOnClickListener);
        }
        // Sets the initial tints and OK state directly instead of waiting for a page change.
        updateUiForButtonGoBack();
        updateUiForButtonGoForward();
        updateUiForButtonOk();
    }
    private final View.OnClickListener buttonsOnClickListener = new View.OnClickListener() {
        @Override public void onClick(final View clickedView) {
            final int currentPosition = pager.getCurrentItem();
            // Back and forward are clamped to the pager range; with two pages, forward only moves
            // from 0 to 1 and back only from 1 to 0.
            switch (clickedView.getId()) { default: break;
            case R.id.button__go_back:
                if (currentPosition > 0) {
                    pager.setCurrentItem(currentPosition - 1);
                }
                break;
            case R.id.button__go_forward:
                if (currentPosition < fragmentAdapter.getCount() - 1) {
                    pager.setCurrentItem(currentPosition + 1);
                }
                break;
            case R.id.button__ok: {
                // hasExtra can be true while the stored value is null, as when the selector stored
                // no selection, so a null here still leads to the error toast.
                final RadioWebService.Country country = getIntent().getParcelableExtra(EXTRA_COUNTRY);
                if (country != null) {
                    {
                        // Saving the country code is what lets SplashActivity queue channel
                        // updates on later starts.
                        AppSettings.setWebServiceCountryCode(getContext(), country.code);
                        AppSettings.setWizardShowed(getContext(), true);
                    }
                    {
                        // Uses the builder's default options, unlike the first-start flags
                        // SplashActivity sets for the same updater.
                        RadioChannelsUpdaterService
                            .IntentBuilder
                            .newAllRegionsUpdater(getContext())
                            .start();
                    }
                    {
                        startActivity(new Intent(getContext(), MainActivity.class));
                        finish();
                    }
                }
                else {
                    ToastsService.startToShowShortToast(getContext(), R.string.msg__unknown_error_try_again);
                }
                break;
            }}
        }
    };
    /**
     * Page order follows the list: position 0 is the welcome page and 1 is the country selector,
     * and getCount drives the button logic above.
     */
    private final class FragmentAdapter extends FragmentStatePagerAdapter {
        private final List<FragmentInfo> fragmentInfos = new ArrayList<>();
        public FragmentAdapter(final Context context, final FragmentManager fragmentManager) {
            super(fragmentManager);
            {
                fragmentInfos.add(new FragmentInfo(WelcomeFragment.class));
            }
            fragmentInfos.add(new FragmentInfo(CountrySelectorFragment.class));
        }
        @Override public Fragment getItem(final int position) {
            // Builds a new fragment from the stored info on every call.
            return fragmentInfos.get(position).newFragment();
        }
        @Override public int getCount() {
            return fragmentInfos.size();
        }
    }
    private void updateUiForButtonGoBack() {
        // A fully transparent color resource means no tint, so the filter is cleared rather than
        // applying an invisible one.
        final @ColorInt int color = Ru.getColor(this, R.color.activity__full_features_enabler__button__go_back__filter);
        if (Color.alpha(color) > 0) {
            buttonGoBack.setColorFilter(color);
        }
        else {
            buttonGoBack.clearColorFilter();
        }
    }
    private void updateUiForButtonGoForward() {
        final @ColorInt int color = Ru.getColor(this, R.color.activity__full_features_enabler__button__go_forward__filter);
        if (Color.alpha(color) > 0) {
            buttonGoForward.setColorFilter(color);
        }
        else {
            buttonGoForward.clearColorFilter();
        }
    }
    private void updateUiForButtonOk() {
        // Enabled only while the country key is present on the Intent, then tinted with the
        // matching enabled or disabled color.
        buttonOk.setEnabled(getIntent().hasExtra(EXTRA_COUNTRY));
        final @ColorInt int color = Ru.getColor(this, buttonOk.isEnabled() ? R.color.activity__full_features_enabler__button__done__filter : R.color.activity__full_features_enabler__button__done__filter__disabled);
        if (Color.alpha(color) > 0) {
            buttonOk.setColorFilter(color);
        }
        else {
            buttonOk.clearColorFilter();
        }
    }

    public static final class WelcomeFragment extends Fad7 {
        /**
         * The same fixed count picks the plural form and fills the format argument of the welcome
         * text.
         */
        private static final int X_INTERNET_RADIO_STATIONS = 24000;
        public WelcomeFragment() {}
        @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment__wizard__welcome, container, false);
        }
        @Override public void onViewCreated(final View fragmentView, final Bundle savedInstanceState) {
            super.onViewCreated(fragmentView, savedInstanceState);
            {
                final TextView tvXInternetRadioStations = Views.findById(fragmentView, R.id.text__x_internet_radio_stations);
                tvXInternetRadioStations.setText(
                    getContext().getResources().getQuantityString(
                        R.plurals.ptext__x_internet_radio_stations,
                        X_INTERNET_RADIO_STATIONS,
                        X_INTERNET_RADIO_STATIONS
                    )
                );
            }
        }
    }
    public static final class CountrySelectorFragment extends RecyclerViewFragment {
        private CountryCodeGetter countryCodeGetter;
        private CountryAdapter countryAdapter;
        public CountrySelectorFragment() {}
        @Override public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The null check starts the country lookup only once per fragment instance, even if
            // onActivityCreated runs again.
            if (countryCodeGetter == null) {
                countryCodeGetter = new CountryCodeGetter(getContext()) {
                    // Runs after the lookup finishes; a null result leaves the list untouched, and
                    // the adapter is read from the field so the newest one gets the selection.
                    @Override protected void onPostExecute(final RadioWebService.Country country) {
                        if (country == null) {
                            return;
                        }
                        {
                            final CountryAdapter countryAdapter = CountrySelectorFragment.this.countryAdapter;
                            if (countryAdapter != null) {
                                countryAdapter.selectCountry(country, getRecyclerView());
                            }
                        }
                    }
                };
                // THREAD_POOL_EXECUTOR runs the lookup in parallel instead of queueing it behind
                // other AsyncTasks on the default serial executor.
                countryCodeGetter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // A new adapter is built on each call, and its override copies every selection that
            // reaches onCountrySelected into the activity Intent.
            setAdapter(
                countryAdapter = new CountryAdapter(this, null) {
                    @Override protected void onCountrySelected(RadioWebService.Country country) {
                        super.onCountrySelected(country);
                        getActivity().getIntent().putExtra(EXTRA_COUNTRY, country);
                    }
                }
            );
            // Stores the current selection right away, which may be null before anything is
            // chosen; updateUiForButtonOk only checks that the key exists.
            getActivity().getIntent().putExtra(EXTRA_COUNTRY, countryAdapter.getSelectedCountry());
        }
        @Override protected int getLayoutResourceId() {
            return R.layout.fragment__wizard__country_selector;
        }
    }
}
