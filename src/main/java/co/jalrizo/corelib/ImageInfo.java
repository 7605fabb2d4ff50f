package co.jalrizo.corelib;

import java.io.Serializable;

/**
 * The contact and number stored in one favorite slot.
 */
public class ImageInfo implements Serializable {
    static final long serialVersionUID = 1L;

    public String contactId;
    public String displayName;
    public String callType;
    public String number;
}
