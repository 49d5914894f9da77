/*
 * Thin static shortcuts for building insert, update and delete ContentProviderOperation builders
 * and for gathering finished operations into a list. The selection overloads chain to the plain
 * builders and add a where clause.
 */
package bratania.android.simpleprovider.utils;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;

public final class ProviderOperations {

    public static Builder insert(Uri uri) {

        return ContentProviderOperation.newInsert(uri);
    }//insert()

    public static Builder update(Uri uri) {

        return ContentProviderOperation.newUpdate(uri);
    }//update()

    public static Builder update(Uri uri, String selection) {

        // Passes no selection arguments, so the selection must be complete without placeholders;
        // the delete overload below works the same way.
        return update(uri, selection, null);
    }//update()

    public static Builder update(Uri uri, String selection, String[] selectionArgs) {

        return update(uri).withSelection(selection, selectionArgs);
    }//update()

    public static Builder delete(Uri uri) {

        return ContentProviderOperation.newDelete(uri);
    }//delete()

    public static Builder delete(Uri uri, String selection) {

        return delete(uri, selection, null);
    }//delete()

    public static Builder delete(Uri uri, String selection, String[] selectionArgs) {

        return delete(uri).withSelection(selection, selectionArgs);
    }//delete()

    /**
     * Returns an ArrayList, the type ContentResolver.applyBatch() takes; null or no arguments give
     * an empty list rather than null.
     */
    public static ArrayList<ContentProviderOperation> toList(ContentProviderOperation... operations) {
        ArrayList<ContentProviderOperation> result = new ArrayList<ContentProviderOperation>();
        if (operations != null && operations.length > 0)
            Collections.addAll(result, operations);

        return result;
    }//toList()

}//ProviderOperations
