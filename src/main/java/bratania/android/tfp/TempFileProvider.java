package bratania.android.tfp;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Gives temporary files in the app's files, in groups. A file's name starts with the time its lifetime is over, so
 * {@link TempFileCleanerService} can delete a group's files whose lifetime is over.
 */
public final class TempFileProvider {

    private static final String DIRECTORY_NAME = "tfp";

    /**
     * Creates a new, empty file in a group.
     *
     * @param lifetimeMs how long the file is kept, in milliseconds ({@link Long#MAX_VALUE}: for ever).
     * @param groupId    the group's ID.
     * @return the file, or {@code null} if it cannot be created.
     */
    public static File obtainFile(Context context, long lifetimeMs, String groupId) {
        final long now = System.currentTimeMillis();
        // Clamps instead of overflowing. With now = 1000 and lifetimeMs = Long.MAX_VALUE the sum
        // would wrap to a negative time and the file would look expired at once; it gets
        // Long.MAX_VALUE instead.
        final long expiryTime = lifetimeMs > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + lifetimeMs;

        final File directory = getGroupDirectory(context, groupId);
        // The result is ignored. If the directory cannot be made, createNewFile throws and null is
        // returned.
        directory.mkdirs();
        // The name is "<expiryTime>_<uuid>", for example "5000_…". deleteExpiredFiles parses the
        // digits before the first '_'.
        final File file = new File(directory, expiryTime + "_" + UUID.randomUUID());
        try {
            if (file.createNewFile())
                return file;
        } catch (IOException e) {
            Log.e("TempFileProvider", e.getMessage(), e);
        }

        return null;
    }//obtainFile()

    /**
     * Deletes a file.
     *
     * @return {@code true} if the file was deleted.
     */
    public static boolean deleteFile(Context context, File file) {
        return file.delete();
    }//deleteFile()

    /**
     * Deletes the files of a group whose lifetime is over.
     */
    static void deleteExpiredFiles(Context context, String groupId) {
        // Null when the group directory does not exist or cannot be listed.
        final File[] files = getGroupDirectory(context, groupId).listFiles();
        if (files == null)
            return;

        final long now = System.currentTimeMillis();
        for (File file : files) {
            final String name = file.getName();
            final int separator = name.indexOf('_');
            try {
                // Names with no '_' or a leading '_' are kept. A non-numeric prefix is logged and
                // the file kept.
                if (separator > 0 && Long.parseLong(name.substring(0, separator)) <= now)
                    deleteFile(context, file);
            } catch (NumberFormatException e) {
                Log.e("TempFileProvider", e.getMessage(), e);
            }
        }//for
    }//deleteExpiredFiles()

    private static File getGroupDirectory(Context context, String groupId) {
        // The group ID is used as a path segment under files/tfp.
        return new File(new File(context.getFilesDir(), DIRECTORY_NAME), groupId);
    }//getGroupDirectory()

}//TempFileProvider
