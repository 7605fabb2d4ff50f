package co.jalrizo.corelib;

import java.io.Serializable;

/**
 * A codec name and whether it is enabled.
 */
public class SerializablePair implements Serializable {
    static final long serialVersionUID = 1L;

    public String first;
    public boolean second;

    public SerializablePair(String first, boolean second) {
        this.first = first;
        this.second = second;
    }
}
