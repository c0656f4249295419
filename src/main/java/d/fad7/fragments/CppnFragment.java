/*
 * Acts as a pager control: a view model runs a COUNT(*) query on the configured URI, and the
 * fragment turns the row count into a page count. The page count, current page and old page are
 * all kept in the fragment's arguments bundle, which is the fragment's only page state. Previous
 * and next buttons move one page on a click and jump to the first or last page on a long click.
 * Every change stores both pages, sends MSG_PAGE_CHANGED with the new and old page, and refreshes
 * the label and button states. A current page of -1 means there are no pages.
 */
package d.fad7.fragments;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import renbezo.arch.AcuVm;
import d.fad7.Fad7;
import d.fad7.R;
import d.fad7.utils.Views;
import d.res.Ru;

import java.util.MissingResourceException;

public
class CppnFragment extends Fad7 {

private static final String CLASSNAME = CppnFragment.class.getName();

/**
 * These keys name entries in the arguments bundle; EXTRA_PAGE, EXTRA_OLD_PAGE and EXTRA_PAGE_COUNT
 * are also written at runtime.
 */
public static final String EXTRA_COUNT_URI = CLASSNAME + ".COUNT_URI";
public static final String EXTRA_QUERY_SELECTION = CLASSNAME + ".QUERY_SELECTION";
public static final String EXTRA_PAGE_SIZE = CLASSNAME + ".PAGE_SIZE";
public static final String EXTRA_PAGE_COUNT = CLASSNAME + ".PAGE_COUNT";
public static final String EXTRA_PAGE = CLASSNAME + ".PAGE";
public static final String EXTRA_OLD_PAGE = CLASSNAME + ".OLD_PAGE";

public static final int MSG_PAGE_CHANGED = 0;

public static final int MSG_FIRST_USER = 99;

/**
 * Used as the projection, so the query returns one row whose first column is the row count read in
 * changeCursorCount.
 */
public static final String SQLITE_CMD_COUNT_ALL_ROWS = "COUNT(*)";

private TextView textInfo;
private ImageView imagePreviousPage;
private ImageView imageNextPage;

private CounterModel counterModel;


public
CppnFragment() {
}//CppnFragment

/**
 * The setters write into the arguments that onCreate reads, so they must be called before the
 * fragment is created.
 */
public <T extends CppnFragment> T setCountUri(final Uri uri) {
    getArguments().putParcelable(EXTRA_COUNT_URI, uri);
    return (T)this;
}//setCountUri

public <T extends CppnFragment> T setQuerySelection(final String selection) {
    getArguments().putString(EXTRA_QUERY_SELECTION, selection);
    return (T)this;
}//setQuerySelection

public <T extends CppnFragment> T setPageSize(final int pageSize) {
    getArguments().putInt(EXTRA_PAGE_SIZE, pageSize);
    return (T)this;
}//setPageSize

@Override
public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // A zero id means the theme lacks this attribute, and the fragment refuses to start without
    // it.
    final int idThemeOverlay = Ru.resolveResourceId(getContext(), R.attr.fad7_f5f48ccd__fragment__cppn__resources);
    if (idThemeOverlay != 0) {
        getContext().getTheme().applyStyle(idThemeOverlay, true);
    } else {
        throw new MissingResourceException("Missing 'fad7_f5f48ccd__fragment__cppn__resources' in your theme", "R.attr", "fad7_f5f48ccd__fragment__cppn__resources");
    }//if/else

    // The model is scoped to this fragment, so it survives configuration changes.
    counterModel = ViewModelProviders.of(this).get(CounterModel.class);

    // Each cursor delivered while the fragment's lifecycle allows it recomputes the page count
    // through changeCursorCount.
    counterModel.cursor.setParams(
        getArguments().getParcelable(EXTRA_COUNT_URI),
        new String[]{SQLITE_CMD_COUNT_ALL_ROWS},//call an sqlite command instead of regular count operation
        getArguments().getString(EXTRA_QUERY_SELECTION),//applying the conditions to the cursor query
        null,
        null).observe(this, viewData -> changeCursorCount(viewData));

}//onCreate

@Override
public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

    final View view = inflater.inflate(R.layout.fad7_f5f48ccd__fragment__cppn, container, false);

    imagePreviousPage = Views.findById(view, R.id.fad7_f5f48ccd__image__previous_page);
    imageNextPage = Views.findById(view, R.id.fad7_f5f48ccd__image__next_page);
    textInfo = Views.findById(view, R.id.fad7_f5f48ccd__text__info);

    return view;
}//onCreateView

@Override
public void onViewCreated(final View view, final Bundle savedInstanceState) {

    super.onViewCreated(view, savedInstanceState);

    view.setOnClickListener(commandViewsOnClickListener);

    for (View iv : new View[]{imagePreviousPage, imageNextPage}) {
        // The buttons stay disabled until changeCursorCount has a page count, because before that
        // no page exists to move to.
        iv.setEnabled(false);//will be enabled later when/if the number of the pages is calculated
        iv.setOnClickListener(commandViewsOnClickListener);
        iv.setOnLongClickListener(commandViewsOnLongClickListener);
    }//for

}//onViewCreated

private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
        final int vid = v.getId();
        if (vid == R.id.fad7_f5f48ccd__image__previous_page) {
            // A default of -1 together with the check below means nothing happens on page 0 or
            // when there is no page yet.
            final int oldPage = getArguments().getInt(EXTRA_PAGE, -1);

            if (oldPage > 0) {
                final int newPage = oldPage - 1;
                updatePages(newPage, oldPage);
                updateControls();
            }//if
        } else if (vid == R.id.fad7_f5f48ccd__image__next_page) {
            final int pc = getArguments().getInt(EXTRA_PAGE_COUNT, 0);
            final int oldPage = getArguments().getInt(EXTRA_PAGE, -1);

            // With pc = 3 and page 2, the check 2 < 2 is false, so the last page cannot advance.
            if (pc > 0 && oldPage < pc - 1) {
                final int newPage = oldPage + 1;
                updatePages(newPage, oldPage);
                updateControls();
            }//if
        }//if
    }//onClick
};
private final View.OnLongClickListener commandViewsOnLongClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(final View v) {
        final int vid = v.getId();
        if (vid == R.id.fad7_f5f48ccd__image__previous_page) {
            final int oldPage = getArguments().getInt(EXTRA_PAGE, -1);

            // A long click jumps straight to page 0, or to page pc - 1 in the next-page branch,
            // for example from page 1 to page 4 when pc = 5.
            if (oldPage > 0) {
                final int newPage = 0;
                updatePages(newPage, oldPage);
                updateControls();
            }//if
            // Returning true consumes the long press, so no click follows it.
            return true;
        } else if (vid == R.id.fad7_f5f48ccd__image__next_page) {
            final int pc = getArguments().getInt(EXTRA_PAGE_COUNT, 0);
            final int oldPage = getArguments().getInt(EXTRA_PAGE, -1);

            if (pc != 0 && oldPage < pc - 1) {
                final int newPage = pc - 1;
                updatePages(newPage, oldPage);
                updateControls();
            }//if
            return true;
        }//if
        return false;
    }//onLongClick
};

/**
 * The page count is ceil(total / max(1, page size)), where the page size falls back to an integer
 * resource; for example, 45 rows at 20 per page gives ceil(2.25) = 3.
 */
private synchronized
void changeCursorCount(final Cursor data) {

    int pages = 0;
    int totalCount = 0;

    // A null cursor or one with no rows counts as 0 rows, which gives 0 pages.
    if (data != null && data.moveToFirst()) {
        totalCount = data.getInt(0);
    }//if

    //NOTE: Math.max(1, X) - avoid 0 page size;
    pages = (int)Math.ceil((float)totalCount / Math.max(1, getArguments().getInt(EXTRA_PAGE_SIZE, getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size))));

    getArguments().putInt(EXTRA_PAGE_COUNT, pages);

    final int oldPage = getArguments().getInt(EXTRA_PAGE, -1);
    int newPage = 0;

    // With 0 pages the page becomes -1, and on a first load (old page -1) it becomes 0; a page
    // past the end is clamped, so with 3 pages an old page of 5 becomes 2.
    if (pages == 0) {
        newPage = -1;
    } else if (oldPage != -1) {
        if (oldPage >= pages) {
            newPage = pages - 1;//last page
        } else {
            newPage = oldPage;
        }//if/else
    }//if/else

    // A page-change message is sent only when the page actually changes; the controls are
    // refreshed either way.
    if (newPage != oldPage) {
        updatePages(newPage, oldPage);
    }//if

    updateControls();

}//changeCursorCount

private
void updatePages(final int newPage, final int oldPage) {

    getArguments().putInt(EXTRA_OLD_PAGE, oldPage);
    getArguments().putInt(EXTRA_PAGE, newPage);

    sendMsg(MSG_PAGE_CHANGED, newPage, oldPage);

}//updatePages

private
void updateControls() {

    final int newPage = getArguments().getInt(EXTRA_PAGE, -1);
    final int pc = getArguments().getInt(EXTRA_PAGE_COUNT, 0);

    final View dv = getView();

    // The label shows a 1-based page: page 0 of 3 is shown as 1 and 3.
    if (pc > 0) {
        if (dv != null) {
            dv.setVisibility(View.VISIBLE);
        }//if
        // These null checks let the method run safely before onCreateView has assigned the views.
        if (textInfo != null) {
            textInfo.setText(getString(R.string.fad7_f5f48ccd__ptext__x_of_y, newPage + 1, pc));
        }//if
        if (imagePreviousPage != null) {
            imagePreviousPage.setEnabled(newPage > 0);
        }//if
        if (imageNextPage != null) {
            imageNextPage.setEnabled(newPage < pc - 1);
        }//if
    } else {
        if (dv != null) {
            // INVISIBLE rather than GONE keeps the control's space in the layout when there are no
            // pages.
            dv.setVisibility(View.INVISIBLE);
        }//if
    }//if/else

}//updateControls


/**
 * This distinct subclass gives ViewModelProviders its own key for the fragment's count model.
 */
protected static final
class CounterModel extends AcuVm {

public
CounterModel(final Application application) {
    super(application);
}//CounterModel

}//CounterModel

}//CppnFragment
