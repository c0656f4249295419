package app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

/**
 * Moves the child upward while a Snackbar is shown and pads its top by the same amount, so its
 * content stays in place.
 */
public final class PeoplePushupBehaviour extends CoordinatorLayout.Behavior<View> {

    public PeoplePushupBehaviour() {
    }

    /**
     * Used when inflating from XML. Parameters will be supplied by android
     * when instantiating this class.
     */
    public PeoplePushupBehaviour(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // We return true if the dependency is a Snackbar.SnackbarLayout
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // We translate the view up above the snackbar and pad its top by the same amount
        final float translationY = Math.min(0f,
                ViewCompat.getTranslationY(dependency) - dependency.getHeight());
        // Running animations are cancelled first, or they would overwrite this translation.
        ViewCompat.animate(child).cancel();
        ViewCompat.setTranslationY(child, translationY);
        // The padding cancels the shift, e.g. translation -48 gives top padding 48.
        child.setPadding(child.getPaddingLeft(), -Math.round(translationY), child.getPaddingRight(), child.getPaddingBottom());
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
        // We remove the top padding and animate the view back down
        child.setPadding(child.getPaddingLeft(), 0, child.getPaddingRight(), child.getPaddingBottom());

        ViewCompat.animate(child)
                .translationY(0f)
                .start();
    }
}
