/*
 * Keeps the scanned, created and favorite histories as rows of one SQLite table. Each row is
 * tagged with the enum name of its history, and every query, update and delete here filters on
 * that tag. Records go in through addItem and come back one column at a time: each getter runs its
 * own query ordered by _id, so the lists line up by index only while no write happens between the
 * calls. Edits and deletes match rows by the id field within the tag, and the batch methods wrap
 * the single-row calls in one transaction. StoreSetup supplies the database and runs CREATE_TABLE
 * when the file is first made.
 */
package app.barcode.qr.scanner.reader.pro.data.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import scan.engine.core.shared.common.base.data.store.StoreSetup;

/**
 * One history (scanned, created or favorites) in the shared history table. A record is nine
 * strings, always in this order: id, format, result, title, dateTime, colour, storeImage,
 * favorite, imagePath. Records are addressed by their id; the getters return one field of every
 * record, oldest first.
 */
public class HistoryStore {

    /**
     * Its name() is what gets stored in the kind column, so renaming a constant hides the rows
     * saved under the old name.
     */
    public enum HistoryType {
        SCANNED_HISTORY, CREATED_HISTORY, FAVORITES_HISTORY
    }

    private static final String TABLE = "history";
    private static final String KIND = "kind";
    // The nine fields of a record, in record order
    private static final String[] FIELDS = {"id", "format", "result", "title", "date_time",
            "colour", "store_image", "favorite", "image_path"};

    // _id keeps the insertion order, so sorting on it gives oldest first
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + KIND + " TEXT NOT NULL, "
            + "id TEXT, format TEXT, result TEXT, title TEXT, date_time TEXT, "
            + "colour TEXT, store_image TEXT, favorite TEXT, image_path TEXT)";

    /**
     * Holds the application context rather than the caller's, so a store kept after its activity
     * ends does not hold that activity.
     */
    private final Context context;
    private final String kind;

    public HistoryStore(Context context, HistoryType type) {
        this.context = context.getApplicationContext();
        this.kind = type.name();
    }

    private SQLiteDatabase database() {
        return StoreSetup.getDatabase(context);
    }

    public void addItem(String id, String format, String result, String title, String dateTime,
                        String colour, String storeImage, String favorite, String imagePath) {
        // The values are in the same order as FIELDS, so values[i] lands in column FIELDS[i]. A
        // null value is stored as SQL NULL and read back as null.
        String[] values = {id, format, result, title, dateTime, colour, storeImage, favorite, imagePath};
        ContentValues row = new ContentValues();
        row.put(KIND, kind);
        for (int i = 0; i < FIELDS.length; i++) {
            row.put(FIELDS[i], values[i]);
        }
        // Nothing checks for an existing id, so adding the same id twice gives two rows, and later
        // edits and deletes by that id reach both.
        database().insert(TABLE, null, row);
    }

    // One field of every record of this history, oldest first
    private ArrayList<String> getField(String field) {
        // A history with no rows gives an empty list, not null.
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = database().query(TABLE, new String[]{field}, KIND + " = ?",
                new String[]{kind}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public ArrayList<String> getIds() {
        return getField(FIELDS[0]);
    }

    public ArrayList<String> getFormats() {
        return getField(FIELDS[1]);
    }

    public ArrayList<String> getResults() {
        return getField(FIELDS[2]);
    }

    public ArrayList<String> getTitles() {
        return getField(FIELDS[3]);
    }

    public ArrayList<String> getDateTimes() {
        return getField(FIELDS[4]);
    }

    public ArrayList<String> getColors() {
        return getField(FIELDS[5]);
    }

    public ArrayList<String> getStoredFlags() {
        return getField(FIELDS[6]);
    }

    public ArrayList<String> getFavorites() {
        return getField(FIELDS[7]);
    }

    public ArrayList<String> getImagePaths() {
        return getField(FIELDS[8]);
    }

    public void deleteItem(String id) {
        // An unknown id deletes nothing and raises no error.
        database().delete(TABLE, KIND + " = ? AND id = ?", new String[]{kind, id});
    }

    public void deleteItems(List<String> ids) {
        // deleteItem fetches the database again, but StoreSetup returns the same open instance
        // while the application is unchanged. So these deletes fall inside this transaction and
        // are committed together or not at all.
        SQLiteDatabase db = database();
        db.beginTransaction();
        try {
            for (String id : ids) {
                deleteItem(id);
            }
            // This line is skipped when a delete throws, so endTransaction then rolls back every
            // delete of the batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAll() {
        database().delete(TABLE, KIND + " = ?", new String[]{kind});
    }

    private void setField(String id, String field, String value) {
        ContentValues row = new ContentValues();
        row.put(field, value);
        // Because of the kind condition, rows of other histories with the same id stay untouched,
        // and an unknown id updates nothing.
        database().update(TABLE, row, KIND + " = ? AND id = ?", new String[]{kind, id});
    }

    public void setTitle(String id, String title) {
        setField(id, FIELDS[3], title);
    }

    // value is "true" or "false"
    public void setFavorite(String id, String value) {
        setField(id, FIELDS[7], value);
    }

    public void updateFavorites(List<String> ids, String value) {
        SQLiteDatabase db = database();
        db.beginTransaction();
        try {
            for (String id : ids) {
                setFavorite(id, value);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
