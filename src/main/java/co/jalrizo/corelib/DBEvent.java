package co.jalrizo.corelib;

/**
 * Asks BackgroundEngine to store part of SharedSettings.
 */
public class DBEvent {
    public enum Operation {
        SAVE_FAVORITES,
        SAVE_PROFILES
    }

    public final Operation operation;

    /**
     * eventId is EventId.DB_EVENT_ID for every event of this kind.
     */
    public DBEvent(int eventId, Operation operation) {
        this.operation = operation;
    }
}
