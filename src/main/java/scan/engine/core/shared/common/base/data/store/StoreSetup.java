package scan.engine.core.shared.common.base.data.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.barcode.qr.scanner.reader.pro.data.history.HistoryStore;

/**
 * Owns the app's history database: one SQLite file whose single table holds the scanned, created
 * and favorite histories. MainActivity calls init at start-up; any HistoryStore that needs the
 * database before that (a screen started on its own) sets it up through getDatabase.
 */
public final class StoreSetup {
    private static final String DATABASE_NAME = "history.db";
    private static final int DATABASE_VERSION = 1;

    private static Context appContext;
    private static SQLiteOpenHelper helper;

    private StoreSetup() {
    }

    // Opens the database, creating its table on the first run
    public static void init(Context context) {
        getDatabase(context);
    }

    /**
     * The one open database of the running application. The helper is made again only when the
     * application itself is another one (a new process, or a new test application).
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        Context app = context.getApplicationContext();
        if (helper == null || appContext != app) {
            appContext = app;
            helper = new SQLiteOpenHelper(app, DATABASE_NAME, null, DATABASE_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL(HistoryStore.CREATE_TABLE);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }
}
