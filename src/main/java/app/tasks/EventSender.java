package app.tasks;

import com.ralnoro.mkt.mobile.sdk.DeviceInfo;
import com.ralnoro.mkt.mobile.sdk.SasCollectorBase;
import com.ralnoro.mkt.mobile.sdk.SpotEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.collector.SasLog;
import app.events.EventQueue;

/**
 * Turns spot events into tag server events in the current session and hands them to the event
 * queue. An event that opens a new session also carries the device's attributes.
 */
public class EventSender extends BackgroundTask {

    private final String tag = EventSender.class.getSimpleName();

    private List events;
    private MobileEvent.SessionIndicator indicator;

    public EventSender(List events, MobileEvent.SessionIndicator indicator) {
        this.events = events;
        this.indicator = indicator;
    }

    @Override
    public void run() {
        try {
            SasCollectorBase collector = SasCollectorBase.getCollector();
            SessionData session = collector.getSession();
            List<MobileEvent> batch = new ArrayList<>();
            for (Object item : events) {
                SpotEvent event = (SpotEvent) item;
                boolean newSession = session.track(indicator);
                Map attributes = event.getAttributes();
                if (newSession) {
                    // The event's own attributes win over device attributes of the same name.
                    Map withDevice = DeviceInfo.getDeviceInfo(collector.getApplication());
                    if (attributes != null) {
                        withDevice.putAll(attributes);
                    }
                    attributes = withDevice;
                }
                batch.add(new MobileEvent(event.getName(), attributes, collector.getDeviceId(), session.getCurrentLoadId(), newSession));
            }
            EventQueue.getInstance().enqueue(batch);
        } catch (Throwable err) {
            SasLog.logError(tag, "Error preparing events: " + err.getClass().getSimpleName() + " " + err.getMessage());
        }
    }
}
