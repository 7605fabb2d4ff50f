package co.jalrizo.corelib;

import java.io.Serializable;

/**
 * A stored call-log entry, as LegacyDB reads it back.
 */
public class CallSummary implements Serializable {
    static final long serialVersionUID = 1L;
}
