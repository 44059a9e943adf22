/*
 * Caches one factory per database file name and opens that file from the app's databases folder on
 * demand.
 */
package data;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * One factory per database name, opening that file from the app's database folder.
 */
public class DatabaseFactory {
    /**
     * Keyed by name; the first context given for a name is the one kept, and later ones are
     * ignored.
     */
    private static final Map<String, DatabaseFactory> factories = new HashMap<String, DatabaseFactory>();
    private final Context context;
    private final String name;

    private DatabaseFactory(Context context, String name) {
        // Holds the application context so a cached factory keeps no activity alive.
        this.context = context.getApplicationContext();
        this.name = name;
    }

    public static synchronized DatabaseFactory getInstance(Context context, String name) {
        DatabaseFactory factory = factories.get(name);
        if (factory == null) {
            factory = new DatabaseFactory(context, name);
            factories.put(name, factory);
        }
        return factory;
    }

    /**
     * The data this project serves isn't encrypted, so it opens with no key.
     */
    public SQLiteDatabase getDatabase() {
        // Opens the file again on every call, creating it if absent, rather than reusing a handle.
        return SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), "");
    }
}
