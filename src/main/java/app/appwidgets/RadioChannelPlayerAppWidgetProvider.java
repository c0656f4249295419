/*
 * Forwards the system's widget events. On an update, every given widget id is handed to the
 * updater service, which draws the widgets. On a deletion, each deleted widget's stored settings
 * are removed in one batch of content operations.
 */
package app.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import app.services.RadioChannelPlayerAppWidgetsUpdaterService;
import app.utils.AppWidgetsSettings;

import d.sp.SimpleProvider;
import d.sp.services.CPOExecutor;

/**
 * The 4x1 player widget. {@link RadioChannelPlayerAppWidgetsUpdaterService} draws each widget for the channel that
 * {@link AppWidgetsSettings} keeps for it (picked in {@link RadioChannelPlayerAppWidgetSettingsActivity}).
 */
public class RadioChannelPlayerAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RadioChannelPlayerAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(context, appWidgetIds).start();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // The batch targets the authorities of the provider behind AppWidgetsSettings, so one
        // service start removes the settings of all the deleted ids.
        final CPOExecutor.IntentBuilder builder = CPOExecutor.IntentBuilder.newBatchOperations(context, null,
                SimpleProvider.getAuthorities(context, AppWidgetsSettings.class));
        // Each id adds its own delete operations; an empty id array still starts a batch, just
        // with no operations.
        for (int appWidgetId : appWidgetIds)
            builder.addOperations(AppWidgetsSettings.getCpoToDeleteAppWidgetSettings(context, appWidgetId));
        builder.start();
    }
}
