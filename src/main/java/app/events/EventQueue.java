/*
 * Runs one worker loop that waits for at least one queued event, then sends that event plus
 * everything else already waiting as one batch to the tag server. enqueue may be called from any
 * thread because the backing queue is a LinkedBlockingQueue. A failed batch is either dropped or
 * handed to a background writer for offline storage. After a successful batch, the offline store
 * is drained in chunks. stop clears the worker field, and that is what ends the loop.
 */
package app.events;

import com.ralnoro.mkt.mobile.sdk.SasCollectorBase;
import com.ralnoro.mkt.mobile.sdk.domain.EventList;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import app.collector.SasLog;
import app.identity.IdentityServiceLocator;
import app.identity.TagServerClient;
import app.storage.OfflineEventStore;
import app.tasks.OfflineEventWriter;

/**
 * The event thread: sends queued events to the tag server in batches of whatever has queued up.
 * A batch that fails for want of an answer or a server error is kept in the offline store; after
 * each batch that goes through, the stored events are sent too.
 */
public class EventQueue implements Runnable {
    private static final String TAG = "EventQueue";
    /**
     * Most stored events read and sent per round trip in sendStored.
     */
    private static final int STORED_BATCH = 100;

    private static EventQueue instance;

    private final LinkedBlockingQueue<MobileEvent> queue = new LinkedBlockingQueue<>();
    private volatile Thread worker;

    public static synchronized EventQueue getInstance() {
        if (instance == null) {
            instance = new EventQueue();
        }
        return instance;
    }

    public void enqueue(List<MobileEvent> events) {
        queue.addAll(events);
    }

    /**
     * Ends the event thread and drops the events not yet sent.
     */
    public void stop() {
        Thread thread = worker;
        worker = null;
        queue.clear();
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        worker = Thread.currentThread();
        // The loop runs only while this thread is still the registered worker. stop nulls the
        // field first, so after its interrupt this check fails and the loop exits.
        while (worker == Thread.currentThread()) {
            try {
                EventList batch = new EventList();
                // take blocks until one event arrives, then drainTo adds whatever else is waiting
                // without blocking, so every batch holds at least one event.
                batch.add(queue.take());
                queue.drainTo(batch);
                if (send(batch)) {
                    sendStored();
                }
            } catch (InterruptedException e) {
                SasLog.logDebug(TAG, "Event thread interrupted.");
            }
        }
        SasLog.logDebug(TAG, "Event thread stopped.");
    }

    private boolean send(EventList batch) {
        TagServerClient client = IdentityServiceLocator.getClient();
        try {
            client.sendEvents(batch);
            return true;
        } catch (Exception err) {
            // sendEvents passes MidtierServicesException on undeclared.
            int code = err instanceof MidtierServicesException ? ((MidtierServicesException) err).getError().getCode() : 0;
            // Integer division groups status codes. 404 gives 4, so the batch is dropped. 503
            // gives 5, and an exception that is not MidtierServicesException gives 0, so both of
            // those batches are stored offline.
            if (code / 100 == 4) {
                SasLog.logError(TAG, "Events rejected by the server (%d), %d dropped.", code, batch.size());
            } else {
                SasLog.logWarning(TAG, "Events not sent (%s), storing %d offline.", err.getMessage(), batch.size());
                SasCollectorBase.runTask(new OfflineEventWriter(batch));
            }
            return false;
        }
    }

    private void sendStored() {
        OfflineEventStore store = OfflineEventStore.getInstance();
        if (store == null) {
            return;
        }
        while (true) {
            Map<Long, MobileEvent> stored;
            synchronized (store) {
                stored = store.readEvents(STORED_BATCH);
            }
            if (stored.isEmpty()) {
                return;
            }
            EventList batch = new EventList();
            batch.addAll(stored.values());
            try {
                IdentityServiceLocator.getClient().sendEvents(batch);
            } catch (Exception err) {
                SasLog.logWarning(TAG, "Stored events not sent, keeping them: " + err.getMessage());
                return;
            }
            // Rows are deleted only after their send succeeded, so a failed send leaves them for
            // the next successful batch. The store's monitor is held only around the read and the
            // delete, not during the network call.
            synchronized (store) {
                store.deleteEvents(stored.keySet());
            }
            SasLog.logDebug(TAG, "Sent %d stored events.", stored.size());
        }
    }
}
