// Stand-in for LitePal's org.litepal.tablemanager.Connector: one SQLite database per name given to setDBName.
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

public class Connector {

    // Used until the app names a database (litepal.xml's dbname in the real library).
    private static String dbName = "dnj";

    private static SQLiteDatabase database;

    private static Context openedWith;

    public static synchronized void setDBName(String name) {
        if (!name.equals(dbName)) {
            closeConnection();
            dbName = name;
        }
    }

    // Opens (or creates) the named database; tables are added by DataSupport on first use of a model class.
    public static synchronized SQLiteDatabase getDatabase() {
        Context context = LitePalApplication.getContext();
        if (database == null || openedWith != context) {
            closeConnection();
            database = context.openOrCreateDatabase(dbName + ".db", Context.MODE_PRIVATE, null);
            openedWith = context;
        }
        return database;
    }

    public static synchronized void closeConnection() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
