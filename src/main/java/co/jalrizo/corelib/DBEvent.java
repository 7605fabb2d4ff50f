package co.jalrizo.corelib;

/**
 * Asks BackgroundEngine to store part of SharedSettings.
 */
public class DBEvent {
    public enum Operation {
        SAVE_FAVORITES,
        SAVE_PROFILES
    }

    public final int eventId;
    public final Operation operation;

    public DBEvent(int eventId, Operation operation) {
        this.eventId = eventId;
        this.operation = operation;
    }
}
