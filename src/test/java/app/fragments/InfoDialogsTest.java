/*
 * Shows each dialog fragment in a freshly set up host activity and checks what its buttons do.
 * Tests check the effects through Robolectric's shadows: the activity the application was asked to
 * start, whether the dialog still shows, a view's typeface and the latest toast text.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.R;
import app.utils.Assets;

import d.fad7.ActivityWithFragments;
import d.fad7.Fad7;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rating prompt and the pro-version dialog, shown as the app's menu shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoDialogsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and fragment
     * manager.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(ActivityWithFragments.class).setup().get();

    /**
     * The show is only queued on the fragment manager; idling the main looper commits it so the
     * dialog exists before the latest dialog is read.
     */
    private android.app.Dialog show(Fad7 dialog) {
        dialog.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void ratingYesOpensTheStorePage() {
        final android.app.Dialog dialog = show(new RatingFragment());

        dialog.findViewById(R.id.cmd__yes).performClick();
        // The click's follow-up work is posted to the main looper, so it runs here before the
        // started activity and the dialog state are checked.
        shadowOf(Looper.getMainLooper()).idle();

        final Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=YOUR_APP_ID", opened.getDataString());
        // Yes also dismisses the prompt, so leaving the store page open does not leave the dialog
        // behind.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void subscriptionTitlesUseTheAssetFontAndBuyingReportsAnError() {
        final android.app.Dialog dialog = show(new SubscriptionFragment());
        final Typeface assetFont = Assets.getTypeface(app, app.getString(R.string.fragment__subscription__logo__title__asset_font));
        // The title must carry the typeface loaded from the asset named by the string resource,
        // not the default one.
        assertEquals(assetFont, ((TextView) dialog.findViewById(R.id.text__logo__title)).getTypeface());

        dialog.findViewById(R.id.cmd__buy).performClick();

        // No purchase is made here; the click is expected to end in the generic error toast.
        assertEquals(app.getString(R.string.msg__unknown_error_try_again), ShadowToast.getTextOfLatestToast());
    }
}
