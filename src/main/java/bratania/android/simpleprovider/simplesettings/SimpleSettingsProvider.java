package bratania.android.simpleprovider.simplesettings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;

/**
 * A provider of key/value settings, kept in one table ({@link Settings}). Values are stored as text.
 * <p>
 * A subclass with its own database file (see {@link #getDatabaseFileName()}) keeps another set of settings; pass its
 * class to the methods of {@link Settings} that take a provider class.
 * </p>
 */
public class SimpleSettingsProvider extends SimpleProvider {

    @Override
    protected String getDatabaseFileName() {
        // Changing this name makes the provider open a new, empty database.
        return "simple-settings.sqlite";
    }//getDatabaseFileName()

    @Override
    protected int getDatabaseVersion() {
        // Raising this calls onUpgradeDatabase, which does nothing here, so the settings table is
        // left as it is.
        return 1;
    }//getDatabaseVersion()

    /**
     * The settings table, and the methods that read and write it.
     */
    @Table(name = Settings.TABLE_NAME)
    public static final class Settings implements BaseTable {

        public static final String TABLE_NAME = "settings";

        /**
         * The index speeds up lookups by key but does not make keys unique; setValue keeps one row
         * per key by updating first.
         */
        @Column(type = Column.Type.TEXT, indexed = true)
        public static final String COLUMN_KEY = "key";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_VALUE = "value";

        private static final String SELECTION_KEY = COLUMN_KEY + "=?";

        public static int getInt(Context context, String key, int defaultValue) {
            final String value = getValue(context, SimpleSettingsProvider.class, key);
            // parseInt throws NumberFormatException if the stored text is not an int, e.g. a long
            // or "null" stored by setValue.
            return value == null ? defaultValue : Integer.parseInt(value);
        }//getInt()

        public static long getLong(Context context, String key, long defaultValue) {
            return getLong(context, SimpleSettingsProvider.class, key, defaultValue);
        }//getLong()

        public static long getLong(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key,
                                   long defaultValue) {
            final String value = getValue(context, providerClass, key);
            return value == null ? defaultValue : Long.parseLong(value);
        }//getLong()

        public static boolean getBoolean(Context context, String key, boolean defaultValue) {
            final String value = getValue(context, SimpleSettingsProvider.class, key);
            // Any stored text other than "true", in any case, gives false, never the default.
            return value == null ? defaultValue : Boolean.parseBoolean(value);
        }//getBoolean()

        public static void setValue(Context context, String key, Object value) {
            setValue(context, SimpleSettingsProvider.class, key, value);
        }//setValue()

        /**
         * Stores the value's text under the key, replacing the one stored before.
         */
        public static void setValue(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key,
                                    Object value) {
            final Uri uri = ProviderUris.getContentUri(context, providerClass, Settings.class);
            final ContentResolver resolver = context.getContentResolver();
            final ContentValues values = new ContentValues();
            // String.valueOf stores a null value as the text "null", which is not the same as a
            // missing key.
            values.put(COLUMN_VALUE, String.valueOf(value));
            // A row is inserted only when no row has the key, so each setValue leaves the key with
            // a row.
            if (resolver.update(uri, values, SELECTION_KEY, new String[]{key}) > 0)
                return;

            values.put(COLUMN_KEY, key);
            resolver.insert(uri, values);
        }//setValue()

        /**
         * Gets the stored text of a key, or {@code null}.
         */
        private static String getValue(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                                       String key) {
            final Cursor cursor = context.getContentResolver().query(
                    ProviderUris.getContentUri(context, providerClass, Settings.class),
                    new String[]{COLUMN_VALUE}, SELECTION_KEY, new String[]{key}, null);
            // The resolver gives null when the provider cannot be reached; this is treated as a
            // missing key.
            if (cursor == null)
                return null;

            try {
                // If several rows have the key, only the first one the query returns is read.
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }//getValue()

    }//Settings

}//SimpleSettingsProvider
