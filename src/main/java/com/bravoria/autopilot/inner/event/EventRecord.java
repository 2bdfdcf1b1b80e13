package com.bravoria.autopilot.inner.event;

/**
 * A row of the events table. Two records are equal when their event ids match.
 */
public class EventRecord {

    public long eventId = 0;
    public String eventJson = "";
    public long timestamp = 0;

    public EventRecord(long eventId, String eventJson, long timestamp) {
        this.eventJson = eventJson;
        this.eventId = eventId;
        this.timestamp = timestamp;
    }

    /**
     * Equal by identity or by matching eventId only; JSON and timestamp are ignored, so two reads
     * of the same row compare equal.
     */
    @Override
    public boolean equals(Object another){
        return super.equals(another) ||
                (another instanceof EventRecord && eventId == ((EventRecord) another).eventId);
    }
}
