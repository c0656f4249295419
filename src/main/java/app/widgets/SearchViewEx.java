/*
 * SearchView whose query field is reached as a SearchViewSearchAutoCompleteEx. The field is looked
 * up by search_src_text and cached only when it has that type. Otherwise null is returned and the
 * lookup is repeated on the next call.
 */
package app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import app.R;

import d.fad7.utils.Views;

public class SearchViewEx extends SearchView {

    private SearchViewSearchAutoCompleteEx searchViewSearchAutoCompleteEx;

    public SearchViewEx(Context context) {
        super(context);
    }

    public SearchViewEx(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SearchViewEx(Context context, AttributeSet attributeSet, int defStyleAttribute) {
        super(context, attributeSet, defStyleAttribute);
    }

    public SearchViewSearchAutoCompleteEx getSearchViewSearchAutoCompleteEx() {
        if (searchViewSearchAutoCompleteEx == null) {
            View view = Views.findById(this, R.id.search_src_text);
            // The layout must supply the subclass for this to succeed.
            if (view instanceof SearchViewSearchAutoCompleteEx) {
                searchViewSearchAutoCompleteEx = (SearchViewSearchAutoCompleteEx) view;
            }
        }
        return searchViewSearchAutoCompleteEx;
    }
}
