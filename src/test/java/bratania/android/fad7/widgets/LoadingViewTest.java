/*
 * Checks that a LoadingView hides the view named by its partner attribute while it shows, and
 * brings that view back on hide.
 */
package bratania.android.fad7.widgets;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingViewTest {
    @Test
    public void showsInsteadOfItsPartnerAndBack() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        View partner = new View(context);
        // The partner gets the id that the attribute below refers to and sits in the same parent
        // as the loading view.
        partner.setId(android.R.id.content);
        parent.addView(partner);
        LoadingView loading = new LoadingView(context, Robolectric.buildAttributeSet()
            .addAttribute(d.fad7.R.attr.fad7_f5f48ccd__partnerView, "@android:id/content").build());
        parent.addView(loading);

        // Shows a bar with maximum 10 at progress 4, plus a label.
        loading.showProgressBarAndTextView(10, 4, "Loading");
        assertEquals(View.GONE, partner.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(4, loading.getProgressBar().getProgress());
        assertEquals("Loading", loading.getTextView().getText().toString());

        loading.hide();
        assertEquals(View.VISIBLE, partner.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());

        // The bar alone hides the label but still hides the partner.
        loading.showProgressBar();
        assertEquals(View.GONE, loading.getTextView().getVisibility());
        assertEquals(View.GONE, partner.getVisibility());
    }
}
