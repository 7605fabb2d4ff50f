/*
 * Event id constants; DB_EVENT_ID is passed to each DBEvent.
 */
package co.jalrizo.corelib;

public class EventId {
    public static final int DB_EVENT_ID = 1;
}
