package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

/**
 * Stand-in for SQLCipher's SQLiteDatabase (net.zetetic:android-database-sqlcipher), whose native
 * library is built for Android devices only and can't load in Robolectric's JVM. It holds just the
 * members the app calls and hands the work on to Android's own android.database.sqlite
 * SQLiteDatabase. It reads plain SQLite files only: the data this project serves isn't encrypted.
 */
public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * SQLCipher loads its native libraries here; Android's SQLite needs nothing loaded.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Opens the file, creating it when missing. Only an empty key can be taken, since the stand-in
     * has no cipher.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password) {
        if (password != null && !password.isEmpty()) {
            throw new UnsupportedOperationException("Encrypted databases are not supported by this stand-in");
        }
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }
}
