/*
 * A settings provider with its own SQLite file that stores, for each app widget, the radio channel
 * it shows. The key is the widget ID and "radio_channel_id" joined by a dot. The getter and setter
 * pass this provider class to the base Settings helpers, and the delete operation removes all of
 * one widget's keys as a batch operation.
 */
package app.utils;

import android.content.ContentProviderOperation;
import android.content.Context;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.utils.ProviderOperations;
import bratania.android.simpleprovider.utils.Strings;

/**
 * Class for access to app widgets settings.
 * Example keys: <br>
 * <ul>
 * <li>[app-widget-id].radio_channel_id: the ID of the radio channel shown by that app widget</li>
 * </ul>
 */
public final class AppWidgetsSettings extends SimpleSettingsProvider {

    /**
     * Passed to the base helpers so they address this provider's database.
     */
    private static final Class<? extends SimpleSettingsProvider> providerClass = AppWidgetsSettings.class;

    @Override
    protected String getDatabaseFileName() {
        return "app-widgets-settings.sqlite";
    }

    public static long getRadioChannelId(Context context, int appWidgetId) {
        // Widget 7 reads key "7.radio_channel_id"; -1 is returned when unset.
        return SimpleSettingsProvider.Settings.getLong(context, providerClass,
                Strings.joinWithChar('.', appWidgetId, "radio_channel_id"),
                -1L);
    }

    public static void setRadioChannelId(Context context, int appWidgetId, long radioChannelId) {
        SimpleSettingsProvider.Settings.setValue(context, providerClass,
                Strings.joinWithChar('.', appWidgetId, "radio_channel_id"),
                radioChannelId);
    }

    public static ContentProviderOperation createDeleteChannelOperation(Context context, int appWidgetId) {
        // The selection key LIKE '7.%' matches every key of widget 7 but none of widget 17,
        // because the dot must directly follow the full ID.
        return ProviderOperations
                .delete(ProviderUris.getContentUri(context, AppWidgetsSettings.class, SimpleSettingsProvider.Settings.class),
                        Strings.joinWithSpaces("key", "LIKE", "'" + appWidgetId + ".%'"))
                .build();
    }

}/* END OF CLASS */
