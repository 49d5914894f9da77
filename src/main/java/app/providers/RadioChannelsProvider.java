/*
 * Defines the SQLite schema and upgrade path of a content provider for radio channels, their
 * regions and their stream URLs, and looks up a region's display name through the content
 * resolver. The three nested interfaces describe tables through annotations. The file name and
 * version returned here tell the base class which database to open and when onUpgradeDatabase must
 * run. Upgrades change tables in place with ALTER TABLE so existing rows survive, except that
 * channel rows are deleted when coming from version 1.
 */
package app.providers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.tfp.TempFileCleanerService;

public class RadioChannelsProvider extends SimpleProvider {

    /**
     * Resolves a region id through the single-item URI of the regions table and reads display_name
     * from the first row. Returns null when the cursor is null or has no row, for example for the
     * default region id -1 unless a region with that id exists.
     */
    public static String getRegionName(final Context context, final long regionId) {
        String retVal = null;

        final Uri uri = ProviderUris.getContentItemUri(context, RadioChannelsProvider.class, RegionsTable.class,
                                                              regionId);
        final Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        try {
            if (c != null && c.moveToFirst())
                retVal = c.getString(c.getColumnIndex(RegionsTable.COLUMN_DISPLAY_NAME));
        } finally {
            // The cursor is closed in finally, so it is released even when reading the column
            // throws.
            if (c != null)
                c.close();
        }

        return retVal;
    }//getRegionName()

    @Override
    protected String getDatabaseFileName() {
        return "radio-channels.sqlite";
    }

    @Override
    protected int getDatabaseVersion() {
        // Each increase of this number needs matching steps in onUpgradeDatabase for every older
        // version.
        return 3;
    }

    @Override
    protected void onUpgradeDatabase(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The base upgrade runs first, before the steps specific to this database.
        super.onUpgradeDatabase(db, oldVersion, newVersion);

        // Going from version 1 to 2 or 3 deletes all channels, starts a temp-file cleanup for the
        // given file id, adds region_id and creates the regions table. Any other target version
        // from 1 does nothing in this switch.
        switch (oldVersion) {
            case 1:
                switch (newVersion) {
                    case 2:
                    case 3:
                        db.delete(RadioChannelsTable.TABLE_NAME, null, null);
                        TempFileCleanerService.Builder.of(getContext())
                                              .setFileId("e3561732-39d8-4887-8eb2-84f06046262f")
                                              .start();
                        // The type, NOT NULL and default -1 here mirror the @Column on
                        // COLUMN_REGION_ID, so keep both in step when changing either.
                        db.execSQL(Strings.joinWithSpaces(
                                "ALTER", "TABLE", RadioChannelsTable.TABLE_NAME,
                                "ADD", "COLUMN",
                                RadioChannelsTable.COLUMN_REGION_ID, "INTEGER", "NOT", "NULL", "DEFAULT",
                                -1L
                        ));
                        // This switch only matches oldVersion 1, so going from 1 to 3 runs this
                        // block and then adds last_played below, while going from 2 to 3 only adds
                        // last_played.
                        db.execSQL(getCreateTableStatement(RegionsTable.class));
                }
        }

        /*
         * Old versions 1 and 2 get the "last played" column.
         */
        if (oldVersion == 1 || oldVersion == 2)
            db.execSQL(Strings.joinWithSpaces(
                    "ALTER", "TABLE", RadioChannelsTable.TABLE_NAME,
                    "ADD", "COLUMN",
                    RadioChannelsTable.COLUMN_LAST_PLAYED, "INTEGER", "NOT", "NULL", "DEFAULT",
                    0L
            ));
    }//onUpgradeDatabase()


    /**
     * Rows are ordered by display_name compared case-insensitively through COLLATE NOCASE.
     */
    @Table(name = RadioChannelsTable.TABLE_NAME, defaultSortOrder = "display_name COLLATE NOCASE")
    public interface RadioChannelsTable extends BaseTable {

        String TABLE_NAME = "radio_channels";


        @Column(type = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";

        @Column(type = Column.Type.TEXT)
        String COLUMN_DIAL = "dial";

        @Column(type = Column.Type.INTEGER, indexed = true)
        String COLUMN_CHANNEL_ID = "channel_id";

        @Column(type = Column.Type.TEXT)
        String COLUMN_LOGO_URI = "logo_uri";

        @Column(type = Column.Type.TEXT)
        String COLUMN_LOCAL_IMAGE_FILE = "local_image_file";

        @Column(type = Column.Type.INTEGER, notNull = true, defaultValue = 0L)
        String COLUMN_FAVORITE = "favorite";

        @Column(type = Column.Type.INTEGER, notNull = true, defaultValue = 0L)
        String COLUMN_CREATED_AT = "created_at";

        @Column(type = Column.Type.INTEGER, notNull = true, defaultValue = 0L)
        String COLUMN_UPDATED_AT = "updated_at";

        /**
         * Upgraded databases get this column from the ALTER TABLE in onUpgradeDatabase, with the
         * same NOT NULL default 0.
         */
        @Column(type = Column.Type.INTEGER, notNull = true, defaultValue = 0L)
        String COLUMN_LAST_PLAYED = "last_played";


        /**
         * Value is in table {@link RegionsTable}.
         */
        @Column(type = Column.Type.INTEGER, indexed = true, notNull = true, defaultValue = -1L)
        String COLUMN_REGION_ID = "region_id";

    }//RadioChannelsTable

    @Table(name = RegionsTable.TABLE_NAME, defaultSortOrder = "display_name COLLATE NOCASE")
    public interface RegionsTable extends BaseTable {

        String TABLE_NAME = "regions";

        @Column(type = Column.Type.TEXT)
        String COLUMN_DISPLAY_NAME = "display_name";

        @Column(type = Column.Type.INTEGER, indexed = true, notNull = true, defaultValue = 0L)
        String COLUMN_SUB_CHANNEL_COUNT = "sub_channel_count";

        @Column(type = Column.Type.INTEGER, indexed = true, notNull = true, defaultValue = 0L)
        String COLUMN_LAST_UPDATE = "last_update";

    }//RegionsTable

    /**
     * Rows point to a channel through channel_id. No upgrade step touches this table.
     */
    @Table(name = "channel_urls")
    public interface ChannelUrlsTable extends BaseTable {

        @Column(type = Column.Type.INTEGER, indexed = true)
        String COLUMN_CHANNEL_ID = "channel_id";

        @Column(type = Column.Type.INTEGER, indexed = true)
        String COLUMN_ITEM_ORDER = "item_order";

        @Column(type = Column.Type.TEXT)
        String COLUMN_TYPE = "type";

        @Column(type = Column.Type.TEXT, indexed = true)
        String COLUMN_URL = "url";

    }//ChannelUrlsTable

}
