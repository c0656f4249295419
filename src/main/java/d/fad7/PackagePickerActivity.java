package d.fad7;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import d.fad7.fragments.RecyclerViewFragment;
import d.fad7.utils.Views;
import d.res.intents.ActivityBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final
class PackagePickerActivity extends ActivityWithFragments {

private static final String CLASSNAME = PackagePickerActivity.class.getName();

//////////////////////////////////////////////////
public static final
class IntentBuilder extends ActivityWithFragments.IntentBuilder {

public static
IntentBuilder newPicker(final Context context, final CharSequence titleText) {
    return (IntentBuilder) new IntentBuilder(context).setTitle(titleText);
}//newPicker

public static
IntentBuilder newPicker(final Context context) {
    return newPicker(context, null);
}//newPicker

////////////////////
private
IntentBuilder(final Context context) {
    super(context, PackagePickerActivity.class);
}//IntentBuilder

//region >> B0 <<
//endregion B0
}//IntentBuilder

@Override
protected void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // On recreation the fragment manager restores the existing dialog, so a second one is not
    // shown.
    if (savedInstanceState != null) {
        return;
    }//if

    // reconstruct parameters packed into intent by builder:
    PackagePickerFragment dialog = (PackagePickerFragment) new PackagePickerFragment().setUseToolbarForTitle();

    if (getIntent().hasExtra(ActivityBuilder.EXTRA_TITLE)) {
        // The title extra may hold either a string resource id or text, so its type decides which
        // setter applies; any other type is ignored.
        final Object title = getIntent().getExtras().get(ActivityBuilder.EXTRA_TITLE);
        if (title instanceof Integer) {
            dialog.setTitle((Integer) title);
        } else if (title instanceof CharSequence) {
            dialog.setTitle((CharSequence) title);
        }//if
    }//if

    dialog.show(getSupportFragmentManager());

}//onCreate

//////////////////////////////////////////////////
public static final
class PackagePickerFragment extends RecyclerViewFragment {

private static final String CLASSNAME = PackagePickerFragment.class.getName();

private PackageListCollector packageListCollector;

private PackageAdapter packageAdapter;


@Override
protected int getLayoutResourceId() {
    return R.layout.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height;
}//getLayoutResourceId

@Override
public void onCreate(final Bundle savedInstanceState) {

    // A default title is set only when the arguments carry no title key, and before super.onCreate
    // runs.
    if (!getArguments().containsKey("959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.TITLE")) {
        setTitle(R.string.fad7_f5f48ccd__text__pick_an_app);
    }//if

    super.onCreate(savedInstanceState);

}//onCreate

@Override
public void onViewCreated(final View view, final Bundle savedInstanceState) {

    super.onViewCreated(view, savedInstanceState);

    packageAdapter = new PackageAdapter();

    // Attach the adapter to the reyclerview to populate items
    setAdapter(packageAdapter);

}//onViewCreated

@Override
public void onActivityCreated(final Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);

    // The collector starts after the activity exists and is cancelled in onDestroy so it does not
    // outlive the fragment.
    packageListCollector = new PackageListCollector();
    packageListCollector.execute();

}//onActivityCreated

@Override
public void onDestroy() {

    if (packageListCollector != null) {
        packageListCollector.cancel(true);
    }//if

    super.onDestroy();

}//onDestroy


private
class PackageListCollector extends AsyncTask<Void, Void, List<Pair<CharSequence, String>>> {

private final PackageManager packageManager = getContext().getPackageManager();

@Override
protected List<Pair<CharSequence, String>> doInBackground(final Void... params) {

    // The apps that the package manager reports, as (label, package name), by label.
    final List<Pair<CharSequence, String>> apps = new ArrayList<>();
    for (final ApplicationInfo info : packageManager.getInstalledApplications(0)) {
        apps.add(Pair.create(info.loadLabel(packageManager), info.packageName));
    }//for
    Collections.sort(apps, (a, b) -> a.first.toString().compareToIgnoreCase(b.first.toString()));
    return apps;
}//doInBackground

@Override
protected void onPostExecute(final List<Pair<CharSequence, String>> apps) {
    packageAdapter.setApps(apps);
}//onPostExecute

}//PackageListCollector


//region >>PackageAdapter<<-------------------------
public final
class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.ViewHolder> {

private final List<Pair<CharSequence, String>> apps = new ArrayList<>();

public
PackageAdapter() {

    setHasStableIds(true);

}//PackageAdapter

void setApps(final List<Pair<CharSequence, String>> apps) {
    this.apps.clear();
    this.apps.addAll(apps);
    notifyDataSetChanged();
}//setApps

@Override
public PackageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

    View itemView = inflater.inflate(R.layout.fad7_f5f48ccd__fragment__package_picker__list_item, parent, false);

    // Return a new holder instance
    return new PackageAdapter.ViewHolder(itemView);
}//onCreateViewHolder

@Override
public void onBindViewHolder(PackageAdapter.ViewHolder viewHolder, int position) {
    final Pair<CharSequence, String> app = apps.get(position);
    viewHolder.textName.setText(app.first);
    // The pick goes back as a "package:" uri, and the picker closes.
    viewHolder.itemView.setOnClickListener(v -> finishActivity(Activity.RESULT_OK,
        new Intent().setData(Uri.fromParts("package", app.second, null))));
}//onBindViewHolder

@Override
public int getItemCount() {
    return apps.size();
}//getItemCount

@Override
public long getItemId(final int position) {
    // The list does not change once loaded, so a position names one app.
    return position;
}//getItemId

// Provide a direct reference to each of the views within a data item
// Used to cache the views within the item layout for fast access
public
class ViewHolder extends RecyclerView.ViewHolder {

public final TextView textName;

public
ViewHolder(final View itemView) {

    // Stores the itemView in a public final member variable that can be used
    // to access the context from any ViewHolder instance.
    super(itemView);

    // Looks up the name text view once per inflated item.
    textName = Views.findById(itemView, R.id.fad7_f5f48ccd__text__name);

}//ViewHolder

}//ViewHolder


}//PackageAdapter
//endregion PackageAdapter

}//PackagePickerFragment

}//PackagePickerActivity
