/*
 * A serializable account record. BackgroundEngine saves the whole account list under SAVE_PROFILES
 * and calls completeAor to build the address given to the SIP engine. Strings start empty rather
 * than null, so checks such as Domain.equals("") work on a new profile. Any field added here must
 * be serializable too, or saving the list fails and the failure is only logged.
 */
package co.jalrizo.corelib;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One SIP account, as the account screens edit it and the dialler reads it.
 */
public class Profile implements Serializable {
    /**
     * Java serialization checks this id when a saved Profile is read back.
     */
    static final long serialVersionUID = 1L;

    /**
     * The key for DisplayState entries and for engine calls; MainActivity gives a new profile the
     * largest existing id plus one.
     */
    public int ProfileId;
    public boolean active;
    public boolean AccountEnabled;

    public String Username = "";
    public String Password = "";
    public String ProvisionUsername = "";
    public String ProvisionPassword = "";
    public String Displayname = "";
    public String AccountName = "";
    public String Domain = "";
    public String Subdomain = "";
    public String Proxy = "";
    public String Authuser = "";
    public String VoicemailNo = "";
    public String balanceCheck = "";
    public String DTMFMode = "";
    public String Transport = "UDP";
    public String IPVersion = "";
    public String SipTraversal = "";
    public String StaticIP = "";
    public String StunServer = "";
    public String OutboundDomain = "";
    public String OutboundTransport = "UDP";
    public String EncryptAudio = "none";
    public String PushRegistrationMode = "Standard";
    public String TunnelIP = "";
    public String IncomingCallerId = "";
    /**
     * The address of record, user@domain, set by completeAor().
     */
    public String Aor = "";

    public boolean EnableSipSMS;
    public boolean EnableSipVideo;
    public boolean OfferSipVideo;
    public boolean AutoSendVideo;
    public boolean AutoSpeakerOn;
    public boolean IncomingCalls = true;
    public boolean EnableUdpKeepalives = true;
    public boolean SubscribeMWI;
    public boolean ProxyRequireNortel;
    public boolean GlobalIP = true;
    public boolean GlobalIP3g;
    public boolean StunEnabled;
    public boolean Stun3GEnabled;
    public boolean OutboundEnabled;
    public boolean EnableTunnel;
    public boolean privateip;
    public boolean PushSingleRegister;
    public boolean ContinuousPush;
    public boolean blockregpushcall;
    public boolean ignoreDisplayName;

    public int RegExpiry = 600;
    public int UdpInterval = 15;

    /**
     * Shown by DialRulesList in list order.
     */
    public ArrayList<DialRule> Rules = new ArrayList<DialRule>();
    /**
     * Rules pushed by the cloud; null when there are none.
     */
    public ArrayList<DialRule> CloudRules;
    /**
     * Codec name and enabled flag pairs for Wi-Fi, and below them for 3G.
     */
    public ArrayList<SerializablePair> CodecsWifiArray;
    public ArrayList<SerializablePair> Codecs3GArray;

    /**
     * Sets Aor to user@domain, or user@subdomain when the domain is empty.
     */
    public void completeAor() {
        Aor = Username + "@" + (Domain.equals("") ? Subdomain : Domain);
    }
}
