/*
 * Reads and writes single app and user values through the settings provider's static Settings
 * helpers, each under a fixed dotted key. When a value is unset the getters fall back to 0 for
 * counters and last use, -1 for region and channel IDs, and false for the rate flag. onAppStarted
 * records the current time as last use and then starts the job service's app-use reminder update.
 */
package app.utils;

import android.content.Context;

import app.services.JobService;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

public final class AppPreferences {

    public static int getStartCount(Context context) {
        return SimpleSettingsProvider.Settings.getInt(context, "app.start_count", 0);
    }

    public static void setLastChannelsUpdate(Context context, long time) {
        SimpleSettingsProvider.Settings.setValue(context, "radio_channels.last_update", time);
    }

    /**
     * Read, increment and write run under the class lock, so two starts in this process can't
     * store the same count; a stored 4 gives 5, and an unset count gives 1.
     */
    public static synchronized int incrementStartCount(Context context) {
        int c = getStartCount(context) + 1;
        SimpleSettingsProvider.Settings.setValue(context, "app.start_count", c);
        return c;
    }

    /**
     * Sets whether user has accepted to rate the app.
     */
    public static void setAcceptedToRateApp(Context context, boolean yes) {
        SimpleSettingsProvider.Settings.setValue(context, "user.accepted_to_rate_app", yes);
    }

    /**
     * Gets whether user has accepted to rate the app.
     */
    public static boolean isAcceptedToRateApp(Context context) {
        return SimpleSettingsProvider.Settings.getBoolean(context, "user.accepted_to_rate_app", false);
    }

    public static void setLastWorkingRadioRegionId(Context context, long regionId) {
        SimpleSettingsProvider.Settings.setValue(context, "user.last_working_radio_region_id", regionId);
    }

    public static long getLastWorkingRadioRegionId(Context context) {
        // -1 means no region has been saved yet.
        return SimpleSettingsProvider.Settings.getLong(context, "user.last_working_radio_region_id", -1L);
    }

    public static void setLastPlayingChannelId(Context context, long channelId) {
        SimpleSettingsProvider.Settings.setValue(context, "user.last_playing_channel_id", channelId);
    }

    public static long getLastPlayingChannelId(Context context) {
        return SimpleSettingsProvider.Settings.getLong(context, "user.last_playing_channel_id", -1L);
    }

    public static void setLastAppUse(Context context, long time) {
        SimpleSettingsProvider.Settings.setValue(context, "user.last_app_use", time);
    }

    public static long getLastAppUse(Context context) {
        return SimpleSettingsProvider.Settings.getLong(context, "user.last_app_use", 0L);
    }

    public static int getChannelPlayedCount(Context context) {
        return SimpleSettingsProvider.Settings.getInt(context, "user.channel_played_count", 0);
    }

    /**
     * An unset count reads as 0, so the first call stores and returns 1.
     */
    public static int incrementChannelPlayedCount(Context context) {
        int v = getChannelPlayedCount(context) + 1;
        SimpleSettingsProvider.Settings.setValue(context, "user.channel_played_count", v);
        return v;
    }

    public static void onAppStarted(Context context) {
        // Stores wall-clock milliseconds, the unit getLastAppUse returns, where 0 means never
        // recorded.
        setLastAppUse(context, System.currentTimeMillis());

        JobService.AppUseReminderIntentBuilder.newUpdateAppUseReminder(context).start();
    }

}/* END OF CLASS */
