/*
 * Edits one SIP account, held in the static tmpProfile, through a preference screen.
 * loadTmpPreferences copies the profile into the default SharedPreferences, where the preference
 * fragments show and change it, and saveTmpPreferences copies the values back on pause and on
 * Back. Back on the main screen may commit the profile through SaveProfileState. That method
 * inserts the profile into, or replaces it in, SharedSettings' account list, adjusts registration
 * through the bound BackgroundEngine, and asks the engine to save profiles. Nothing here assigns
 * tmpProfile or sets mNewaccount to true, so both come from whoever opens the screen.
 */
package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing OnPreferenceStartScreenCallback lets a nested PreferenceScreen in the main fragment
 * open as its own fragment on the back stack instead of being handled by the library.
 */
public class SIPAccount extends AppBaseActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    private static final String SIP_TAG = "SIP Detail screen";
    /**
     * Id for showDialog that builds the discard prompt in onCreateDialog; shown when a required
     * field of the account is empty.
     */
    public static final int DIALOG_YES_NO_MESSAGE = 1;

    /**
     * True while tmpProfile is not yet in SharedSettings' list: SaveProfileState then adds it
     * instead of replacing by ProfileId, and clears the flag once the list contains it. Being
     * static, it is shared across activity instances and outlives them.
     */
    public static boolean mNewaccount;

    /**
     * The screen never reads this directly; its values travel through the default
     * SharedPreferences by way of loadTmpPreferences and saveTmpPreferences.
     */
    public static Profile tmpProfile;

    /**
     * Also registered as the SharedPreferences change listener between onResume and onPause.
     */
    SipPrefsFragment mPrefsFragment;
    /**
     * Replaced by a new instance each time a nested screen is opened.
     */
    AdvancedPrefsFragment mAdvancedFragment;

    EditTextPreference mUsername;
    EditTextPreference mPassword;
    EditTextPreference mDisplayname;
    SwitchPreferenceCompat mAccountEnabled;
    SwitchPreferenceCompat mEnableSipSMS;
    SwitchPreferenceCompat mEnableSipVideo;
    SwitchPreferenceCompat mOfferSipVideo;
    SwitchPreferenceCompat mAutoSendVideo;
    SwitchPreferenceCompat mAutoSpeakerOn;
    
    EditTextPreference mAccountName;
    EditTextPreference mDomain;
    EditTextPreference mProxy;
    EditTextPreference mAuth;
    EditTextPreference mVoicemail;
    EditTextPreference mBalanceCheck;
    ListPreference mDtmf;
    ListPreference mTransport;
    ListPreference mIPVersionPreference;
    ListPreference mSipTraversal;
    EditTextPreference mStaticIP;
    SwitchPreferenceCompat mIncoming;
    EditTextPreference mRegexpiry;
    SwitchPreferenceCompat mUdpenabled;
    EditTextPreference mUdpinterval;
    SwitchPreferenceCompat mSubscribe;
    SwitchPreferenceCompat mProxyRequire;
    SwitchPreferenceCompat mGlobalip;
    SwitchPreferenceCompat mGlobalip3G;
    SwitchPreferenceCompat mStun;
    SwitchPreferenceCompat mStun3G;
    EditTextPreference mStunserver;
    SwitchPreferenceCompat mOutboundenabled;
    EditTextPreference mOutboundDomain;
    ListPreference mOutboundTransport;
    ListPreference mEncryptAudio;
    ListPreference mPushRegistrationMode;
    EditTextPreference mTunnelIP;
    SwitchPreferenceCompat mEnableTunnel;
    SwitchPreferenceCompat mPrivateIP;
    SwitchPreferenceCompat mBlockregister;
    SwitchPreferenceCompat mIgnoreDisplayName;
    ListPreference mIncomingCallerId;
   
    EditTextPreference mSubdomain;
    EditTextPreference mForward;

    TestPushPreference mTestPushPreference;
    SwitchPreferenceCompat mPushSingleRegister;

    /**
     * Null until onServiceConnected runs; SaveProfileState, HandleNonPush and HandlePushModes use
     * it without a null check, so they depend on the binding from onStart having connected.
     */
    private BackgroundEngine mService;
    /**
     * Set in onServiceConnected, cleared on disconnect and in onStop.
     */
    boolean mBound = false;
    private Handler mHandler = new Handler();

    /**
     * Invoked by mEndAppReceiver when the app stop broadcast arrives.
     */
    private void EndActivity()
    {
        finish();
    }

    /**
     * Returns null until the first onServiceConnected; after a disconnect the last engine
     * reference is still returned.
     */
    public BackgroundEngine Service() { return mService; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception in the steps below is swallowed and skips the remaining ones.
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.sipaccountview);

            Toolbar myToolbar = findViewById(R.id.toolbar);
            myToolbar.setTitle(R.string.edit_account);
            myToolbar.setTitleTextColor(getResources().getColor(R.color.brandtext));
            setSupportActionBar(myToolbar);

            FragmentManager fManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fManager.beginTransaction();

            // replace rather than add, so after the activity is recreated the frame holds a single
            // main fragment.
            mPrefsFragment = new SipPrefsFragment(this);
            fragmentTransaction.replace(R.id.sipaccountframe, mPrefsFragment);
            fragmentTransaction.commit();

            // Registered here and unregistered in onDestroy, so the receiver stays active for the
            // whole activity life, not only while visible.
            IntentFilter filter = new IntentFilter();
            filter.addAction(NorveLixApp.StopAppIntentName());
            registerReceiver(mEndAppReceiver, filter);
        } catch (Exception ex) {

        }
    }

    /**
     * Called by the preference library when a nested PreferenceScreen is tapped. The new fragment
     * is rooted at that screen's key via ARG_PREFERENCE_ROOT and replaces the main fragment.
     * Because the transaction goes on the back stack, Back returns to the main screen. Returning
     * true tells the library the navigation was handled.
     */
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        FragmentManager fManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fManager.beginTransaction();

        mAdvancedFragment = new AdvancedPrefsFragment(this);
        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        mAdvancedFragment.setArguments(args);
        // The screen key doubles as the fragment tag.
        fragmentTransaction.replace(R.id.sipaccountframe, mAdvancedFragment, pref.getKey());
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the store from tmpProfile every time the screen shows; edits made before a pause
        // survive only because onPause first saved them into tmpProfile.
        loadTmpPreferences();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NorveLixApp.getContext());
        // Registered after the load, so the fragment is not notified of the clear and puts done by
        // loadTmpPreferences.
        prefs.registerOnSharedPreferenceChangeListener(mPrefsFragment);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Captures edits into tmpProfile before the next onResume reloads and overwrites the
        // store.
        saveTmpPreferences();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NorveLixApp.getContext());
        prefs.unregisterOnSharedPreferenceChangeListener(mPrefsFragment);
    }

    /**
     * Used when incoming calls are not in Push mode: mNewaccount picks between reporting an added
     * or a changed profile. SaveProfileState calls this before clearing mNewaccount, so the first
     * save of a new account still reports NewAccountAdded.
     */
    public void HandleNonPush() {
        if (mNewaccount) {
            Service().NewAccountAdded(tmpProfile.ProfileId);
        } else {
            Service().ProfileChanged(tmpProfile.ProfileId);
        }
    }

    /**
     * Discard prompt shown by showDialog(DIALOG_YES_NO_MESSAGE). It cannot be cancelled: Yes
     * closes without saving, and No keeps the screen open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_YES_NO_MESSAGE:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(
                        R.string.dismissprofilemessage)
                        .setTitle(R.string.dismissprofiletitle)
                        .setCancelable(false)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Closes the activity without calling SaveProfileState.
                                        finish();
                                    }
                                }
                        )
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // setCancelable(false) only stops Back and outside taps; this
                                // explicit cancel still dismisses the prompt.
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                return alert;
        }
        // Any other id yields no dialog.
        return null;
    }

    protected void onStart() {
        // Binding through the application context; BIND_AUTO_CREATE creates the engine if it is
        // not running. The binding is released in onStop.
        super.onStart();
        Log.v(SIP_TAG, " SIP Detail start Activity");
        Intent intent = new Intent(this, BackgroundEngine.class);
        getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    protected void onDestroy() {
        super.onDestroy();
        setResult(2);

        // Pairs with the registration in onCreate.
        unregisterReceiver(mEndAppReceiver);
        mEndAppReceiver = null;
    }

    protected void onStop() {
        super.onStop();
        Log.v(SIP_TAG, " SIP Detail stop Activity");

        try {
            // The binding made in onStart is released, connected or not.
            getApplicationContext().unbindService(mConnection);
            mBound = false;
        } catch (Exception ex) {
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered; it is caught and logged here.
            Log.v(SIP_TAG, "Exception thrown unbinding service");
        }

        setResult(2);
    }

    @Override
    public void onBackPressed() {
        try {
            // The advanced screen just goes back to the main account screen
            List<Fragment> list = getSupportFragmentManager().getFragments();
            if (list != null) {
                for (Fragment frag: list) {
                    // On this path nothing is saved; the edited values stay in the store and reach
                    // tmpProfile on the next pause or main-screen Back.
                    if (frag instanceof AdvancedPrefsFragment) {
                        super.onBackPressed();
                        return;
                    }
                }
            }

            // Must run before the checks below, which read the fields just edited on screen.
            saveTmpPreferences();

            SharedSettings.Instance();

            // An incomplete disabled account asks whether to discard it. A complete one is
            // committed with isEnabling false. An enabled account leaves without calling
            // SaveProfileState here.
            if (!tmpProfile.AccountEnabled) {
                // Example: a disabled account with username and password set but an empty
                // AccountName gets the prompt; with Domain empty but Subdomain set, the domain
                // test passes.
                if (tmpProfile.Username.equals("") || tmpProfile.Password.equals("") ||
                        tmpProfile.AccountName.equals("")
                        || (tmpProfile.Domain.equals("") && tmpProfile.Subdomain.equals(""))) {
                    showDialog(DIALOG_YES_NO_MESSAGE);
                } else {

                    // false makes HandlePushModes disable registration in Push mode and keeps a
                    // new tunnel account from sending its start event.
                    SaveProfileState(false);

                    super.onBackPressed();

                }
            } else {
                super.onBackPressed();
            }


        } catch (Exception ex) {
            Log.v(SIP_TAG, "Exception thrown unbinding service");
        }
    }

    /**
     * isEnabling chooses enable or disable in HandlePushModes and gates the tunnel start for a new
     * account. For a new profile with a required field empty, the profile is not added and the
     * discard prompt appears, yet the steps after the first if still run. Whichever path is taken,
     * the database save event is sent.
     */
    public void SaveProfileState(boolean isEnabling) {
        SharedSettings sets = SharedSettings.Instance();

        if (mNewaccount) {
            // Same required set as in onBackPressed: username, password, account name, and domain
            // or subdomain.
            if (tmpProfile.Username.equals("") || tmpProfile.Password.equals("") ||
                    tmpProfile.AccountName.equals("")
                    || (tmpProfile.Domain.equals("") && tmpProfile.Subdomain.equals(""))) {
                showDialog(DIALOG_YES_NO_MESSAGE);
            } else {
                sets.SipAccounts().add(tmpProfile);
                setResult(2);

                // Auto start tunnel registration for tunnel enabled accounts
                if (tmpProfile.EnableTunnel && isEnabling) {
                    Events.StartTunnelRegEvent event = new Events.StartTunnelRegEvent(tmpProfile.ProfileId);
                    mService.SendTunnelEvent(event);
                }
            }
        } else {
            // Matches by ProfileId, so the edited object replaces the stored one even when they
            // are different instances; with no match the list is unchanged.
            for (Profile prof : sets.SipAccounts()) {
                if (prof.ProfileId == tmpProfile.ProfileId) {
                    int index = sets.SipAccounts().indexOf(prof);
                    sets.SipAccounts().set(index, tmpProfile);
                }
            }
        }

        // Example: adding the first account makes the size 1, so it is marked active. The flag is
        // set on tmpProfile after it was stored.
        if (sets.SipAccounts().size() == 1)
            tmpProfile.active = true;

        // Only the exact mode "Push" uses the profile's push registration mode; any other value
        // reports the add or change instead.
        if (sets.UserPrefs().incomingCallsMode.equals("Push")) {
            HandlePushModes(tmpProfile.ProfileId, isEnabling);
        } else {
            HandleNonPush();
        }

        // Once in the list, the account is edited in place by later saves.
        if (sets.SipAccounts().contains(tmpProfile))
            mNewaccount = false;

        // Let's save to db
        DBEvent evt = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PROFILES);
        // Sent on every call, whether or not the profile was added or replaced.
        mService.SendDBEvent(evt);
    }

    /**
     * Enabling sets up registration for the chosen mode; disabling always disables registration.
     * An unrecognised or empty mode does nothing.
     */
    public void HandlePushModes(int profileId, boolean isStateEnabled) {
        // The mode comes from tmpProfile while the id comes from the parameter; SaveProfileState
        // passes tmpProfile's own id, so both refer to the same account.
        switch (tmpProfile.PushRegistrationMode) {
            // Continuous registers over the tunnel, then switches the profile to continuous push
            // mode.
            case "Continuous":
                if (isStateEnabled) {
                    Service().Control().EnableTunnelRegistration(profileId);
                    Service().Control().SetContinuousPushMode(profileId);
                } else {
                    Service().Control().DisableRegistration(profileId);
                }
                break;
            // Standard registers on the main path and sets standard push mode.
            case "Standard":
                if (isStateEnabled) {
                    Service().Control().EnableMainRegistration(profileId);
                    Service().Control().SetStandardPushMode(profileId);
                } else {
                    Service().Control().DisableRegistration(profileId);
                }
                break;
            // Synchronous and SingleRegister share a branch: main registration, then a
            // RegInitEvent sent through the engine to start registering.
            case "Synchronous":
            case "SingleRegister":
                if (isStateEnabled) {
                    Service().Control().EnableMainRegistration(profileId);
                    Events.RegInitEvent regEvent = new Events.RegInitEvent(profileId);
                    mService.SendRegistrationEvent(regEvent);
                } else {
                    Service().Control().DisableRegistration(profileId);
                }
                break;
        }
    }

    /**
     * Keys written here must match the preference keys of the screens and those read back in
     * saveTmpPreferences. Exceptions are swallowed; since commit is the last step, a failure
     * before it leaves the store as it was.
     */
    public void loadTmpPreferences() {
        try {
            SharedSettings sets = SharedSettings.Instance();

            Config cfg = sets.GetConfig();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NorveLixApp.getContext());

            SharedPreferences.Editor edit = prefs.edit();

            // Clears every key in the app's default preferences, not only account keys, so any key
            // not written below falls back to its default on screen and in saveTmpPreferences.
            edit.clear();

            // White-label and brand builds take the external provisioning flag from resources;
            // other cloud types take it from the config. saveTmpPreferences repeats this decision,
            // and the two must agree or credentials would be saved to other fields than they were
            // loaded from.
            String cloudtype = getString(R.string.sessioncloud_type);
            boolean externalProvisioning;
            if (cloudtype.equals(OperatorActivity.WHITELABEL) || cloudtype.equals(OperatorActivity.BRAND)) {
                externalProvisioning = getResources().getBoolean(R.bool.external_provisioning);
            } else {
                externalProvisioning = sets.GetConfig().externalProvisioning;
            }

            // With a session cloud and external provisioning, the username and password fields
            // edit the provisioning credentials, not the SIP ones.
            if (cfg.sessioncloud && externalProvisioning) {
                edit.putString("username", tmpProfile.ProvisionUsername);
                edit.putString("password", tmpProfile.ProvisionPassword);
            } else {
                edit.putString("username", tmpProfile.Username);
                edit.putString("password", tmpProfile.Password);
            }
            edit.putString("displayname", tmpProfile.Displayname);
            edit.putBoolean("accountenabled", tmpProfile.AccountEnabled);
            edit.putBoolean("enable_sip_sms", tmpProfile.EnableSipSMS);
            edit.putBoolean("enable_sip_video", tmpProfile.EnableSipVideo);
            edit.putBoolean("offer_sip_video", tmpProfile.OfferSipVideo);
            edit.putBoolean("auto_send_video", tmpProfile.AutoSendVideo);
            edit.putBoolean("auto_speaker_on", tmpProfile.AutoSpeakerOn);

            // Without a session cloud every account field is written; numbers go in as strings
            // because the screen edits them as text, so a RegExpiry of 600 becomes "600".
            if (!cfg.sessioncloud) {

                edit.putString("accountname", tmpProfile.AccountName);
                edit.putString("domain", tmpProfile.Domain);
                edit.putString("proxy", tmpProfile.Proxy);
                edit.putString("authusername", tmpProfile.Authuser);
                edit.putString("voicemail", tmpProfile.VoicemailNo);
                edit.putString("balancecheck", tmpProfile.balanceCheck);
                edit.putString("dtmfmode", tmpProfile.DTMFMode);
                edit.putString("transport", tmpProfile.Transport);
                edit.putString("ipversion", tmpProfile.IPVersion);
                edit.putString("siptraversal", tmpProfile.SipTraversal);
                edit.putString("staticip", tmpProfile.StaticIP);
                edit.putBoolean("incoming", tmpProfile.IncomingCalls);
                edit.putString("sipregister", Integer.toString(tmpProfile.RegExpiry));
                edit.putBoolean("udp", tmpProfile.EnableUdpKeepalives);
                edit.putBoolean("subscribe", tmpProfile.SubscribeMWI);
                edit.putBoolean("proxyrequire", tmpProfile.ProxyRequireNortel);
                edit.putString("interval", Integer.toString(tmpProfile.UdpInterval));
                edit.putBoolean("globalip", tmpProfile.GlobalIP);
                edit.putBoolean("globalip3G", tmpProfile.GlobalIP3g);
                edit.putBoolean("stun", tmpProfile.StunEnabled);
                edit.putBoolean("stun3G", tmpProfile.Stun3GEnabled);
                edit.putString("stunserver", tmpProfile.StunServer);
                edit.putBoolean("outbound_proxy_enabled", tmpProfile.OutboundEnabled);
                edit.putString("outbound_domain", tmpProfile.OutboundDomain);
                edit.putString("outbound_transport", tmpProfile.OutboundTransport);
                edit.putString("encrypt_audio", tmpProfile.EncryptAudio);
                edit.putString("registration_mode", tmpProfile.PushRegistrationMode);
                edit.putString("tunnelip", tmpProfile.TunnelIP);
                edit.putBoolean("enable_tunnel", tmpProfile.EnableTunnel);
                edit.putBoolean("privateip", tmpProfile.privateip);
                edit.putBoolean("pushsingle", tmpProfile.PushSingleRegister);
                edit.putBoolean("blockregister", tmpProfile.blockregpushcall);
                edit.putBoolean("remoteusername", tmpProfile.ignoreDisplayName);
                edit.putString("incomingcallerid", tmpProfile.IncomingCallerId);

            } else {

                // In session cloud mode only some keys are written: transport and audio encryption
                // when useEncryption is set, the tunnel fields always, and auth user and subdomain
                // by preconfiguredType.
                if (cfg.useEncryption) {
                    edit.putString("transport", tmpProfile.Transport);
                    edit.putString("encrypt_audio", tmpProfile.EncryptAudio);
                }

                edit.putString("tunnelip", tmpProfile.TunnelIP);
                edit.putBoolean("enable_tunnel", tmpProfile.EnableTunnel);

                // Type 2 writes both auth user and subdomain, type 1 only auth user, type 3 only
                // subdomain, and any other value neither.
                if (cfg.preconfiguredType == 1 || cfg.preconfiguredType == 2) {
                    edit.putString("authusername", tmpProfile.Authuser);
                }

                if (cfg.preconfiguredType == 3 || cfg.preconfiguredType == 2) {
                    edit.putString("subdomain", tmpProfile.Subdomain);
                }
            }

            // commit writes synchronously and returns only when the write is done.
            edit.commit();
        } catch (Exception ex) {

        }
    }

    /**
     * Reverse of loadTmpPreferences: reads the screen values back into tmpProfile. A non-numeric
     * expiry or interval keeps the profile's value; any other exception is swallowed and leaves
     * the remaining fields and completeAor untouched.
     */
    public void saveTmpPreferences() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NorveLixApp.getContext());
            SharedSettings sets = SharedSettings.Instance();

            Config cfg = sets.GetConfig();

            String cloudtype = getString(R.string.sessioncloud_type);
            boolean externalProvisioning;
            if (cloudtype.equals(OperatorActivity.WHITELABEL) || cloudtype.equals(OperatorActivity.BRAND)) {
                externalProvisioning = getResources().getBoolean(R.bool.external_provisioning);
            } else {
                externalProvisioning = sets.GetConfig().externalProvisioning;
            }

            // Same condition as in loadTmpPreferences; it decides which pair of credential fields
            // receives the screen values.
            if (cfg.sessioncloud && externalProvisioning) {
                tmpProfile.ProvisionUsername = prefs.getString("username", "");
                tmpProfile.ProvisionPassword = prefs.getString("password", "");
            } else {
                tmpProfile.Username = prefs.getString("username", "");
                tmpProfile.Password = prefs.getString("password", "");
            }
            tmpProfile.Displayname = prefs.getString("displayname", "");
            // Codec lists are built only when null, so an existing profile keeps its order and
            // choices. A new Wi-Fi list starts with g722; g729 is added last, only without a
            // session cloud, and is enabled only when low bitrate is on.
            if (tmpProfile.CodecsWifiArray == null) {

                tmpProfile.CodecsWifiArray = new ArrayList<SerializablePair>();

                tmpProfile.CodecsWifiArray.add(new SerializablePair("g722", true));
                tmpProfile.CodecsWifiArray.add(new SerializablePair("g711u", true));
                tmpProfile.CodecsWifiArray.add(new SerializablePair("g711a", true));
                tmpProfile.CodecsWifiArray.add(new SerializablePair("gsm", true));
                tmpProfile.CodecsWifiArray.add(new SerializablePair("ilbc", true));

                if (!cfg.sessioncloud) {
                    if (sets.UserPrefs().lowbitrate) {
                        tmpProfile.CodecsWifiArray.add(new SerializablePair("g729", true));
                    } else {
                        tmpProfile.CodecsWifiArray.add(new SerializablePair("g729", false));
                    }
                }
            }

            // The mobile list runs the other way: with low bitrate on and no session cloud it is
            // g729 enabled, gsm, ilbc, g711u, g711a, g722. With low bitrate off, g729 is appended
            // last and disabled. With a session cloud, g729 is left out.
            if (tmpProfile.Codecs3GArray == null) {

                tmpProfile.Codecs3GArray = new ArrayList<SerializablePair>();

                if (!cfg.sessioncloud && sets.UserPrefs().lowbitrate) {
                    tmpProfile.Codecs3GArray.add(new SerializablePair("g729", true));
                }

                tmpProfile.Codecs3GArray.add(new SerializablePair("gsm", true));
                tmpProfile.Codecs3GArray.add(new SerializablePair("ilbc", true));
                tmpProfile.Codecs3GArray.add(new SerializablePair("g711u", true));
                tmpProfile.Codecs3GArray.add(new SerializablePair("g711a", true));
                tmpProfile.Codecs3GArray.add(new SerializablePair("g722", true));

                if (!cfg.sessioncloud && !sets.UserPrefs().lowbitrate) {
                    tmpProfile.Codecs3GArray.add(new SerializablePair("g729", false));
                }
            }

            tmpProfile.AccountEnabled = prefs.getBoolean("accountenabled", false);
            tmpProfile.EnableSipSMS = prefs.getBoolean("enable_sip_sms", false);
            tmpProfile.EnableSipVideo = prefs.getBoolean("enable_sip_video", false);
            tmpProfile.OfferSipVideo = prefs.getBoolean("offer_sip_video", false);
            tmpProfile.AutoSendVideo = prefs.getBoolean("auto_send_video", false);
            tmpProfile.AutoSpeakerOn = prefs.getBoolean("auto_speaker_on", false);

            if (!cfg.sessioncloud) {
                tmpProfile.AccountName = prefs.getString("accountname", "");
                tmpProfile.Domain = prefs.getString("domain", "");
                tmpProfile.Proxy = prefs.getString("proxy", "");
                tmpProfile.Authuser = prefs.getString("authusername", "");
                tmpProfile.VoicemailNo = prefs.getString("voicemail", "");
                tmpProfile.balanceCheck = prefs.getString("balancecheck", "");
                tmpProfile.DTMFMode = prefs.getString("dtmfmode", "");
                tmpProfile.Transport = prefs.getString("transport", "");
                tmpProfile.IPVersion = prefs.getString("ipversion", "");
                tmpProfile.SipTraversal = prefs.getString("siptraversal", "");
                tmpProfile.StaticIP = prefs.getString("staticip", "");
                // Incoming calls, UDP keepalives and global IP default to true when their key is
                // missing; the other switches default to false.
                tmpProfile.IncomingCalls = prefs.getBoolean("incoming", true);
                // Defaults apply only when the key is absent: 600 for expiry and 15 for the
                // keepalive interval. An empty or non-numeric string keeps the profile's value.
                try {
                    tmpProfile.RegExpiry = Integer.parseInt(prefs.getString("sipregister", "600"));
                } catch (NumberFormatException e) {
                }
                tmpProfile.EnableUdpKeepalives = prefs.getBoolean("udp", true);
                try {
                    tmpProfile.UdpInterval = Integer.parseInt(prefs.getString("interval", "15"));
                } catch (NumberFormatException e) {
                }
                tmpProfile.SubscribeMWI = prefs.getBoolean("subscribe", false);
                tmpProfile.ProxyRequireNortel = prefs.getBoolean("proxyrequire", false);
                tmpProfile.GlobalIP = prefs.getBoolean("globalip", true);
                tmpProfile.GlobalIP3g = prefs.getBoolean("globalip3G", false);
                tmpProfile.StunEnabled = prefs.getBoolean("stun", false);
                tmpProfile.Stun3GEnabled = prefs.getBoolean("stun3G", false);
                tmpProfile.StunServer = prefs.getString("stunserver", "");
                tmpProfile.OutboundEnabled = prefs.getBoolean("outbound_proxy_enabled", false);
                tmpProfile.OutboundDomain = prefs.getString("outbound_domain", "");
                tmpProfile.OutboundTransport = prefs.getString("outbound_transport", "");
                tmpProfile.EncryptAudio = prefs.getString("encrypt_audio", "");
                tmpProfile.PushRegistrationMode = prefs.getString("registration_mode", "");
                tmpProfile.TunnelIP = prefs.getString("tunnelip", "");
                tmpProfile.EnableTunnel = prefs.getBoolean("enable_tunnel", false);
                tmpProfile.privateip = prefs.getBoolean("privateip", false);
                // "pushsingle" has no preference on screen: loadTmpPreferences and ResetPushState
                // write it.
                tmpProfile.PushSingleRegister = prefs.getBoolean("pushsingle", false);
                tmpProfile.blockregpushcall = prefs.getBoolean("blockregister", false);
                tmpProfile.ignoreDisplayName = prefs.getBoolean("remoteusername", false);
                tmpProfile.IncomingCallerId = prefs.getString("incomingcallerid", "");

                // An enabled tunnel overrides the outbound proxy values read above: outbound is
                // forced on, with transport TUNNEL and domain set to whatever TunnelIP holds.
                if (tmpProfile.EnableTunnel) {
                    tmpProfile.OutboundEnabled = true;
                    tmpProfile.OutboundTransport = "TUNNEL";
                    tmpProfile.OutboundDomain = tmpProfile.TunnelIP;
                } else {
                    // Re-reads the same three keys read just above, restoring them after a tunnel
                    // had been considered.
                    tmpProfile.OutboundEnabled = prefs.getBoolean("outbound_proxy_enabled", false);
                    tmpProfile.OutboundDomain = prefs.getString("outbound_domain", "");
                    tmpProfile.OutboundTransport = prefs.getString("outbound_transport", "");
                }

            } else {

                if (cfg.useEncryption) {
                    tmpProfile.Transport = prefs.getString("transport", "");
                    tmpProfile.EncryptAudio = prefs.getString("encrypt_audio", "");
                }

                tmpProfile.TunnelIP = prefs.getString("tunnelip", "");
                tmpProfile.EnableTunnel = prefs.getBoolean("enable_tunnel", false);

                // Same tunnel override in session cloud mode. Here loadTmpPreferences does not
                // write the outbound keys, so after its clear they read as their defaults unless a
                // screen wrote them.
                if (tmpProfile.EnableTunnel) {
                    tmpProfile.OutboundEnabled = true;
                    tmpProfile.OutboundTransport = "TUNNEL";
                    tmpProfile.OutboundDomain = tmpProfile.TunnelIP;
                } else {
                    tmpProfile.OutboundEnabled = prefs.getBoolean("outbound_proxy_enabled", false);
                    tmpProfile.OutboundDomain = prefs.getString("outbound_domain", "");
                    tmpProfile.OutboundTransport = prefs.getString("outbound_transport", "");

                }

                // Same preconfiguredType rules as in loadTmpPreferences, so only the keys that
                // were loaded are read back.
                if (cfg.preconfiguredType == 1 || cfg.preconfiguredType == 2) {
                    tmpProfile.Authuser = prefs.getString("authusername", "");
                }
                if (cfg.preconfiguredType == 3 || cfg.preconfiguredType == 2) {
                    tmpProfile.Subdomain = prefs.getString("subdomain", "");
                }
            }

            // Runs last, after every field has been updated, so it works on the edited values.
            tmpProfile.completeAor();
        } catch (Exception ex) {

        }
    }

    /**
     * Finishes the activity on the app stop broadcast; exceptions from finishing are swallowed so
     * the receiver does not throw.
     */
    private BroadcastReceiver mEndAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                SIPAccount.this.EndActivity();
            } catch (Exception ex) {
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.v(SIP_TAG, " SIP Detail onServiceConnected");
            // The cast expects BackgroundEngine to return its LocalBinder from onBind.
            BackgroundEngine.LocalBinder b = (BackgroundEngine.LocalBinder) binder;
            mService = b.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.v(SIP_TAG, " SIP Detail onServiceDisconnected");
            // mService is not cleared here, so Service() keeps returning the old engine after a
            // disconnect.
            mBound = false;
        }
    };
}
