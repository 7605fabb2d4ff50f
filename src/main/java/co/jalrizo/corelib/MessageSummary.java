package co.jalrizo.corelib;

import java.io.Serializable;

/**
 * A stored message entry, as LegacyDB reads it back.
 */
public class MessageSummary implements Serializable {
    static final long serialVersionUID = 1L;
}
