package co.jalrizo.corelib;

import java.io.Serializable;

/**
 * The user's app-wide preferences. incomingCallsMode "Push" means push mode.
 */
public class UserPrefsSettings implements Serializable {
    static final long serialVersionUID = 1L;

    public boolean licensed;
    public boolean enableGlobalVideo;
    public String incomingCallsMode = "";
    public boolean lowbitrate;
}
