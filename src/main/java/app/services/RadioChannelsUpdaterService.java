/*
 * Keeps the local radio channel database in step with a remote web service in three kinds of
 * background work, each chosen by the action of the incoming intent. The all-regions task
 * downloads the region list, replaces every region row with its last_update reset to 0, and queues
 * removal of channels whose region has disappeared. The region task skips any region whose
 * last_update is above 0. Otherwise it swaps that region's channel rows and URL rows for fresh
 * ones, keeps favorite flags, and marks the region updated. When it finishes it schedules the logo
 * task, which stores each channel's logo in a temp file and records the file path on the row. The
 * tasks share one notification, one flag for the all-regions run, and one list of busy region ids.
 */
package app.services;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.ApiCredentials;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.providers.RadioChannelsProvider.ChannelUrlsTable;
import app.providers.RadioChannelsProvider.RadioChannelsTable;
import app.providers.RadioChannelsProvider.RegionsTable;
import app.utils.AppPreferences;
import app.utils.NetworkUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.internetradio.Mali.R;

import bratania.android.simpleprovider.ProviderAuthorities;
import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.utils.ProviderOperations;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.tfp.TempFileCleanerService;
import bratania.android.tfp.TempFileProvider;
import bratania.android.wls.BaseWakeLockService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A wake-lock service that turns each recognized intent into a task object and hands it to
 * executeRunnable.
 */
public class RadioChannelsUpdaterService extends BaseWakeLockService {

    private static final String CLASS_NAME = RadioChannelsUpdaterService.class.getName();

    /**
     * Action strings are prefixed with the class name so they cannot clash with other components'
     * actions.
     */
    public static final String ACTION_UPDATE_ALL_REGIONS = CLASS_NAME + ".UPDATE_ALL_REGIONS";
    public static final String ACTION_UPDATE_REGION = CLASS_NAME + ".UPDATE_REGION";
    public static final String ACTION_DOWNLOAD_LOGOS = CLASS_NAME + ".DOWNLOAD_LOGOS";

    /**
     * Read with a default of true, so a missing extra allows any network; when it is false, each
     * task returns early unless Wi-Fi is enabled.
     */
    public static final String EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS = CLASS_NAME + ".UPDATE_ON_ALL_AVAILABLE_NETWORKS";
    /**
     * Read with a default of -1, so an intent without it targets region id -1.
     */
    public static final String EXTRA_REGION_ID = CLASS_NAME + ".REGION_ID";

    /**
     * True while an AllRegionsUpdater is running; compareAndSet lets only one run at a time, and
     * any other start is dropped.
     */
    private final AtomicBoolean allRegionsUpdating = new AtomicBoolean(false);
    /**
     * Region ids that a RegionUpdater or LogosDownloader is working on; either task returns at
     * once when its id is already present. The copy-on-write list tolerates access from several
     * task threads.
     */
    private final List<Long> updatingRegionIds = new CopyOnWriteArrayList<Long>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent cannot carry an action, so it goes straight to the base class.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        // Each known action maps to one task type; an unknown action falls through to the base
        // class and does not get START_STICKY.
        final String action = intent.getAction();
        if (ACTION_UPDATE_ALL_REGIONS.equals(action)) {
            executeRunnable(new AllRegionsUpdater(intent));
        } else if (ACTION_UPDATE_REGION.equals(action)) {
            executeRunnable(new RegionUpdater(intent));
        } else if (ACTION_DOWNLOAD_LOGOS.equals(action)) {
            executeRunnable(new LogosDownloader(intent));
        } else
            return super.onStartCommand(intent, flags, startId);

        return START_STICKY;
    }

    /**
     * Base for the three tasks that shows an ongoing notification while work runs. Each
     * startForeground is matched by a stopForeground in the task's finally block, which also frees
     * the cached icon bitmap.
     */
    protected abstract class ForegroundTask implements Runnable {

        private Bitmap bmpAppIcon;

        /**
         * Builds the ongoing notification whose tap opens the main activity on its first tab; only
         * the content text differs between tasks.
         */
        protected void startForeground(CharSequence content) {
            final PendingIntent pendingIntent = new MainActivity.MainActivityIntentBuilder(getAppContext())
                    .setTab(0)
                    .newTaskFlags()
                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            final String title = getString(R.string.app_name);

            // The launcher icon is decoded on first use and reused until stopForeground recycles
            // it.
            if (bmpAppIcon == null)
                bmpAppIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getAppContext())//
                    .setContentIntent(pendingIntent)//
                    .setContentTitle(title)//
                    .setTicker(title)//
                    .setContentText(content)//
                    .setAutoCancel(false)//
                    .setWhen(System.currentTimeMillis())//
                    .setOngoing(true)//
                    .setSmallIcon(R.drawable.ic__stat__updater)//
                    .setLargeIcon(bmpAppIcon);
            // Every task uses notification id 2, so a later task's notification replaces the
            // earlier one instead of adding a second.
            RadioChannelsUpdaterService.this.startForeground(2, notificationBuilder.build());
        }//startForeground()

        /** Call this when you're done with it. */
        protected void stopForeground() {
            // Passing true also removes the notification; this is safe to call when
            // startForeground never ran, because the bitmap check guards the recycle.
            RadioChannelsUpdaterService.this.stopForeground(true);

            if (bmpAppIcon != null) {
                // Recycling frees the bitmap's pixel memory; the field is cleared so a later
                // startForeground decodes a fresh icon and never draws a recycled one.
                bmpAppIcon.recycle();
                bmpAppIcon = null;
            }
        }//stopForeground()

    }//ForegroundTask

    /** Update all regions. */
    protected class AllRegionsUpdater extends ForegroundTask {

        /**
         * Kept to read the network extra and to pass to finishIntent once the run succeeds.
         */
        private final Intent intent;

        public AllRegionsUpdater(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            // This return sits before the try, so a losing run leaves the winner's flag untouched.
            if (!allRegionsUpdating.compareAndSet(false, true))
                return;

            try {
                // No network means nothing is downloaded and the notification is never shown.
                if (!NetworkUtils.isNetworkAvailable(getAppContext()))
                    return;

                if (!intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, true) && !NetworkUtils.isWifiEnabled(getAppContext()))
                    return;

                // The notification appears only after both network checks pass.
                startForeground(getString(R.string.msg__updating_channels));

                // Each step depends on the one before: null regions or a failed batch stops the
                // run before the channel cleanup.
                final List<Region> regions = downloadRegions();

                if (regions == null)
                    return;

                if (!updateRegions(regions))
                    return;

                if (!removeUnusedChannels())
                    return;
            } finally {
                // Runs on every early return as well, so the notification is always removed and
                // the flag reset for the next run.
                stopForeground();
                allRegionsUpdating.compareAndSet(true, false);
            }

            // finishIntent is reached only when all three steps succeed and the thread was not
            // interrupted; every early return inside the try skips it.
            if (Thread.currentThread().isInterrupted())
                return;

            finishIntent(intent);
        }

        /**
         * Fetches the region list for the configured country code and returns null on any non-200
         * status, on a body whose first member is not named data, or on any thrown error.
         */
        private List<Region> downloadRegions() {
            final String countryCode = getString(R.string.web_service__country_code);

            final Uri.Builder builder = new Uri.Builder();
            // The authority is the host and port 443 joined by a colon, and the country code goes
            // in as the cc query parameter.
            builder.scheme("https")//
                    .encodedAuthority(String.format("%s:%d", "api.example", 443))//
                    .encodedPath("/api/regions")//
                    .appendQueryParameter("cc", countryCode);
            final String url = builder.build().toString();

            HttpURLConnection connection = null;
            try {
                connection = NetworkUtils.openConnection(url);
                // Basic authentication encodes the user name and key joined by a colon; NO_WRAP
                // keeps the Base64 text on one line, since a line break would corrupt the header
                // value.
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", "client@mail.example", new String(ApiCredentials.KEY_BYTES)).getBytes(), Base64.NO_WRAP));
                // Each entry is a name and value pair: item[0] is the header name and item[1] its
                // value.
                for (String[] item : ApiCredentials.HEADERS)
                    connection.setRequestProperty(item[0], item[1]);

                connection.connect();

                final int responseCode = connection.getResponseCode();
                // Only 200 is accepted; any other status is logged and yields null.
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    default:
                        Log.d("RUY_28DCAB52_5", CLASS_NAME + "#downloadRegions() >> responseCode=" + responseCode);
                        return null;
                }

                // The body is parsed as a stream, so the full JSON text is never held in memory.
                final JsonReader jsonReader = new JsonReader(new InputStreamReader(connection.getInputStream()));
                try {
                    jsonReader.beginObject();
                    // Only the first member of the top-level object is examined; it must be data
                    // and hold an array.
                    if (!jsonReader.hasNext() || !"data".equals(jsonReader.nextName())) {
                        jsonReader.endObject();
                        return null;
                    }

                    final List<Region> result = new ArrayList<Region>();
                    final Gson gson = new Gson();
                    jsonReader.beginArray();
                    // Gson binds each array element to a Region by matching JSON keys to field
                    // names.
                    while (jsonReader.hasNext()) {
                        result.add(gson.<Region>fromJson(jsonReader, Region.class));
                    }
                    jsonReader.endArray();

                    return result;
                } finally {
                    // Closing the reader also closes the connection's input stream.
                    jsonReader.close();
                }
            } catch (Throwable t) {
                // Network, I/O and JSON errors all end here and the method returns null.
                Log.e("RUY_28DCAB52_5", t.getMessage(), t);
            } finally {
                // The connection is released on every path, including the error paths.
                if (connection != null)
                    try {
                        connection.disconnect();
                    } catch (Throwable t) {
                        Log.e("RUY_28DCAB52_5", t.getMessage(), t);
                    }
            }
            return null;
        }//downloadRegions()

        /**
         * Writes every downloaded region with the provider's replace flag, so existing ids are
         * overwritten and new ones inserted. last_update is reset to 0 so each RegionUpdater later
         * re-fetches that region's channels. Returns false if the batch fails.
         */
        private boolean updateRegions(List<Region> regions) {
            final Uri REGIONS_URI = ProviderUris.getContentUri(getAppContext(), RadioChannelsProvider.class, RadioChannelsProvider.RegionsTable.class);

            final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            for (Region region : regions) {
                // radios arrives as text; empty text leaves 0, and unparsable text is logged and
                // also leaves 0. For example "12" becomes 12 and "abc" becomes 0.
                int channelCount = 0;
                try {
                    if (!TextUtils.isEmpty(region.radios))
                        channelCount = Integer.parseInt(region.radios);
                } catch (Throwable t) {
                    Log.e("RUY_28DCAB52_5", t.getMessage(), t);
                }

                batch.add(ProviderOperations.insert(REGIONS_URI.buildUpon().appendQueryParameter(ProviderUris.QUERY_PARAM_REPLACE, ProviderUris.QUERY_FLAG_VALUE).build())
                        .withValue(BaseColumns._ID, region.id)
                        .withValue("display_name", region.name)
                        .withValue("last_update", 0L)
                        .withValue("sub_channel_count", channelCount)
                        .build());
            }

            try {
                // The preference timestamp is saved only after the whole batch applied without an
                // exception.
                getContentResolver().applyBatch(REGIONS_URI.getAuthority(), batch);
                AppPreferences.setLastChannelsUpdate(getAppContext(), System.currentTimeMillis());
                return true;
            } catch (Throwable t) {
                Log.e("RUY_28DCAB52_5", t.getMessage(), t);
            }

            return false;
        }//updateRegions()

        /**
         * Finds channel rows whose region_id is no longer in the regions table and queues three
         * deletions: logo files, then channel rows, then URL rows. Returns true when nothing is
         * found or once the chain is started, not when the deletions finish.
         */
        private boolean removeUnusedChannels() {
            final Uri CHANNELS_URI = ProviderUris.getContentUri(getAppContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannelsTable.class);

            // The query is passed as raw SQL through the selection argument, because the raw-SQL
            // query parameter is set on the URI.
            final String SQL = Strings.joinWithSpaces(
                    "SELECT", BaseColumns._ID, ',', "local_image_file",
                    "FROM", "radio_channels",
                    "WHERE", "region_id", "NOT", "IN", '(',
                    "SELECT", BaseColumns._ID, "FROM", "regions", ')');

            final Cursor cursor = getContentResolver().query(//
                    CHANNELS_URI.buildUpon().appendQueryParameter(ProviderUris.QUERY_PARAM_USE_RAW_SQL, ProviderUris.QUERY_FLAG_VALUE).build(),//
                    null, SQL, null, null);
            // A null or empty cursor means no orphaned channels, which counts as success.
            if (cursor == null)
                return true;
            try {
                if (!cursor.moveToFirst())
                    return true;

                final ArrayList<ContentProviderOperation> batch = ProviderOperations.toList();
                final List<String> logoFilePaths = new ArrayList<String>();
                // Builds an IN selection from the row ids; for rows 4 and 9 the loop appends "4,"
                // then "9)".
                final StringBuilder builder = new StringBuilder(Strings.joinWithSpaces(BaseColumns._ID, "IN", '('));

                final int COLUMN_IX__ID = cursor.getColumnIndex(BaseColumns._ID);
                final int COLUMN_IX__LOCAL_LOGO_FILE = cursor.getColumnIndex("local_image_file");
                do {
                    final long id = cursor.getLong(COLUMN_IX__ID);
                    final String logoFilePath = cursor.getString(COLUMN_IX__LOCAL_LOGO_FILE);
                    batch.add(ProviderOperations.delete(ContentUris.withAppendedId(CHANNELS_URI, id)).build());
                    // isLast decides whether the separator is a comma or the closing parenthesis,
                    // so the list ends exactly at the final row.
                    if (!cursor.isLast()) {
                        builder.append(Long.toString(id)).append(',');
                    } else
                        builder.append(Long.toString(id)).append(')');
                    // Rows without a local logo file add no path to the cleaner.
                    if (!TextUtils.isEmpty(logoFilePath))
                        logoFilePaths.add(logoFilePath);
                } while (cursor.moveToNext());

                final String CHANNELS_TABLE_AUTHORITY = CHANNELS_URI.getAuthority();
                final ContentProviderOperation deleteUrlsOperation = ProviderOperations.delete(ProviderUris.getContentUri(getAppContext(), RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrlsTable.class), builder.toString()).build();
                // Each executor intent is given its own random UUID string.
                final PendingIntent deleteUrlsPendingIntent = CPOExecutor.IntentBuilder.newInstance(getAppContext(), UUID.randomUUID().toString(), CHANNELS_TABLE_AUTHORITY)
                        .addOperation(deleteUrlsOperation)
                        .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                // the channels are deleted after the logo files, then the channel URLs
                final CPOExecutor.IntentBuilder deleteChannelsBuilder = CPOExecutor.IntentBuilder.newInstance(getAppContext(), UUID.randomUUID().toString(), CHANNELS_TABLE_AUTHORITY)
                        .addOperations(batch)
                        .addPostPendingIntents(deleteUrlsPendingIntent);
                // The cleaner service starts the chain; its post pending intent runs the channel
                // deletes, whose own post intent runs the URL delete.
                TempFileCleanerService.Builder.of(getAppContext())
                        .addFiles(logoFilePaths)
                        .addPostPendingIntents(deleteChannelsBuilder.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                        .startService();
                return true;
            } catch (Throwable t) {
                Log.e("RUY_28DCAB52_5", t.getMessage(), t);
            } finally {
                cursor.close();
            }

            return false;
        }//removeUnusedChannels()

    }//AllRegionsUpdater

    /** Update one region. */
    protected class RegionUpdater extends ForegroundTask {

        /**
         * Kept for the network extra and for finishIntent.
         */
        private final Intent intent;
        /**
         * -1 when the intent has no region extra.
         */
        private final long regionId;

        public RegionUpdater(Intent intent) {
            this.intent = intent;
            this.regionId = intent.getLongExtra(EXTRA_REGION_ID, -1);
        }

        @Override
        public void run() {
            // A second task for a region already in the busy list returns without doing anything.
            if (updatingRegionIds.contains(regionId))
                return;

            boolean success = false;
            try {
                // Added inside the try so the finally always removes it again.
                updatingRegionIds.add(regionId);

                final Cursor cursor = getContentResolver().query(//
                        ProviderUris.getContentItemUri(getAppContext(), RadioChannelsProvider.class, RegionsTable.class, regionId),//
                        null, null, null, null);
                if (cursor == null)
                    return;

                try {
                    if (!cursor.moveToFirst())
                        return;

                    // A last_update above 0 means the region's channels are current, so only
                    // regions reset to 0 by the all-regions run, or never filled, are downloaded.
                    if (cursor.getLong(cursor.getColumnIndex("last_update")) > 0 || !NetworkUtils.isNetworkAvailable(getAppContext()))
                        return;

                    if (!intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, true) && !NetworkUtils.isWifiEnabled(getAppContext()))
                        return;

                    // The region's display name is shown in the notification text.
                    final String regionName = cursor.getString(cursor.getColumnIndex("display_name"));
                    startForeground(getString(R.string.pmsg__updating_channels_x, regionName));

                    // A null channel list leaves success false, so finishIntent is not called.
                    final List<Channel> channels = downloadChannels();
                    if (channels == null)
                        return;

                    // success is true only when the full replacement batch was applied.
                    success = updateChannels(channels);
                } finally {
                    cursor.close();
                }
            } finally {
                // Unlike the all-regions task, finishIntent is called inside the finally block,
                // and only when the update succeeded and the thread was not interrupted.
                stopForeground();
                updatingRegionIds.remove(regionId);

                if (success && !Thread.currentThread().isInterrupted())
                    finishIntent(intent);
            }
        }

        /**
         * Works like downloadRegions but asks for one region's channels, adding the region id as a
         * query parameter and binding each array element to a Channel.
         */
        private List<Channel> downloadChannels() {
            final String countryCode = getString(R.string.web_service__country_code);

            final Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")//
                    .encodedAuthority(String.format("%s:%d", "api.example", 443))//
                    .encodedPath("/api/radios")//
                    .appendQueryParameter("cc", countryCode)//
                    .appendQueryParameter("region", Long.toString(regionId));
            // The region id is sent as its decimal string.
            final String url = builder.build().toString();

            HttpURLConnection connection = null;
            try {
                connection = NetworkUtils.openConnection(url);
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", "client@mail.example", new String(ApiCredentials.KEY_BYTES)).getBytes(), Base64.NO_WRAP));
                for (String[] item : ApiCredentials.HEADERS)
                    connection.setRequestProperty(item[0], item[1]);

                connection.connect();

                final int responseCode = connection.getResponseCode();
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    default:
                        Log.d("RUY_28DCAB52_5", CLASS_NAME + "#downloadChannels() >> responseCode=" + responseCode);
                        return null;
                }

                final JsonReader jsonReader = new JsonReader(new InputStreamReader(connection.getInputStream()));
                try {
                    jsonReader.beginObject();
                    if (!jsonReader.hasNext() || !"data".equals(jsonReader.nextName())) {
                        jsonReader.endObject();
                        return null;
                    }

                    final List<Channel> result = new ArrayList<Channel>();
                    final Gson gson = new Gson();
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        result.add(gson.<Channel>fromJson(jsonReader, Channel.class));
                    }
                    jsonReader.endArray();

                    return result;
                } finally {
                    jsonReader.close();
                }
            } catch (Throwable t) {
                Log.e("RUY_28DCAB52_5", t.getMessage(), t);
            } finally {
                if (connection != null)
                    try {
                        connection.disconnect();
                    } catch (Throwable t) {
                        Log.e("RUY_28DCAB52_5", t.getMessage(), t);
                    }
            }
            return null;
        }//downloadChannels()

        /**
         * Returns the server channel_id values, not the row ids, of this region's favorite rows;
         * the list is empty when the cursor is null or has no rows.
         */
        private List<Long> getAllFavoriteChannelIds() {
            final List<Long> result = new ArrayList<Long>();
            final Cursor cursor = getContentResolver().query(//
                    ProviderUris.getContentUri(getAppContext(), RadioChannelsProvider.class, RadioChannelsTable.class),//
                    new String[]{"channel_id"}, //
                    Strings.joinWithSpaces("favorite", '=', 1, "AND", "region_id", '=', regionId), //
                    null, null);
            if (cursor == null)
                return result;

            try {
                if (!cursor.moveToFirst())
                    return result;
                final int COLUMN_IX__CHANNEL_ID = cursor.getColumnIndex("channel_id");
                do {
                    result.add(cursor.getLong(COLUMN_IX__CHANNEL_ID));
                } while (cursor.moveToNext());

                return result;
            } finally {
                cursor.close();
            }
        }//getAllFavoriteChannelIds()

        /**
         * Replaces this region's channels in one batch: delete the old rows and their URLs, insert
         * the downloaded channels and their URLs, then set the region's last_update. Favorites
         * survive because they are matched by server channel id. On success it starts the
         * temp-file cleaner, which then launches the logo download for the region.
         */
        private boolean updateChannels(List<Channel> channels) {
            // Favorites must be read before the batch runs, since the batch deletes the rows that
            // hold them.
            final List<Long> favoriteChannelIds = getAllFavoriteChannelIds();

            final String CHANNELS_TABLE_AUTHORITY = ProviderAuthorities.getAuthority(getAppContext(), RadioChannelsProvider.class);
            final Uri CHANNELS_URI = ProviderUris.getContentUri(getAppContext(), RadioChannelsProvider.class, RadioChannelsTable.class);
            final Uri CHANNEL_URLS_URI = ProviderUris.getContentUri(getAppContext(), RadioChannelsProvider.class, ChannelUrlsTable.class);
            final ArrayList<ContentProviderOperation> batch = ProviderOperations.toList();

            Cursor cursor = getContentResolver().query(//
                    CHANNELS_URI, new String[]{BaseColumns._ID, "channel_id"},//
                    Strings.joinWithSpaces("region_id", '=', regionId), //
                    null, null);
            // Each existing row queues two deletes: the row by its _id, and its URL rows by
            // channel_id.
            if (cursor != null)
                try {
                    if (cursor.moveToFirst()) {
                        final int COLUMN_IX__ID = cursor.getColumnIndex(BaseColumns._ID);
                        final int COLUMN_IX__CHANNEL_ID = cursor.getColumnIndex("channel_id");
                        do {
                            final long id = cursor.getLong(COLUMN_IX__ID);
                            final long channelId = cursor.getLong(COLUMN_IX__CHANNEL_ID);
                            batch.add(ProviderOperations
                                    .delete(ContentUris.withAppendedId(CHANNELS_URI, id)).build());
                            batch.add(ProviderOperations
                                    .delete(CHANNEL_URLS_URI, Strings.joinWithSpaces("channel_id", '=', channelId)).build());
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }

            // Dates are parsed in the device's default time zone. A channel whose created_at or
            // updated_at cannot be parsed is skipped, with no row and no URLs.
            final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long createdAt, updatedAt;
            for (Channel channel : channels) {
                try {
                    createdAt = dateFormat.parse(channel.created_at).getTime();
                    updatedAt = dateFormat.parse(channel.updated_at).getTime();
                } catch (Throwable t) {
                    Log.e("RUY_28DCAB52_5", t.getMessage(), t);
                    continue;
                }

                boolean favorite = false;
                // Removing the matched id means that, if the list repeats a channel id, only its
                // first occurrence is marked favorite.
                if (favoriteChannelIds.contains(channel.id)) {
                    favorite = true;
                    favoriteChannelIds.remove(channel.id);
                }

                // region_id comes as text from the service and is stored as a long.
                batch.add(ProviderOperations.insert(CHANNELS_URI)//
                        .withValue("channel_id", channel.id)//
                        .withValue("display_name", channel.name)//
                        .withValue("dial", channel.dial)//
                        .withValue("logo_uri", channel.logo)//
                        .withValue("region_id", Long.parseLong(channel.region_id))
                        .withValue("created_at", createdAt)//
                        .withValue("updated_at", updatedAt)//
                        .withValue("favorite", favorite ? 1 : 0)//
                        .build());

                // The main url, if present, gets order 0 and the streamings follow. A url with two
                // streamings gives 0, 1, 2; without a url the streamings start at 0.
                int itemOrder = 0;
                if (!TextUtils.isEmpty(channel.url))
                    batch.add(ProviderOperations.insert(CHANNEL_URLS_URI)//
                            .withValue("channel_id", channel.id)//
                            .withValue("url", channel.url)//
                            .withValue("type", channel.type)//
                            .withValue("item_order", itemOrder++)//
                            .build());
                if (channel.streamings != null)
                    for (Streaming streaming : channel.streamings)
                        batch.add(ProviderOperations.insert(CHANNEL_URLS_URI)//
                                .withValue("channel_id", channel.id)//
                                .withValue("url", streaming.url)//
                                .withValue("type", streaming.type)//
                                .withValue("item_order", itemOrder++)//
                                .build());
            }//for(channel)

            // The region is marked fresh only by this final operation in the same batch, so a
            // batch that throws leaves last_update at 0.
            batch.add(ProviderOperations.update(ProviderUris.getContentItemUri(getAppContext(), RadioChannelsProvider.class, RegionsTable.class, regionId))
                    .withValue("last_update", System.currentTimeMillis())
                    .build());

            try {
                // Applied against the provider's authority; the preference timestamp is saved only
                // after the batch returns.
                getContentResolver().applyBatch(CHANNELS_TABLE_AUTHORITY, batch);
                AppPreferences.setLastChannelsUpdate(getAppContext(), System.currentTimeMillis());

                // The cleaner uses the same file id that LogosDownloader passes to
                // TempFileProvider.obtainFile.
                final TempFileCleanerService.Builder cleanerBuilder = TempFileCleanerService.Builder.of(getAppContext())
                        .setFileId("e3561732-39d8-4887-8eb2-84f06046262f");
                // appends the file id to the intent data as well
                cleanerBuilder.getIntent().setData(cleanerBuilder.getIntent().getData().buildUpon()
                        .appendPath("e3561732-39d8-4887-8eb2-84f06046262f").build());
                // Once cleaning ends, the logo download for this region starts with the same
                // network setting this task received.
                cleanerBuilder.addPostPendingIntents(IntentBuilder.newLogosDownloader(getAppContext(), regionId)
                        .setUpdateOnAllAvailableNetworks(intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, true))
                        .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                cleanerBuilder.start();

                return true;
            } catch (Throwable t) {
                Log.e("RUY_28DCAB52_5", t.getMessage(), t);
            }

            return false;
        }//updateChannels()

    }//RegionUpdater

    /** Downloading logos. */
    protected class LogosDownloader extends ForegroundTask {

        /**
         * Kept for the network extra and for finishIntent.
         */
        private final Intent intent;
        /**
         * -1 when the intent has no region extra.
         */
        private final long regionId;

        public LogosDownloader(Intent intent) {
            this.intent = intent;
            this.regionId = intent.getLongExtra(EXTRA_REGION_ID, -1);
        }

        @Override
        public void run() {
            // Shares the busy list with RegionUpdater, so this task returns while that region's id
            // is still present.
            if (updatingRegionIds.contains(regionId))
                return;

            try {
                updatingRegionIds.add(regionId);

                if (!NetworkUtils.isNetworkAvailable(getAppContext()))
                    return;

                if (!intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, true) && !NetworkUtils.isWifiEnabled(getAppContext()))
                    return;

                startForeground(getString(R.string.msg__downloading_channel_logos));
                // Runs only after both network checks pass and the notification is showing.
                downloadLogos();

            } finally {
                stopForeground();
                updatingRegionIds.remove(regionId);

                // No success flag is kept here, so finishIntent runs after early network returns
                // too, unless the thread was interrupted.
                if (!Thread.currentThread().isInterrupted())
                    finishIntent(intent);
            }
        }//run()

        /**
         * For each of this region's channels with a logo URI, downloads the image into a new temp
         * file and queues an update of local_image_file. Updates are applied in timed groups, and
         * a failure on one logo only skips that channel.
         */
        private void downloadLogos() {
            final Uri CHANNELS_URI = ProviderUris.getContentUri(getAppContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannelsTable.class);

            final Cursor cursor = getContentResolver().query(//
                    CHANNELS_URI, new String[]{BaseColumns._ID, "logo_uri"},//
                    Strings.joinWithSpaces("region_id", '=', regionId), null, null);
            if (cursor == null)
                return;

            try {
                if (!cursor.moveToFirst())
                    return;

                final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                final int COLUMN_IX__ID = cursor.getColumnIndex(BaseColumns._ID);
                final int COLUMN_IX__LOGO_URI = cursor.getColumnIndex("logo_uri");

                HttpURLConnection connection;
                File tempFile;
                BufferedOutputStream out;
                InputStream in;
                // One 8192-byte buffer is reused for every download.
                byte[] buffer = new byte[8192];
                int length, totalLength;
                // Start time of the current group of updates, used by the three-second commit
                // check.
                long lastCommittedTime = System.currentTimeMillis();
                do {
                    final String logoUri = cursor.getString(COLUMN_IX__LOGO_URI);
                    // Inside do-while, continue jumps to the moveToNext condition, so empty URIs
                    // just move on to the next row.
                    if (TextUtils.isEmpty(logoUri))
                        continue;

                    // A null file ends the whole loop, and any queued updates are applied after
                    // it.
                    tempFile = TempFileProvider.obtainFile(getAppContext(), Long.MAX_VALUE, "e3561732-39d8-4887-8eb2-84f06046262f");
                    if (tempFile == null)
                        break;

                    connection = null;
                    out = null;
                    try {
                        connection = NetworkUtils.openConnection(logoUri);
                        connection.connect();
                        switch (connection.getResponseCode()) {
                            case HttpURLConnection.HTTP_OK:
                            // 200 and 206 are read. Any other status skips the row; the finally
                            // block still disconnects, and no file is deleted because out is null.
                            case HttpURLConnection.HTTP_PARTIAL:
                                break;
                            default:
                                continue;
                        }

                        out = new BufferedOutputStream(new FileOutputStream(tempFile));
                        in = connection.getInputStream();
                        totalLength = 0;
                        // Reading stops with an exception once the total reaches 1048576 bytes, so
                        // a logo of exactly that size is rejected too, and the catch deletes the
                        // partial file.
                        while ((length = in.read(buffer)) >= 0) {
                            out.write(buffer, 0, length);
                            totalLength += length;
                            if (totalLength >= 1048576)
                                throw new IllegalArgumentException(String.format("%s >> file size exceeds max size allowed (%,d bytes)", logoUri, 1048576));
                        }

                        // The path is recorded only after the whole body was written without
                        // error.
                        batch.add(ProviderOperations.update(ContentUris.withAppendedId(CHANNELS_URI, cursor.getLong(COLUMN_IX__ID))).withValue("local_image_file", tempFile.getAbsolutePath()).build());

                        // commits the batch every 3 seconds and at the last row
                        if ((System.currentTimeMillis() - lastCommittedTime) < 3000 && !cursor.isLast())
                            continue;

                        // The batch is cleared after applying, so no update is sent twice.
                        getContentResolver().applyBatch(CHANNELS_URI.getAuthority(), batch);
                        batch.clear();
                        lastCommittedTime = System.currentTimeMillis();

                    } catch (Throwable t) {
                        // Logged, and the loop goes on with the next row.
                        Log.e("RUY_28DCAB52_5", t.getMessage(), t);
                        // the temp file is only deleted once writing to it has begun
                        if (out != null)
                            TempFileProvider.deleteFile(getAppContext(), tempFile);
                    } finally {
                        if (out != null)
                            try {
                                // Close errors are logged only, so they never stop the loop.
                                out.close();
                            } catch (Throwable t) {
                                Log.e("RUY_28DCAB52_5", t.getMessage(), t);
                            }

                        if (connection != null)
                            try {
                                connection.disconnect();
                            } catch (Throwable t) {
                                Log.e("RUY_28DCAB52_5", t.getMessage(), t);
                            }
                    }
                } while (cursor.moveToNext());

                // what is left in the batch when the last row skipped the commit or no temp file was had
                if (!batch.isEmpty())
                    try {
                        // A failure here is logged and the method returns normally.
                        getContentResolver().applyBatch(CHANNELS_URI.getAuthority(), batch);
                    } catch (Throwable t) {
                        Log.e("RUY_28DCAB52_5", t.getMessage(), t);
                    }
            } finally {
                cursor.close();
            }
        }//downloadLogos()

    }//LogosDownloader

    /**
     * Gson target for one region; radios holds the channel count as text and is parsed in
     * updateRegions.
     */
    private static class Region {

        public long id;
        public String name;
        public String radios;
    }//Region

    /**
     * Gson target for one channel, with fields named after the JSON keys. region_id and both dates
     * stay text until updateChannels parses them, and streamings may be null.
     */
    private static class Channel {

        public long id;
        public String name;
        public String dial;
        public String logo;
        public String region_id;
        public String created_at;
        public String updated_at;
        public String url;
        public String type;
        public List<Streaming> streamings;
    }//Channel

    /**
     * Gson target for one extra stream address with its type.
     */
    private static class Streaming {

        public String url;
        public String type;
    }//Streaming

    /**
     * Builds intents for this service; each factory sets the action, and the setters add extras
     * before the base builder makes the intent or pending intent.
     */
    public static class IntentBuilder extends BaseWakeLockService.WakeLockIntentBuilder {

        private IntentBuilder(@NonNull Context context, @NonNull String action, @Nullable Uri data) {
            super(context, RadioChannelsUpdaterService.class, action, data);
        }//IntentBuilder()

        @NonNull
        public static IntentBuilder newAllRegionsUpdater(@NonNull Context context) {
            // No region extra is set, since this action covers every region.
            return new IntentBuilder(context, ACTION_UPDATE_ALL_REGIONS, null);
        }

        @NonNull
        public static IntentBuilder newRegionUpdater(@NonNull Context context, long regionId) {
            // The region id extra is set at creation, because RegionUpdater reads it in its
            // constructor.
            return new IntentBuilder(context, ACTION_UPDATE_REGION, null).setRegionId(regionId);
        }

        @NonNull
        public static IntentBuilder newLogosDownloader(@NonNull Context context, long regionId) {
            return new IntentBuilder(context, ACTION_DOWNLOAD_LOGOS, null).setRegionId(regionId);
        }

        @NonNull
        public <T extends IntentBuilder> T setUpdateOnAllAvailableNetworks(boolean updateOnAllAvailableNetworks) {
            getIntent().putExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, updateOnAllAvailableNetworks);
            // The unchecked cast returns this typed as the caller's expected builder type, so
            // calls can be chained.
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setRegionId(long regionId) {
            // Stored as a long extra, which the task constructors read with -1 as default.
            getIntent().putExtra(EXTRA_REGION_ID, regionId);
            return (T) this;
        }

    }//IntentBuilder

}
