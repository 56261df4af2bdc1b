package com.ralnoro.mkt.mobile.sdk.domain;

import java.util.ArrayList;

/**
 * A batch of events, sent to the tag server as one JSON array.
 */
public class EventList extends ArrayList<MobileEvent> {
}
