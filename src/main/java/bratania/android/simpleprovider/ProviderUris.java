package bratania.android.simpleprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import bratania.android.simpleprovider.annotation.Table;

/**
 * Builds the URIs of a {@link SimpleProvider}'s tables: {@code content://authority/table[/id]}, and names the query
 * parameters the provider reads.
 */
public final class ProviderUris {

    /**
     * The value that turns a flag parameter on.
     */
    public static final String QUERY_FLAG_VALUE = "true";

    /**
     * Flag: an insert replaces the row it conflicts with.
     */
    public static final String QUERY_PARAM_REPLACE = "8f0c7dd3-8671-464d-982e-fa8d93658938.replace";

    /**
     * Flag: the selection of a query is a whole SQL query, run with the selection arguments.
     */
    public static final String QUERY_PARAM_USE_RAW_SQL = "8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql";

    /**
     * A number: the most rows a query gives.
     */
    public static final String QUERY_PARAM_LIMIT = "8f0c7dd3-8671-464d-982e-fa8d93658938.limit";

    /**
     * Gets the URI of a table of a provider.
     */
    public static Uri getContentUri(Context context, Class<? extends SimpleProvider> providerClass, Class<?> table) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(ProviderAuthorities.getAuthority(context, providerClass))
                .appendPath(table.getAnnotation(Table.class).name())
                .build();
    }//getContentUri()

    /**
     * Gets the URI of one row of a table of a provider.
     */
    public static Uri getContentItemUri(Context context, Class<? extends SimpleProvider> providerClass, Class<?> table,
                                        long id) {
        return ContentUris.withAppendedId(getContentUri(context, providerClass, table), id);
    }//getContentItemUri()

}//ProviderUris
