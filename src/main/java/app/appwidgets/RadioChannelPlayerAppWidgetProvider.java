/*
 * Turns widget events into background work. Updates pass the widget ids to the updater service,
 * and deletions remove each widget's saved channel in one batch run by the provider operations
 * executor.
 */
package app.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentProviderOperation;
import android.content.Context;

import app.services.RadioChannelPlayerAppWidgetsUpdaterService;
import app.utils.AppWidgetsSettings;

import bratania.android.simpleprovider.ProviderAuthorities;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.ProviderOperations;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The radio channel player widget. Its channel is picked by
 * {@link RadioChannelPlayerAppWidgetConfigureActivity}.
 */
public class RadioChannelPlayerAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RadioChannelPlayerAppWidgetsUpdaterService.UpdaterIntentBuilder.create(context, appWidgetIds).start();
    }//onUpdate()

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        final ArrayList<ContentProviderOperation> batch = ProviderOperations.toList();
        // Adds one delete operation per removed widget id; an empty array still starts an empty
        // batch.
        for (int appWidgetId : appWidgetIds)
            batch.add(AppWidgetsSettings.createDeleteChannelOperation(context, appWidgetId));
        // A new random identifier is passed for each batch, and the authority is the one
        // registered for the widget settings.
        CPOExecutor.IntentBuilder.newInstance(context, UUID.randomUUID().toString(),
                ProviderAuthorities.getAuthority(context, AppWidgetsSettings.class))
                .addOperations(batch)
                .start();
    }//onDeleted()

}
