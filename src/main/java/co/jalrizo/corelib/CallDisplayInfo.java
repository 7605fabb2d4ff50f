/*
 * Data for one call, kept by BackgroundEngine.CallLevelControl under its call id. CallScreen shows
 * its calledPartyString and stateString; the other fields are plain values with no logic of their
 * own.
 */
package co.jalrizo.corelib;

import java.util.Date;

/**
 * One call in the call list, as the call screen shows it.
 */
public class CallDisplayInfo {
    public String dialledNumber;
    public CallType callDirection;
    public int profileId;
    public String accountName;
    public boolean useThisProfile;
    public String username;
    public CallDisplayState state;
    public String stateString;
    public String endCallState;
    public Date startDate;
    public boolean videoActive;
    public boolean videoEnabled;
    public boolean offerVideo;
    public boolean sendingVideo;
    public boolean autoSpeaker;
    public String calledPartyString;
    public String phonelabel;
    public int contactId;
}
