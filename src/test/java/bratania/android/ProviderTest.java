package bratania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.Host;
import app.providers.RadioChannelsProvider;
import app.providers.RadioChannelsProvider.ChannelUrlsTable;
import app.providers.RadioChannelsProvider.RadioChannelsTable;
import app.providers.RadioChannelsProvider.RegionsTable;
import app.utils.AppPreferences;
import app.utils.AppWidgetsSettings;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;
import bratania.android.simpleprovider.utils.ProviderOperations;
import bratania.android.tfp.TempFileCleanerService;
import bratania.android.tfp.TempFileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The provider library under RadioChannelsProvider and the settings: tables, flags, upgrades, batches. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * The authority used when the provider is created by hand and when CPOExecutor batches are
     * addressed.
     */
    private static final String AUTHORITY = "com.internetradio.Mali.RadioChannelsProvider";

    /**
     * The column names are in name order, matching the ORDER BY in columns().
     */
    private static final List<String> REGIONS = Arrays.asList("_id", "display_name", "last_update", "sub_channel_count");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * params is read as key/value pairs, so it must have an even length. For example,
     * (QUERY_PARAM_LIMIT, "2") appends one parameter.
     */
    private Uri uri(Class<?> table, String... params) {
        Uri.Builder b = ProviderUris.getContentUri(app, RadioChannelsProvider.class, table).buildUpon();
        for (int i = 0; i < params.length; i += 2) b.appendQueryParameter(params[i], params[i + 1]);
        return b.build();
    }

    /** Column 0 of every row, as text. */
    private static List<String> texts(Cursor c) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    private List<String> sql(String sql, String... args) {
        // The statement travels as the selection and args as its bound arguments. The regions URI
        // only carries the raw-SQL flag, and the statement itself names its tables, as the
        // radio_channels queries below show.
        return texts(resolver.query(uri(RegionsTable.class, ProviderUris.QUERY_PARAM_USE_RAW_SQL, ProviderUris.QUERY_FLAG_VALUE),
                null, sql, args, null));
    }

    private List<String> columns(String table) {
        return sql("SELECT name FROM pragma_table_info(?) ORDER BY name", table);
    }

    private Uri insert(Class<?> table, Object... kv) {
        ContentValues v = new ContentValues();
        // Every value is stored as text through String.valueOf. SQLite's type affinity turns "5"
        // back into an integer in INTEGER columns.
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
        return resolver.insert(uri(table), v);
    }

    @Test
    public void createsThreeTablesOfVersion3() {
        insert(RadioChannelsTable.class, "display_name", "beta");
        insert(RadioChannelsTable.class, "display_name", "Alpha");
        insert(RegionsTable.class, "display_name", "Kayes");
        // user_version is the schema version SQLite stores in the file, and 3 is the one expected
        // after creation.
        assertEquals(Collections.singletonList("3"), sql("PRAGMA user_version"));
        assertEquals(Arrays.asList("_id", "channel_id", "created_at", "dial", "display_name", "favorite", "last_played",
                "local_image_file", "logo_uri", "region_id", "updated_at"), columns("radio_channels"));
        assertEquals(REGIONS, columns("regions"));
        assertEquals(Arrays.asList("_id", "channel_id", "item_order", "type", "url"), columns("channel_urls"));
        List<String> indexed = sql("SELECT m.name || '.' || ii.name FROM sqlite_master m, pragma_index_list(m.name) il,"
                + " pragma_index_info(il.name) ii WHERE m.type = 'table' ORDER BY 1");
        assertEquals(Arrays.asList("channel_urls.channel_id", "channel_urls.item_order", "channel_urls.url",
                "radio_channels.channel_id", "radio_channels.region_id", "regions.last_update", "regions.sub_channel_count"), indexed);
        // NOT NULL columns take their defaults; the default sort order is by name, case-insensitive
        Cursor c = resolver.query(uri(RadioChannelsTable.class), new String[]{"display_name", "favorite", "region_id",
                "last_played", "created_at"}, null, null, null);
        assertTrue(c.moveToFirst());
        // The first row is Alpha. With no values given, favorite reads 0, region_id -1,
        // last_played 0 and created_at 0.
        assertEquals("Alpha 0 -1 0 0", c.getString(0) + " " + c.getLong(1) + " " + c.getLong(2) + " " + c.getLong(3) + " " + c.getLong(4));
        c.close();
        assertEquals(Arrays.asList("Alpha", "beta"), texts(resolver.query(uri(RadioChannelsTable.class), new String[]{"display_name"}, null, null, null)));
        assertEquals(Collections.singletonList("0 0"), sql("SELECT sub_channel_count || ' ' || last_update FROM regions"));
    }

    @Test
    public void replaceRawSqlAndLimitFlagsAndNotifications() {
        // A one-element array lets the anonymous observer count. notifyForDescendants is true, so
        // changes made through item URIs are counted too.
        final int[] changes = new int[1];
        resolver.registerContentObserver(uri(RadioChannelsTable.class), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        Uri row = insert(RadioChannelsTable.class, "_id", 5, "display_name", "A");
        assertEquals(1, changes[0]);
        try {
            // A second insert with _id 5 is expected to fail. The next line checks that the row
            // still reads A.
            insert(RadioChannelsTable.class, "_id", 5, "display_name", "B");
        } catch (SQLException expected) {
        }
        assertEquals(Collections.singletonList("A"), texts(resolver.query(row, new String[]{"display_name"}, null, null, null)));
        ContentValues v = new ContentValues();
        v.put("_id", 5);
        v.put("display_name", "C");
        // With the replace flag set, the same _id 5 overwrites the row instead of failing, so the
        // row now reads C.
        assertTrue(resolver.insert(uri(RadioChannelsTable.class, ProviderUris.QUERY_PARAM_REPLACE, ProviderUris.QUERY_FLAG_VALUE), v) != null);
        assertEquals(Collections.singletonList("C"), texts(resolver.query(row, new String[]{"display_name"}, null, null, null)));
        insert(RadioChannelsTable.class, "display_name", "D");
        insert(RadioChannelsTable.class, "display_name", "E");
        // Four notifications: insert A, the replace, D and E. The failed insert added none.
        assertEquals(4, changes[0]);
        v.clear();
        v.put("favorite", 1);
        // The update goes through the item URI and changes exactly that row, which brings the
        // count to 5.
        assertEquals(1, resolver.update(row, v, null, null));
        assertEquals(5, changes[0]);
        assertEquals(Collections.singletonList("1"), sql("SELECT COUNT(*) FROM radio_channels WHERE favorite = ?", "1"));
        // With limit 2, the first two rows of the default order (C, D, E) are returned.
        assertEquals(Arrays.asList("C", "D"), texts(resolver.query(uri(RadioChannelsTable.class, ProviderUris.QUERY_PARAM_LIMIT, "2"),
                new String[]{"display_name"}, null, null, null)));
        // the app reads an item URI
        long region = Long.parseLong(insert(RegionsTable.class, "display_name", "Mopti").getLastPathSegment());
        assertEquals("Mopti", RadioChannelsProvider.getRegionName(app, region));
    }

    private void oldDatabase(int version, String... statements) {
        // Any database left by an earlier step is deleted, so only the given statements and the
        // one Old row make up the old file.
        app.deleteDatabase("radio-channels.sqlite");
        File file = app.getDatabasePath("radio-channels.sqlite");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String s : statements) db.execSQL(s);
        db.execSQL("INSERT INTO radio_channels (display_name, channel_id) VALUES ('Old', 101)");
        // The version is written before closing, and it decides which upgrade the provider will
        // run.
        db.setVersion(version);
        db.close();
        // The provider is created over the old file; the first query below opens the database and
        // upgrades it.
        Robolectric.buildContentProvider(RadioChannelsProvider.class).create(AUTHORITY);
    }

    @Test
    public void upgradesFromVersions1And2() {
        // The closing parenthesis is left off so that version 2 can add region_id before closing
        // the statement.
        String channels1 = "CREATE TABLE radio_channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, dial TEXT,"
                + " channel_id INTEGER, logo_uri TEXT, local_image_file TEXT, favorite INTEGER NOT NULL DEFAULT 0,"
                + " created_at INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL DEFAULT 0";
        String urls = "CREATE TABLE channel_urls (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, item_order INTEGER,"
                + " type TEXT, url TEXT)";
        oldDatabase(1, channels1 + ")", urls);
        // From version 1 the upgrade adds region_id and last_played, removes the old rows, creates
        // regions, and starts TempFileCleanerService.
        assertTrue(columns("radio_channels").containsAll(Arrays.asList("region_id", "last_played")));
        assertEquals(Collections.emptyList(), sql("SELECT display_name FROM radio_channels"));
        assertEquals(REGIONS, columns("regions"));
        assertEquals(TempFileCleanerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        oldDatabase(2, channels1 + ", region_id INTEGER NOT NULL DEFAULT -1)", urls,
                "CREATE TABLE regions (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " sub_channel_count INTEGER NOT NULL DEFAULT 0, last_update INTEGER NOT NULL DEFAULT 0)");
        // From version 2 the Old row is kept, with region_id -1 and last_played 0 after the
        // upgrade.
        assertEquals(Collections.singletonList("Old -1 0"), sql("SELECT display_name || ' ' || region_id || ' ' || last_played FROM radio_channels"));
        // The insert sets last_played, so the upgraded table has to accept that column. The
        // version then reads 3.
        insert(RadioChannelsTable.class, "display_name", "New", "last_played", 9);
        assertEquals(Collections.singletonList("3"), sql("PRAGMA user_version"));
    }

    @Test
    public void settingsKeptAcrossNewProviderInstance() {
        // -1 is read for a region id that has never been set.
        assertEquals(-1, AppPreferences.getLastWorkingRadioRegionId(app));
        AppPreferences.incrementStartCount(app);
        AppPreferences.incrementStartCount(app);
        AppPreferences.setLastWorkingRadioRegionId(app, 3);
        AppPreferences.setAcceptedToRateApp(app, true);
        AppPreferences.setLastAppUse(app, 1234567890123L);
        AppWidgetsSettings.setRadioChannelId(app, 7, 101);
        // The second call for widget 7 replaces the first, so 102 is read back.
        AppWidgetsSettings.setRadioChannelId(app, 7, 102);

        // New provider instances are created for both settings authorities, and every value set
        // above must still read back afterwards.
        Robolectric.buildContentProvider(SimpleSettingsProvider.class).create("com.internetradio.Mali.SimpleSettingsProvider");
        Robolectric.buildContentProvider(AppWidgetsSettings.class).create("com.internetradio.Mali.AppWidgetsSettings");
        assertEquals(2, AppPreferences.getStartCount(app));
        assertEquals(3, AppPreferences.getLastWorkingRadioRegionId(app));
        assertTrue(AppPreferences.isAcceptedToRateApp(app));
        assertEquals(1234567890123L, AppPreferences.getLastAppUse(app));
        // Values never set read -1, both here and for widget 8.
        assertEquals(-1, AppPreferences.getLastPlayingChannelId(app));
        assertEquals(102, AppWidgetsSettings.getRadioChannelId(app, 7));
        assertEquals(-1, AppWidgetsSettings.getRadioChannelId(app, 8));
    }

    /** The updater's chain: the cleaner deletes the logos, then a batch deletes the channels, then another their URLs. */
    @Test
    public void cleanerThenBatchesThenPostPendingIntents() {
        Host host = new Host();
        // Two files are obtained under "logos", and only logo is handed to the cleaner, so other
        // must survive.
        File logo = TempFileProvider.obtainFile(app, Long.MAX_VALUE, "logos");
        File other = TempFileProvider.obtainFile(app, Long.MAX_VALUE, "logos");
        Uri gone = insert(RadioChannelsTable.class, "display_name", "Gone", "channel_id", 1);
        Uri kept = insert(RadioChannelsTable.class, "display_name", "Kept", "channel_id", 2);
        insert(ChannelUrlsTable.class, "channel_id", 1, "url", "http://api.example/a");
        insert(ChannelUrlsTable.class, "channel_id", 2, "url", "http://api.example/b");

        // The chain is built from its end backwards: the URL deletion first, because the channel
        // batch names it as its post intent.
        PendingIntent deleteUrls = CPOExecutor.IntentBuilder.newInstance(app, "urls", AUTHORITY)
                .addOperation(ProviderOperations.delete(uri(ChannelUrlsTable.class), "channel_id IN (1)").build())
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        CPOExecutor.IntentBuilder channels = CPOExecutor.IntentBuilder.newInstance(app, "channels", AUTHORITY)
                .addOperations(ProviderOperations.toList(ProviderOperations.delete(gone).build(),
                        ProviderOperations.update(kept).withValue("favorite", 1).build()))
                .addPostPendingIntents(deleteUrls);
        // The cleaner runs first and its post intent starts the channel batch. That batch's post
        // intent in turn starts the URL deletion for channel_id 1.
        TempFileCleanerService.Builder.of(app).addFiles(Collections.singletonList(logo.getPath()))
                .addPostPendingIntents(channels.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)).startService();

        // Waiting for one URL row left means the last step ran. The assertions that follow then
        // check the earlier steps.
        assertTrue(host.runUntil(() -> sql("SELECT url FROM channel_urls").size() == 1, 10000));
        assertFalse(logo.exists());
        assertTrue(other.exists());
        assertEquals(Collections.singletonList("Kept 1"), sql("SELECT display_name || ' ' || favorite FROM radio_channels"));
        assertEquals(Collections.singletonList("http://api.example/b"), sql("SELECT url FROM channel_urls"));
    }
}
