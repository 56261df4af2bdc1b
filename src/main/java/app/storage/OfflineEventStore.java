/*
 * Keeps unsent events in one SQLite table as JSON text, each with an autoincrement id and a
 * creation time. One instance exists at a time: initialize closes any previous one, and
 * getInstance returns null until initialize has run. A write batch uses beginWrite, writeEvents
 * and endWrite on the same instance, while readEvents and deleteEvents open their own handles.
 * Reads return ids alongside events, so exactly the rows that were sent can be deleted.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnoro.mkt.mobile.sdk.JsonHandler;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLite store of the events that could not be sent, each kept as its JSON. Writers bracket
 * writeEvents with beginWrite and endWrite, which make one batch a single transaction.
 */
public class OfflineEventStore extends SQLiteOpenHelper {
    private static final String TABLE = "events";

    private static OfflineEventStore instance;

    private final JsonHandler json = new JsonHandler();
    private SQLiteDatabase writeDb;

    private OfflineEventStore(Context context) {
        super(context, "sas_offline_events.db", null, 1);
    }

    public static synchronized void initialize(Context context) {
        if (instance != null) {
            instance.close();
        }
        // The application context is kept so the helper does not hold on to an activity.
        instance = new OfflineEventStore(context.getApplicationContext());
    }

    public static synchronized OfflineEventStore getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER NOT NULL, event TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any schema version change drops the table, so stored events are lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void beginWrite() {
        // writeDb holds this handle until endWrite, so one batch is open at a time per instance.
        writeDb = getWritableDatabase();
        writeDb.beginTransaction();
    }

    /**
     * On a failure the batch's transaction is rolled back before the exception goes on.
     */
    public void writeEvents(List events) {
        try {
            for (Object event : events) {
                ContentValues values = new ContentValues();
                values.put("created", System.currentTimeMillis());
                values.put("event", json.toJsonString(event));
                writeDb.insertOrThrow(TABLE, null, values);
            }
        } catch (RuntimeException err) {
            // After this rollback no transaction is open, so endWrite must not follow a failed
            // writeEvents.
            writeDb.endTransaction();
            throw err;
        }
    }

    public void endWrite() {
        writeDb.setTransactionSuccessful();
        writeDb.endTransaction();
    }

    /**
     * Up to limit stored events, oldest first, by row id.
     */
    public Map<Long, MobileEvent> readEvents(int limit) {
        Map<Long, MobileEvent> events = new LinkedHashMap<>();
        // The limit is passed as the query's LIMIT text. Ordering by _id gives insertion order
        // because the ids autoincrement.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"_id", "event"}, null, null, null, null, "_id", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                events.put(cursor.getLong(0), (MobileEvent) json.fromJsonString(cursor.getString(1), MobileEvent.class));
            }
        }
        return events;
    }

    public void deleteEvents(Collection<Long> ids) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Long id : ids) {
                db.delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
