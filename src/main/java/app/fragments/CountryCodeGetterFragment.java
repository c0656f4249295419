/*
 * Shows a non-cancellable loading view while a CountryCodeGetter background task runs, and closes
 * itself once that task delivers its result. onCreate sets the title and the cancellable flag.
 * onCreateView builds the layout, and onActivityCreated starts the task for this instance.
 * onDestroy cancels the task if the fragment goes away first.
 */
package app.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;
import app.services.RadioWebService;
import app.tasks.CountryCodeGetter;

public final
class CountryCodeGetterFragment extends BaseFragment {

    //------------------< STATIC FIELDS >------------------

    @SuppressWarnings("unused")
    private static final   String   CLASSNAME                    = CountryCodeGetterFragment.class.getName();

    //---------------------------------------------------------

    private   CountryCodeGetter countryCodeGetter;
    private   View              rootView;

    //---------------------------------------------------------






    //---------------------------------------------------------------//



    public
    CountryCodeGetterFragment() {
        super();
    }






    //---------------------------------------------------------------//



    // ### OVERRIDE METHODS ###



    @Override
    public void
    onCreate(
        final
        Bundle state) {
            super.onCreate(state);

            // Title and cancellable flag are set in onCreate, before any view or dialog is built
            // from them.
            setTitle(R.string.text__loading);
            setCancellable(false);
    }

    @Override
    public View
    onCreateView(
        final
        LayoutInflater layoutInflater,
        final
        ViewGroup container,
        final
        Bundle state) {

            // When shown as a dialog through an inflater that is not the alert-dialog one, no
            // content view is built and null is returned.
            if(getShowsDialog() && !isUsedForAlertDialog(layoutInflater)) {
                return null;
            }

            rootView  =
            layoutInflater.inflate(
                R.layout.fragment__country_code_getter,
                container,
                false);

            return rootView;
    }

    @Override
    public void
    onActivityCreated(
        final
        Bundle state) {
            super.onActivityCreated(state);

            // The null check keeps one task per fragment instance, so a repeated onActivityCreated
            // on the same instance does not start a second lookup.
            if(countryCodeGetter == null) {
                countryCodeGetter  =
                new CountryCodeGetter(getContext()) {
                    @Override
                    protected void
                    onPostExecute(
                        final
                        RadioWebService.Country country)
                    {
                        super.onPostExecute(country);
                        // The base result handling runs first, then the fragment dismisses itself;
                        // this is the only dismiss call in the class.
                        CountryCodeGetterFragment.this.dismiss();
                    }
                };

                // The thread pool executor lets the task run in parallel instead of queuing behind
                // other AsyncTasks on the default serial executor.
                countryCodeGetter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
    }

    @Override
    public void
    onDestroy() {

            // Cancelling stops onPostExecute from being delivered, so dismiss is not called on a
            // destroyed fragment.
            if(countryCodeGetter != null) {
                countryCodeGetter.cancel(true);
            }
            super.onDestroy();
    }





     //---------------------------------------------------------------//
    // ##########################################################################


}
