package bratania.android.simpleprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.utils.Strings;

/**
 * A content provider over one SQLite database.
 * <p>
 * Its tables are the public nested interfaces (or classes) of the provider class annotated with {@link Table}; their
 * columns are the String constants annotated with {@link Column}, plus {@code _id INTEGER PRIMARY KEY AUTOINCREMENT}
 * (see {@link bratania.android.simpleprovider.database.BaseTable}). URIs are {@code content://authority/table[/id]}
 * (see {@link ProviderUris}), with the query parameters {@link ProviderUris#QUERY_PARAM_REPLACE},
 * {@link ProviderUris#QUERY_PARAM_USE_RAW_SQL} and {@link ProviderUris#QUERY_PARAM_LIMIT}.
 * </p>
 * <p>
 * Writes notify the table's URI; cursors watch it.
 * </p>
 */
public abstract class SimpleProvider extends ContentProvider {

    /**
     * Gets the CREATE TABLE statement of a table class.
     */
    public static String getCreateTableStatement(Class<?> table) {
        final StringBuilder sql = new StringBuilder(Strings.joinWithSpaces(
                "CREATE", "TABLE", table.getAnnotation(Table.class).name(), '(',
                BaseColumns._ID, "INTEGER", "PRIMARY", "KEY", "AUTOINCREMENT"));
        // getFields also returns _ID, inherited through BaseTable, but it has no @Column and is
        // skipped. That is why _id is written out above. getFields gives no fixed order, so
        // columns should be read by name, not by position.
        for (Field field : table.getFields()) {
            final Column column = field.getAnnotation(Column.class);
            if (column == null)
                continue;

            sql.append(',').append(Strings.joinWithSpaces(getColumnName(field), column.type()));
            // defaultValue is a long, so even a NOT NULL TEXT column gets a numeric DEFAULT, e.g.
            // DEFAULT 0.
            if (column.notNull())
                sql.append(' ').append(Strings.joinWithSpaces("NOT", "NULL", "DEFAULT", column.defaultValue()));
        }//for

        return sql.append(')').toString();
    }//getCreateTableStatement()

    /**
     * Gets the CREATE INDEX statements of the indexed columns of a table class.
     */
    private static List<String> getCreateIndexStatements(Class<?> table) {
        final String tableName = table.getAnnotation(Table.class).name();
        final List<String> result = new ArrayList<String>();
        for (Field field : table.getFields()) {
            final Column column = field.getAnnotation(Column.class);
            if (column == null || !column.indexed())
                continue;

            final String columnName = getColumnName(field);
            // The index is named table__column, e.g. settings__key. It does not enforce
            // uniqueness.
            result.add(Strings.joinWithSpaces("CREATE", "INDEX", tableName + "__" + columnName,
                    "ON", tableName, '(', columnName, ')'));
        }//for

        return result;
    }//getCreateIndexStatements()

    private static String getColumnName(Field field) {
        try {
            // The field is read with no instance, so only static fields work. A value that is not
            // a String throws ClassCastException.
            return (String) field.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(field.toString(), e);
        }
    }//getColumnName()

    /**
     * Table names to their classes.
     */
    private final Map<String, Class<?>> tables = new HashMap<String, Class<?>>();

    private SQLiteOpenHelper databaseHelper;

    /**
     * Gets the name of the database file.
     */
    protected abstract String getDatabaseFileName();

    /**
     * Gets the version of the database.
     */
    protected abstract int getDatabaseVersion();

    /**
     * Called when the database is upgraded from {@code oldVersion} to {@code newVersion}. Does nothing by default.
     */
    protected void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
    }//onUpgradeDatabase()

    @Override
    public boolean onCreate() {
        // getClasses returns public member classes, inherited ones included, so a subclass gets
        // its parent's tables. Non-public nested classes are never tables. Two tables with the
        // same name keep only the later one.
        for (Class<?> table : getClass().getClasses()) {
            final Table annotation = table.getAnnotation(Table.class);
            if (annotation != null)
                tables.put(annotation.name(), table);
        }//for

        // The helper opens the file lazily, on the first getReadableDatabase or
        // getWritableDatabase call.
        databaseHelper = new SQLiteOpenHelper(getContext(), getDatabaseFileName(), null, getDatabaseVersion()) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                // This runs only when the file is new. It creates every table in the map, so the
                // map must be filled first.
                for (Class<?> table : tables.values()) {
                    db.execSQL(getCreateTableStatement(table));
                    for (String sql : getCreateIndexStatements(table))
                        db.execSQL(sql);
                }//for
            }//onCreate()

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Tables added in a later version are not created here, so a subclass's
                // onUpgradeDatabase must create them.
                onUpgradeDatabase(db, oldVersion, newVersion);
            }//onUpgrade()

        };

        return true;
    }//onCreate()

    @Override
    public String getType(Uri uri) {
        return null;
    }//getType()

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final String table = getTableName(uri);
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();

        final Cursor cursor;
        // Only the exact text "true" turns this on. Then the selection is the whole query, and
        // projection, sort order, limit and the row id are ignored.
        if (ProviderUris.QUERY_FLAG_VALUE.equals(uri.getQueryParameter(ProviderUris.QUERY_PARAM_USE_RAW_SQL)))
            cursor = db.rawQuery(selection, selectionArgs);
        else {
            if (TextUtils.isEmpty(sortOrder)) {
                // Not null here, because getTableName accepted only names in the map.
                sortOrder = tables.get(table).getAnnotation(Table.class).defaultSortOrder();
                // An empty default is turned into null, so no ORDER BY is added.
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = null;
            }
            // The limit text is passed as given; when the parameter is absent it is null and means
            // no limit.
            cursor = db.query(table, projection, getSelection(uri, selection), getSelectionArgs(uri, selectionArgs),
                    null, null, sortOrder, uri.getQueryParameter(ProviderUris.QUERY_PARAM_LIMIT));
        }

        if (cursor != null)
            cursor.setNotificationUri(getContext().getContentResolver(), getTableUri(uri));
        return cursor;
    }//query()

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final String table = getTableName(uri);
        final int conflictAlgorithm = ProviderUris.QUERY_FLAG_VALUE.equals(uri.getQueryParameter(ProviderUris.QUERY_PARAM_REPLACE))
                ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE;
        final long id = databaseHelper.getWritableDatabase().insertWithOnConflict(table, null, values, conflictAlgorithm);
        // insertWithOnConflict gives -1 on failure; then nothing is notified.
        if (id == -1)
            return null;

        notifyChange(uri);
        // Any id segment in the given URI is ignored; the new row's id goes on the table URI.
        return ContentUris.withAppendedId(getTableUri(uri), id);
    }//insert()

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int count = databaseHelper.getWritableDatabase().update(getTableName(uri), values,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        if (count > 0)
            notifyChange(uri);
        return count;
    }//update()

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int count = databaseHelper.getWritableDatabase().delete(getTableName(uri),
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        if (count > 0)
            notifyChange(uri);
        return count;
    }//delete()

    /**
     * Applies the operations in one transaction.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Each operation calls this provider's insert, update or delete. These get the same
            // database from the helper and run on this thread, so they join the transaction. If
            // one throws, setTransactionSuccessful is skipped and endTransaction rolls back the
            // whole batch.
            final ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }//applyBatch()

    /**
     * Gets the table name of a URI: its first path segment.
     *
     * @throws IllegalArgumentException if the provider has no such table.
     */
    private String getTableName(Uri uri) {
        final List<String> segments = uri.getPathSegments();
        // Only the first segment names the table; a second one is the row id, and any others are
        // ignored.
        if (segments.isEmpty() || !tables.containsKey(segments.get(0)))
            throw new IllegalArgumentException("Unknown URI: " + uri);
        return segments.get(0);
    }//getTableName()

    /**
     * Gets the URI of the whole table of a URI, without id and query.
     */
    private Uri getTableUri(Uri uri) {
        // Built afresh so the id, other segments and query parameters are dropped, and every write
        // notifies the same URI.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(uri.getAuthority())
                .appendPath(getTableName(uri)).build();
    }//getTableUri()

    /**
     * The selection, limited to the row of an item URI. The id goes first in the selection arguments.
     */
    private static String getSelection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2)
            return selection;
        // For example, .../settings/5 with "key=?" gives "_id=? AND (key=?)". The parentheses stop
        // an OR in the caller's selection from widening past the row.
        return TextUtils.isEmpty(selection) ? BaseColumns._ID + "=?"
                : BaseColumns._ID + "=? AND (" + selection + ')';
    }//getSelection()

    private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2)
            return selectionArgs;

        final int count = selectionArgs == null ? 0 : selectionArgs.length;
        final String[] result = new String[count + 1];
        // The id goes first to match the "_id=?" that getSelection puts first. Null arguments give
        // just ["5"].
        result[0] = uri.getPathSegments().get(1);
        if (count > 0)
            System.arraycopy(selectionArgs, 0, result, 1, count);
        return result;
    }//getSelectionArgs()

    private void notifyChange(Uri uri) {
        // A null observer means every registered observer is told.
        getContext().getContentResolver().notifyChange(getTableUri(uri), null);
    }//notifyChange()

}//SimpleProvider
