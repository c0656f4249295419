package app.appwidgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;

import app.fragments.RadioChannelsFragment;
import app.services.RadioChannelPlayerAppWidgetsUpdaterService;
import app.utils.AppWidgetsSettings;

/**
 * The widget's settings, opened when a widget is added: the user picks its channel in the app's channel search,
 * which is kept in {@link AppWidgetsSettings} and drawn at once. Leaving the search without a pick cancels the widget.
 */
public class RadioChannelPlayerAppWidgetSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result stays canceled unless a channel is picked, so leaving any other way removes
        // the new widget.
        setResult(RESULT_CANCELED);
        // On re-creation the search is already open, so it is not started a second time.
        if (savedInstanceState == null)
            RadioChannelsFragment.startActivityForExternalSearch(this, null, this, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is INVALID_APPWIDGET_ID when the launching intent carried no widget id.
        final int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The channel id is the last path segment of the returned content URI.
            AppWidgetsSettings.setRadioChannelId(this, appWidgetId, ContentUris.parseId(data.getData()));
            RadioChannelPlayerAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(this, appWidgetId).start();
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        }
        finish();
    }
}
