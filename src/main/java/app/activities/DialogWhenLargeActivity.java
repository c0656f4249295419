package app.activities;

/**
 * Hosts the fragment, or the layout of fragments, that its intent names (see
 * {@link d.fad7.ActivityWithFragments.IntentBuilder}); its theme makes it a dialog on large screens.
 */
public class DialogWhenLargeActivity extends BaseAdsActivity {
}
