/*
 * Measures, formats and empties folder trees by walking java.io.File recursively.
 */
package helper;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Sizes and clearing of the downloaded audio folder.
 */
public class FileUtils {
    /**
     * Deletes everything the folder holds and keeps the folder itself.
     */
    public static void clearDirectory(File directory) throws IOException {
        File[] files = directory.listFiles();
        // listFiles returns null for a plain file, a missing path or an unreadable folder.
        if (files == null) {
            throw new IOException("Not a folder: " + directory);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // A folder's contents go first because File.delete fails on a non-empty folder;
                // the first failure stops the walk and leaves the rest.
                clearDirectory(file);
            }
            if (!file.delete()) {
                throw new IOException("Can't delete " + file);
            }
        }
    }

    /**
     * The bytes of all files in the tree.
     */
    public static long getSize(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            // A plain file gives its length, and a missing path gives 0.
            return file.length();
        }
        long size = 0;
        for (File child : files) {
            size += getSize(child);
        }
        return size;
    }

    /**
     * For example 0 gives "0 B", 1536 gives "1.5 KB".
     */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        double value = size;
        // Divides by 1024 until the value is below it, stopping at TB, so 1048576 gives "1.0 MB";
        // below 1024 the byte count prints as a whole number.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? size + " B" : String.format(Locale.ENGLISH, "%.1f %s", value, units[unit]);
    }
}
