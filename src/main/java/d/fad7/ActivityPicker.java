/*
 * Shows the system activity chooser on behalf of its caller, then hands the chooser's answer back
 * and closes. On the first resume it waits 500 ms and then launches ACTION_PICK_ACTIVITY, copying
 * the title and target intent from its own intent extras. It also sets a flag in its own intent so
 * that later resumes, such as the one after the chooser returns, do not launch again.
 * onActivityResult passes the chooser's result code and data through to the caller unchanged.
 * IntentBuilder puts those extras in place before the activity starts.
 */
package d.fad7;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

public final
class ActivityPicker extends ActivityWithFragments {

private static final String CLASSNAME = ActivityPicker.class.getName();

/**
 * Request code that onActivityResult uses to recognise the chooser's reply.
 */
private static final int REQ_FORWARD_CALL = 99;

/**
 * The key is prefixed with the class name so it cannot clash with the Intent extras that are
 * copied alongside it.
 */
private static final String EXTRA_FORWARDED_CALL = CLASSNAME + ".FORWARDED_CALL";

@Override
protected void onCreate(final Bundle savedInstanceState) {

    assignIntentBuilder().setLayoutId(R.layout.fad7_f5f48ccd__activity__picker);

    super.onCreate(savedInstanceState);

}//onCreate

@Override
protected void onResume() {

    super.onResume();

    // The flag is already set once the chooser has been launched, so returning from it must not
    // open a second chooser.
    if (getIntent().getBooleanExtra(EXTRA_FORWARDED_CALL, false)) {
        return;
    }//if

    new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {

            // The activity may have started finishing during the 500 ms delay, and then no chooser
            // should be opened.
            if (isFinishing()) {
                return;
            }//if

            // The flag is set before launching, so the resume that follows the chooser's return
            // already sees it.
            getIntent().putExtra(EXTRA_FORWARDED_CALL, true);

            final Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
            // Only extras that are present are copied, and null values are passed along too,
            // because hasExtra is true for a key stored with null.
            if (getIntent().hasExtra(Intent.EXTRA_TITLE)) {
                pickIntent.putExtra(Intent.EXTRA_TITLE, getIntent().getCharSequenceExtra(Intent.EXTRA_TITLE));
            }//if
            if (getIntent().hasExtra(Intent.EXTRA_INTENT)) {
                pickIntent.putExtra(Intent.EXTRA_INTENT, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_INTENT));
            }//if
            startActivityForResult(pickIntent, REQ_FORWARD_CALL);

        }//run

    }, 500);

}//onResume

@Override
protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

    super.onActivityResult(requestCode, resultCode, data);

    // Other request codes go only to super; just the forwarded call relays its result and ends
    // this activity.
    if (requestCode == REQ_FORWARD_CALL) {
        setResult(resultCode, data);
        finish();
    }//if

}//onActivityResult

//////////////////////////////////////////////////
public static final
class IntentBuilder extends ActivityWithFragments.IntentBuilder {

public static
IntentBuilder newPicker(final Context context, final CharSequence title, final Intent intent) {
    // The shorter overloads pass null here, and putExtra still stores those keys, so onResume
    // forwards null entries.
    return new IntentBuilder(context).setPickerTitle(title).setPickerIntent(intent);
}//newPicker

public static
IntentBuilder newPicker(final Context context, final CharSequence title) {
    return newPicker(context, title, null);
}//newPicker

public static
IntentBuilder newPicker(final Context context) {
    return newPicker(context, null);
}//newPicker

////////////////////
private
IntentBuilder(final Context context) {
    super(context, ActivityPicker.class);
}//IntentBuilder

//region >> B0 <<

public <T extends IntentBuilder> T setPickerIntent(final Intent data) {
    // The unchecked cast lets builder subclasses keep chaining; the caller's T must match the real
    // builder type, otherwise the call site throws ClassCastException.
    getIntent().putExtra(Intent.EXTRA_INTENT, data);
    return (T)this;
}//setPickerIntent

public <T extends IntentBuilder> T setPickerTitle(final CharSequence title) {
    getIntent().putExtra(Intent.EXTRA_TITLE, title);
    return (T) this;
}//setPickerTitle

//endregion B0
}//IntentBuilder

}//ActivityPicker
