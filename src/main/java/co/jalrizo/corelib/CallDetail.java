package co.jalrizo.corelib;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable record holding the details of a single call.
 *
 * The forwardNumber property holds the number the call was forwarded to when forwarded is set.
 */

public class CallDetail implements Serializable{

    /**
     * Fixed UID so data written by earlier builds of this class still deserializes; changing it
     * breaks reading stored records.
     */
    static final long serialVersionUID = -8535814710534270355L;

    public int callId;

    public String callIdtag;

    public Date startdate;
    public Date endDate;

    public boolean recordFile;
    public String recordFileName;
    public CallType callType;
    public String phonetype;
    public String name;
    public String sipAddress;
    String sipAccount;
    public String person;
    public String number;
    public boolean forwarded;
    public String forwardNumber;
    public String endCallState;
    public String remoteUser;
    public int profileId;
    /**
     * -1 means no contact is linked.
     */
    public int contactId = -1;

    CallDetail(){

    }

}
