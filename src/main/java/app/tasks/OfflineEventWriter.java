/*
 * Persists a list of events into the OfflineEventStore singleton, synchronizing on the store so
 * that writers holding the same instance run one at a time. A null store is logged and the events
 * are dropped.
 */
package app.tasks;

import android.database.sqlite.SQLiteException;

import app.collector.SasLog;
import app.storage.OfflineEventStore;

import java.util.List;

public class OfflineEventWriter extends BackgroundTask {

    private static final String TAG = "OfflineEventWriter";

    private List events;

    public OfflineEventWriter(List events) {
        this.events = events;
    }

    @Override
    public void run() {
        OfflineEventStore eventStore = OfflineEventStore.getInstance();
        if(eventStore == null) {
            SasLog.logWarning(TAG, "Offline event storage initialization failure.");
            return;
        }

        // lock around the store
        synchronized (eventStore) {
            try {
                // beginWrite, writeEvents and endWrite run in this order; when writeEvents throws,
                // endWrite is not reached and the error is only logged.
                eventStore.beginWrite();

                // write the events to storage
                eventStore.writeEvents(events);

                eventStore.endWrite();
            }
            catch (SQLiteException err) {
                SasLog.logError(TAG, "Error writing events to offline DB (%s): %s", err.getClass().getSimpleName(), err.getMessage());
            }
            catch(Throwable err) {
                SasLog.logError(TAG, "Error persisting offline events.");
            }
        }
    }
}
