/*
 * Lets the user choose the web-service country from a sorted list of rows with radio buttons, and
 * applies the choice when Done is pressed. CountryAdapter copies RadioWebService.COUNTRIES, fills
 * each name from its string resource, sorts by locale collation with null names first, and
 * preselects the country found for the code stored in AppSettings. Tapping a row or its radio
 * button goes through selectCountry, which stores the choice, redraws the list and refreshes the
 * options menu so Done can become enabled. On Done, a changed code pauses playback, is saved, and
 * starts an all-regions channel update; the activity then finishes with RESULT_OK.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.services.RadioWebService;
import app.utils.AppSettings;

import d.fad7.fragments.WideRecyclerViewFragment;
import d.fad7.utils.Views;
import d.res.Ru;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final
class CountrySelectorFragment
extends WideRecyclerViewFragment {
//------------> STATIC FIELDS <-------------

    @SuppressWarnings("unused")
    private static final String CLASSNAME                   =
    CountrySelectorFragment.class.getName();

//--------------------------------------------------


    private CountryAdapter countryAdapter;

















//-------------------------------------------------//


	public
	CountrySelectorFragment() {
		super();
	}

//-------------------------------------------------//


    @Override
    public void
    onCreate(
        final
        Bundle state) {

            // Declares the options menu so onCreateOptionsMenu is called for this fragment.
            setHasOptionsMenu(true);
            super.onCreate(state);
    }

     @Override
     public void
     onCreateOptionsMenu(
         final
         Menu menu,
         final
         MenuInflater menuInflater) {
             super.onCreateOptionsMenu(menu,menuInflater);
             // No items are added while the fragment is not visible to the user, so only a visible
             // fragment contributes the Done action.
             if(!getUserVisibleHint()) return;

             menuInflater.inflate(R.menu.fragment__country_selector, menu);
             final MenuItem item = menu.findItem(R.id.action__done);
             // Done is enabled only when the adapter exists and holds a selection; selectCountry
             // invalidates the menu, so this check runs again after each new choice.
             item.setEnabled(countryAdapter != null && countryAdapter.getSelectedCountry() != null);
     }

     @Override
     public boolean
     onOptionsItemSelected(
         final
         MenuItem item) {
             switch(item.getItemId()) {
                 case R.id.action__done:
                     final Context context = getContext();
                     try {
                         final String    countryCode            =
                             AppSettings.getWebServiceCountryCode(context);
                         final RadioWebService.Country countrySelectedInUi =
                             countryAdapter.getSelectedCountry();

                         // With no selection, or one whose code matches the stored code ignoring
                         // case, nothing is applied; the finally block still closes the activity.
                         if(countrySelectedInUi == null || countrySelectedInUi.code.equalsIgnoreCase(countryCode)) {
                             return true;
                         }

                         // Playback is paused before the stored code changes, and the all-regions
                         // update is started only after the new code has been saved.
                         RadioChannelPlayerService.IntentBuilder.
                             newPauser(context).
                                 start();
                         AppSettings.setWebServiceCountryCode(context,countrySelectedInUi.code);

                         RadioChannelsUpdaterService.IntentBuilder.
                         newAllRegionsUpdater(context).
                            start();

                         return true;

                     } finally {
                         // The finally block runs after either return above and also when a step
                         // throws, so handling Done always ends the activity with RESULT_OK.
                         finishActivity(Activity.RESULT_OK);
                     }
                 default:
                     return false;
             }
     }

	@Override
	public void
	onActivityCreated(
		final
		Bundle state) {
            super.onActivityCreated(state);

            // The adapter is built here because its constructor needs the context for colors,
            // names and settings. The color 0 is non-null, so it is used as given; its alpha is 0,
            // so rows keep their layout's text color and button tint.
            setAdapter(countryAdapter = new CountryAdapter(this, 0));
	}

//-------------------------------------------------//

// ##########################################################################













public
    // ##########################################################################
    static
	class CountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Holds the flag, name and radio button views of one row; the view ids must exist in the row
     * layout.
     */
    public
    final
    class CountryViewHolder extends RecyclerView.ViewHolder {

        public   final   ImageView                imageFlag;
        public   final   TextView                 textName;
        public   final   CompoundButton           radioButtonChecked;

        public
        CountryViewHolder(
            final
            View itemView) {
                super(itemView);
                imageFlag           =
                Views.findById(itemView,R.id.image__flag);
                textName =
                Views.findById(itemView,R.id.text__name);
                radioButtonChecked  =
                Views.findById(itemView,R.id.radio_button__checked);
        }
    }

    //-------------------------------------------------------


	private final List<RadioWebService.Country> countries                 =
	new ArrayList<>(RadioWebService.COUNTRIES);
	/**
	 * Used for the context and activity: in the constructor and when a selection refreshes the
	 * options menu.
	 */
	private final Fragment fragment;
    private final int foregroundColor;
    /**
     * The country whose row shows as checked, compared with equals; it stays null until a country
     * is found or chosen.
     */
    private RadioWebService.Country selectedCountry;

//------------------------------------------------------------------------------








// ##########################################################################


	public
	CountryAdapter(final Fragment fragment, Integer color) {
		super();
	    this.fragment = fragment;
	    // A null color falls back to the adapter__countries__foreground resource; any non-null
	    // value, 0 included, is used as is.
	    foregroundColor =
            (color != null)?
                color :
            Ru.getColor(fragment.getContext(),R.color.adapter__countries__foreground);
		// The copied list holds the same country objects as COUNTRIES, so the resolved names are
		// written onto those shared objects.
		for(final RadioWebService.Country country: countries) {
			//noinspection ConstantConditions
			country.name  =
			fragment.
                getContext().
                getString(country.resName);
		}

		// The Collator follows the default locale's ordering rules rather than raw character
		// codes.
		final Collator collator = Collator.getInstance();
		Collections.sort(
			countries,
			new Comparator<RadioWebService.Country>() {
			    public int
                compare(
                    final
                    RadioWebService.Country country1,
                    final
                    RadioWebService.Country country2) {
                        // Null names sort before all others, and two nulls are equal; for example,
                        // null against "France" gives -1, and "France" against null gives 1.
                        if(country1.name == null) {
                            return (country2.name == null)? 0 : -1;
                        } else if(country2.name == null) {
                            return 1;
                        }
                        return collator.compare(country1.name, country2.name);
			    }
			}
		);

		// The row whose country equals this lookup result starts checked, and Done is enabled only
		// while this is non-null.
		selectedCountry = RadioWebService.findCountry(
		    AppSettings.getWebServiceCountryCode(fragment.getContext()));
	}

//------------------------------------------------------------------------------

	@Override
	public int getItemCount() {
		return countries.size();
	}




    @Override
    public RecyclerView.ViewHolder
    onCreateViewHolder(
        final
        ViewGroup parent,
        final
        int viewType) {
        return
        new CountryViewHolder(
            LayoutInflater.
                from(parent.getContext()).
                    inflate(R.layout.fragment__country_selector__list_item__country,parent,false)
        );
    }

    private
    void bindCountryViewHolder(
        final
        CountryViewHolder holder,
        final
        int position) {

            final RadioWebService.Country   country;
            // Overrides apply only when the color's alpha is above zero; for example 0x80FF0000
            // has alpha 0x80 and is applied, while 0 has alpha 0 and is skipped.
            final boolean isForegroundVisible = (Color.alpha(foregroundColor) > 0);

            country = countries.get(position);
            holder.imageFlag.setImageResource(country.resFlag);
            if(isForegroundVisible) {
                holder.textName.setTextColor(foregroundColor);
            }
            holder.textName.setText(country.name);

            // The same color is used for the unchecked and checked states, so the button keeps one
            // tint; the tint call needs an AppCompatRadioButton.
            if(
                isForegroundVisible &&
                holder.radioButtonChecked instanceof AppCompatRadioButton) {

                    ((AppCompatRadioButton)holder.radioButtonChecked).
                        setSupportButtonTintList(
                            new ColorStateList(
                                new int[][]{
                                    new int[]{-android.R.attr.state_checked},
                                    new int[]{android.R.attr.state_checked},
                                },
                                new int[] {
                                    foregroundColor,
                                    foregroundColor,
                                }
                            )
                        );
            }

            // The listener is cleared before setChecked. Otherwise a recycled holder's old
            // listener would fire on this programmatic change and click the row, reselecting the
            // country that row showed before.
            holder.radioButtonChecked.setOnCheckedChangeListener(null);
            holder.radioButtonChecked.setChecked(country.equals(selectedCountry));
            holder.radioButtonChecked.
                setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void
                        onCheckedChanged(
                            final
                            CompoundButton buttonView,
                            final
                            boolean isChecked) {
                                // Every toggle of the radio button is routed to the row's click
                                // listener, so both touch targets share one selection path.
                                holder.itemView.performClick();
                        }
                    }
                );

            holder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void
                    onClick(
                        final
                        View view) {
                            // Tapping the country that is already selected changes nothing.
                            if(country.equals(selectedCountry)) {
                                return;
                            }
                            // No RecyclerView is passed, so a tap selects the country without
                            // scrolling the list.
                            selectCountry(country,null);
                    }
                }
            );
    }

    @Override
	public void
    onBindViewHolder(
        final
        RecyclerView.ViewHolder holder,
        final
        int position) {
            // Holders of any other type are left unbound.
            if(holder instanceof CountryViewHolder) {
                bindCountryViewHolder((CountryViewHolder)holder,position);
            }
	}

//------------------------------------------------------------------------------

	public RadioWebService.Country getSelectedCountry() { return selectedCountry;        }

//------------------------------------------------------------------------------

	public synchronized void
	selectCountry(
	    final
        RadioWebService.Country selectedCountry,
        final
        RecyclerView            recyclerView) {

	        // A null choice, or the same country again, returns before any redraw or menu refresh.
	        if(selectedCountry == null || selectedCountry.equals(this.selectedCountry)) {
	            return;
	        }

		    this.selectedCountry = selectedCountry;
            // The whole list is redrawn because two rows change state: the old selection and the
            // new one.
            notifyDataSetChanged();
            // Invalidating the menu makes onCreateOptionsMenu run again, so Done can be enabled
            // now that a country is set.
            fragment.getActivity().supportInvalidateOptionsMenu();
            // The subclass hook runs after the selection and the menu are updated, and before any
            // scroll.
            onCountrySelected(selectedCountry);

            if(recyclerView != null) {
                // The list is scrolled only when a RecyclerView is given and the country is found
                // by equals; indexOf returns -1 otherwise.
                final int index = countries.indexOf(selectedCountry);
                if(index >= 0) {
                    recyclerView.scrollToPosition(index);
                }
            }
	}

    /**
     * Does nothing here; a subclass can override it to react to each new selection.
     */
    protected void onCountrySelected(RadioWebService.Country country) {}

//------------------------------------------------------------------------------

}
// ##########################################################################
}
