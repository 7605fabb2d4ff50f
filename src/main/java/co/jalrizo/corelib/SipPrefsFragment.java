/*
 * Backs a SIP account settings screen with preferences, working on the profile that SIPAccount
 * holds in its static tmpProfile. onCreatePreferences inflates the layout, fills each summary from
 * the default SharedPreferences and removes panels according to Config: the sessioncloud flag, the
 * branded tier and the preconfigured type. onSharedPreferenceChanged keeps those summaries current
 * and handles turning the account on or off, which locks or unlocks the identity fields, updates
 * push flags, sends unregister events and queues a delayed profile save. The fragment writes its
 * preference references into fields of the owning activity, and the change handler reads them
 * back, so onCreatePreferences must run before any change is handled.
 */
package co.jalrizo.corelib;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

/**
 * Lint is silenced here because the fragment needs the owning SIPAccount passed to its constructor
 * and has no no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class SipPrefsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Owning activity; most lookups below store their result in this activity's fields, and later
     * code reads those fields rather than looking them up again.
     */
    SIPAccount mActivity;
    /**
     * Holds the object that SIPAccount.tmpProfile points to when the fragment is built; if that
     * static is later pointed at another profile, this field keeps the old one.
     */
    Profile tmpProfile;
    /**
     * Created without a Looper argument, so it posts to the thread that built the fragment; it is
     * used only for the 500 ms delayed profile saves.
     */
    Handler mHandler = new Handler();

    public SipPrefsFragment(SIPAccount activity) {
        mActivity = activity;
        tmpProfile = SIPAccount.tmpProfile;
    }

    /**
     * This fragment is handed to DialRulePreference.setExternalListener, and this method opens the
     * dial rules list for the profile. The activity's temporary preferences are saved first.
     */
    public void onPreferenceClick() {
        mActivity.saveTmpPreferences();

        Intent i = new Intent(mActivity, DialRulesList.class);
        // The profile reaches DialRulesList through its static prof field, so it must be set
        // before startActivity for the new screen to find it.
        DialRulesList.prof = tmpProfile;

        startActivity(i);
    }

    /**
     * Passing false locks the account's identity and server fields and the dial plan and advanced
     * panels, and passing true unlocks them. Each lookup also refreshes the matching activity
     * field. A preference that has already been removed from the hierarchy comes back null, so the
     * activity field becomes null and the null check skips it.
     */
    public void SetPreferencesEnableState(boolean state) {

        mActivity.mUsername = (EditTextPreference) findPreference("username");
        if (mActivity.mUsername != null) mActivity.mUsername.setEnabled(state);

        mActivity.mPassword = (EditTextPreference) findPreference("password");
        if (mActivity.mPassword != null) mActivity.mPassword.setEnabled(state);

        mActivity.mDisplayname = (EditTextPreference) findPreference("displayname");
        if (mActivity.mDisplayname != null) mActivity.mDisplayname.setEnabled(state);

        mActivity.mAccountName = (EditTextPreference) findPreference("accountname");
        if (mActivity.mAccountName != null) mActivity.mAccountName.setEnabled(state);

        mActivity.mDomain = (EditTextPreference) findPreference("domain");
        if (mActivity.mDomain != null) mActivity.mDomain.setEnabled(state);

        mActivity.mSubdomain = (EditTextPreference) findPreference("subdomain");
        if (mActivity.mSubdomain != null) mActivity.mSubdomain.setEnabled(state);

        mActivity.mProxy = (EditTextPreference) findPreference("proxy");
        if (mActivity.mProxy != null) mActivity.mProxy.setEnabled(state);

        mActivity.mAuth = (EditTextPreference) findPreference("authusername");
        if (mActivity.mAuth != null) mActivity.mAuth.setEnabled(state);

        // Local lookups only; these two panels have no activity field.
        PreferenceCategory DialRulePanel = (PreferenceCategory) findPreference("dial_plan");
        if (DialRulePanel != null) DialRulePanel.setEnabled(state);

        PreferenceScreen AdvancePanel = (PreferenceScreen) findPreference("account_advanced");
        if (AdvancePanel != null) AdvancePanel.setEnabled(state);

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Any exception is logged and the rest of setup is skipped, so the screen can be left
        // partly configured.
        try {

        	SharedSettings settings = SharedSettings.Instance();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();

            // Runs before the XML is inflated, so anything it stores in the default preferences is
            // in place when the inflated preferences read their values.
            mActivity.loadTmpPreferences();
            addPreferencesFromResource(R.xml.sipaccount);

            Config config = settings.GetConfig();

            mActivity.mUsername = (EditTextPreference) findPreference("username");
            // Summary shows the stored value, or an empty string when none is stored.
            mActivity.mUsername.setSummary(prefs.getString("username", ""));

            mActivity.mPassword = (EditTextPreference) findPreference("password");

            // One asterisk per character, so a six-character password shows "******". A null text
            // leaves the summary as the XML set it.
            String hiddenPass = "";
            if (mActivity.mPassword.getText() != null) {
                for (int i = 0; i < mActivity.mPassword.getText().length(); i++) {
                    hiddenPass += "*";
                }
                mActivity.mPassword.setSummary(hiddenPass);
            }

            mActivity.mDisplayname = (EditTextPreference) findPreference("displayname");
            mActivity.mDisplayname.setSummary(prefs.getString("displayname", ""));

            mActivity.mAccountEnabled = (SwitchPreferenceCompat) findPreference("accountenabled");
            // An enabled account is shown with its fields locked (false); a disabled one has them
            // editable.
            if (prefs.getBoolean("accountenabled", false)) {
                mActivity.mAccountEnabled.setSummary(getString(R.string.checkbox_enabled));
                SetPreferencesEnableState(false);
            } else {
                mActivity.mAccountEnabled.setSummary(getString(R.string.checkbox_disabled));
                SetPreferencesEnableState(true);
            }

            //to remove the autoconnection tunnel
            if (config.sessioncloud){
                PreferenceCategory TunnelPanel = (PreferenceCategory) findPreference("tunnel_category");
                this.getPreferenceScreen().removePreference(TunnelPanel);
            }

            // Non-cloud setup: every preference below is expected to exist in the inflated layout,
            // because most are used without a null check.
            if (!config.sessioncloud) {
                // let the dial rule preference call back into this fragment
                DialRulePreference drule = (DialRulePreference) findPreference("dialrulepref");
                if (drule != null)
                    drule.setExternalListener(this);

                // Accountname
                mActivity.mAccountName = (EditTextPreference) findPreference("accountname");
                mActivity.mAccountName.setSummary(prefs.getString("accountname", ""));
                // Server Details
                PreferenceCategory server_details = (PreferenceCategory)findPreference("server_details");
                // In this path the subdomain field is always taken out, so the account is
                // identified by domain only.
                mActivity.mSubdomain = (EditTextPreference) findPreference("subdomain");

                if (mActivity.mSubdomain != null) {
                    server_details.removePreference(mActivity.mSubdomain);
                }

                mActivity.mDomain = (EditTextPreference) findPreference("domain");
                mActivity.mDomain.setSummary(prefs.getString("domain", ""));

                mActivity.mProxy = (EditTextPreference) findPreference("proxy");
                mActivity.mProxy.setSummary(prefs.getString("proxy", ""));

                mActivity.mAuth = (EditTextPreference) findPreference("authusername");
                mActivity.mAuth.setSummary(prefs.getString("authusername", ""));

                mActivity.mVoicemail = (EditTextPreference) findPreference("voicemail");
                mActivity.mVoicemail.setSummary(prefs.getString("voicemail", ""));

                mActivity.mBalanceCheck = (EditTextPreference) findPreference("balancecheck");
                mActivity.mBalanceCheck.setSummary(prefs.getString("balancecheck", ""));

                mActivity.mDtmf = (ListPreference) findPreference("dtmfmode");
                mActivity.mDtmf.setSummary(prefs.getString("dtmfmode", ""));

                mActivity.mIncomingCallerId = (ListPreference) findPreference("incomingcallerid");
                mActivity.mIncomingCallerId.setSummary(prefs.getString("incomingcallerid", ""));

                mActivity.mTransport = (ListPreference) findPreference("transport");
                // With no stored transport, the first entry is selected. setValueIndex persists it
                // for a persistent preference, so the getString on the summary line then reads
                // that value instead of an empty string.
                if (prefs.getString("transport", "").equals(""))
                    mActivity.mTransport.setValueIndex(0);
                mActivity.mTransport.setSummary(prefs.getString("transport", ""));

                mActivity.mIncoming = (SwitchPreferenceCompat) findPreference("incoming");
                if (prefs.getBoolean("incoming", false)) {
                    mActivity.mIncoming.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mIncoming.setSummary(getString(R.string.checkbox_disabled));
                }


                mActivity.mRegexpiry = (EditTextPreference) findPreference("sipregister");
                mActivity.mRegexpiry.setSummary(prefs.getString("sipregister", ""));

                mActivity.mSubscribe = (SwitchPreferenceCompat) findPreference("subscribe");
                if (prefs.getBoolean("subscribe", false)) {
                    mActivity.mSubscribe.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mSubscribe.setSummary(getString(R.string.checkbox_disabled));
                }

                mActivity.mProxyRequire = (SwitchPreferenceCompat) findPreference("proxyrequire");
                if (prefs.getBoolean("proxyrequire", false)) {
                    mActivity.mProxyRequire.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mProxyRequire.setSummary(getString(R.string.checkbox_disabled));
                }

                mActivity.mUdpenabled = (SwitchPreferenceCompat) findPreference("udp");
                if (prefs.getBoolean("udp", false)) {
                    mActivity.mUdpenabled.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mUdpenabled.setSummary(getString(R.string.checkbox_disabled));
                }

                mActivity.mIgnoreDisplayName = (SwitchPreferenceCompat) findPreference("remoteusername");
                if (prefs.getBoolean("remoteusername", false)) {
                    mActivity.mIgnoreDisplayName.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mIgnoreDisplayName.setSummary(getString(R.string.checkbox_disabled));
                }

                mActivity.mPrivateIP = (SwitchPreferenceCompat) findPreference("privateip");
                if (prefs.getBoolean("privateip", false)) {
                    mActivity.mPrivateIP.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mPrivateIP.setSummary(getString(R.string.checkbox_disabled));
                }

                mActivity.mBlockregister = (SwitchPreferenceCompat) findPreference("blockregister");
                if (prefs.getBoolean("blockregister", false)) {
                    mActivity.mBlockregister.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mBlockregister.setSummary(getString(R.string.checkbox_disabled));
                }

                mActivity.mUdpinterval = (EditTextPreference) findPreference("interval");
                mActivity.mUdpinterval.setSummary(prefs.getString("interval", ""));

                // Network options
                mActivity.mStun = (SwitchPreferenceCompat) findPreference("stun");
                if (prefs.getBoolean("stun", false)) {
                    mActivity.mStun.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mStun.setSummary(getString(R.string.checkbox_disabled));
                }

                mActivity.mStun3G = (SwitchPreferenceCompat) findPreference("stun3G");
                if (prefs.getBoolean("stun3G", false)) {
                    mActivity.mStun3G.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mStun3G.setSummary(getString(R.string.checkbox_disabled));
                }

                mActivity.mStunserver = (EditTextPreference) findPreference("stunserver");
                mActivity.mStunserver.setSummary(prefs.getString("stunserver", ""));

                // Outbound Proxy
                mActivity.mOutboundenabled = (SwitchPreferenceCompat) findPreference("outbound_proxy_enabled");
                if (prefs.getBoolean("outbound_proxy_enabled", false)) {
                    mActivity.mOutboundenabled.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mOutboundenabled.setSummary(getString(R.string.checkbox_disabled));
                }

                mActivity.mOutboundDomain = (EditTextPreference) findPreference("outbound_domain");
                mActivity.mOutboundDomain.setSummary(prefs.getString("outbound_domain", ""));

                mActivity.mOutboundTransport = (ListPreference) findPreference("outbound_transport");
                if (prefs.getString("outbound_transport", "").equals(""))
                    mActivity.mOutboundTransport.setValueIndex(0);
                mActivity.mOutboundTransport.setSummary(prefs.getString("outbound_transport", ""));



                // Unlike transport, this summary uses getEntry, the display label of the selected
                // value, not the raw stored string.
                mActivity.mEncryptAudio = (ListPreference) findPreference("encrypt_audio");
                if (prefs.getString("encrypt_audio", "").equals(""))
                    mActivity.mEncryptAudio.setValueIndex(0);
                mActivity.mEncryptAudio.setSummary(mActivity.mEncryptAudio.getEntry());

                mActivity.mPushRegistrationMode = (ListPreference) findPreference("registration_mode");
                // The default here is the second entry (index 1), not the first as for the
                // transport lists.
                if (prefs.getString("registration_mode", "").equals(""))
                    mActivity.mPushRegistrationMode.setValueIndex(1);
                mActivity.mPushRegistrationMode.setSummary(mActivity.mPushRegistrationMode.getEntry());

                // Remove dialrule panel
                if (SharedSettings.Instance().freeVersion()) {
                    PreferenceCategory DialRulePanel = (PreferenceCategory) findPreference("dial_plan");
                    this.getPreferenceScreen().removePreference(DialRulePanel);
                }

                // Tunnel Details
                if (getString(R.string.use_tunnel).equals("Yes")) {
                    mActivity.mEnableTunnel = (SwitchPreferenceCompat) findPreference("enable_tunnel");
                    if (prefs.getBoolean("enable_tunnel", false)) {
                        mActivity.mEnableTunnel.setSummary(getString(R.string.checkbox_enabled));
                    } else {
                        mActivity.mEnableTunnel.setSummary(getString(R.string.checkbox_disabled));
                    }

                    mActivity.mTunnelIP = (EditTextPreference) findPreference("tunnelip");
                    mActivity.mTunnelIP.setSummary(prefs.getString("tunnelip", ""));
                } else {

                    PreferenceCategory TunnelPanel = (PreferenceCategory) findPreference("tunnel_category");
                    mActivity.mEnableTunnel = (SwitchPreferenceCompat) findPreference("enable_tunnel");
                    mActivity.mEnableTunnel.setEnabled(false);

                    this.getPreferenceScreen().removePreference(TunnelPanel);
                }


            }else {

                // All three branded tiers take the same path. Any other BrandedConfig value leaves
                // the cloud screen as inflated, apart from the tunnel panel removed above.
                if (config.BrandedConfig() == Config.BASIC) {
                    HandlePreconfiguredType(config);
                }else if (config.BrandedConfig() == Config.ADVANCED) {
                    HandlePreconfiguredType(config);

                }else if (config.BrandedConfig() == Config.PREMIUM) {

                    HandlePreconfiguredType(config);
                }
            }

        } catch (Exception ex) {
            Log.e("SessionCloud",ex.toString());
        }
    }

    /**
     * Trims the screen for a preconfigured cloud account according to config.PreconfiguredType.
     * Type 0 drops the server section and the auth username. Type 1 drops the server section only.
     * Type 3 hides proxy and domain, retitles subdomain and drops the auth username. Type 2 does
     * the same as 3 but keeps the auth username. Any other type changes nothing beyond the tunnel
     * check.
     */
    public void HandlePreconfiguredType(Config config) {


        PreferenceScreen root = getPreferenceScreen();
        PreferenceCategory acc_details = (PreferenceCategory)findPreference("account_details");
        PreferenceCategory server_details = (PreferenceCategory)findPreference("server_details");
        PreferenceCategory TunnelPanel = (PreferenceCategory)findPreference("tunnel_category");

        // let the dial rule preference call back into this fragment
        DialRulePreference drule = (DialRulePreference) findPreference("dialrulepref");
        // Same listener wiring as the non-cloud path, so the dial rules entry works for both.
        if (drule != null)
            drule.setExternalListener(this);

        // Removes the tunnel panel only when the config disables tunnels and the panel still
        // exists; onCreatePreferences may already have removed it.
        if (!config.useTunnel && TunnelPanel != null)
            root.removePreference(TunnelPanel);

        switch(config.PreconfiguredType()){

            case 0:
                // Removing a category also drops its children, so domain, proxy and subdomain can
                // no longer be found afterwards and SetPreferencesEnableState skips them.
                root.removePreference(server_details);
                mActivity.mAuth = (EditTextPreference) findPreference("authusername");
                acc_details.removePreference(mActivity.mAuth);

                break;
            case 1:
                root.removePreference(server_details);
                break;
            // Case 3 is written before case 2; the order of case labels does not affect which one
            // matches.
            case 3:

                mActivity.mProxy = (EditTextPreference) findPreference("proxy");
                server_details.removePreference(mActivity.mProxy);

                mActivity.mDomain = (EditTextPreference) findPreference("domain");
                server_details.removePreference(mActivity.mDomain);

                mActivity.mSubdomain = (EditTextPreference) findPreference("subdomain");
                // The subdomain field stays visible in types 2 and 3 and gets the subdomain title,
                // so it acts as the only server entry.
                mActivity.mSubdomain.setTitle(getString(R.string.subdomain_preference));
                mActivity.mSubdomain.setDialogTitle(getString(R.string.subdomain_preference));

                mActivity.mAuth = (EditTextPreference) findPreference("authusername");
                acc_details.removePreference(mActivity.mAuth);

                break;
            case 2:
                mActivity.mProxy = (EditTextPreference) findPreference("proxy");
                server_details.removePreference(mActivity.mProxy);

                mActivity.mDomain = (EditTextPreference) findPreference("domain");
                server_details.removePreference(mActivity.mDomain);

                mActivity.mSubdomain = (EditTextPreference) findPreference("subdomain");
                mActivity.mSubdomain.setTitle(getString(R.string.subdomain_preference));
                mActivity.mSubdomain.setDialogTitle(getString(R.string.subdomain_preference));
                break;
        }
    }

    /**
     * Derives the two push flags from tmpProfile.PushRegistrationMode. The mode must not be null,
     * because switching on a null String throws. An unknown or empty mode leaves ContinuousPush as
     * it was but still clears PushSingleRegister, which is also kept under "pushsingle".
     */
    public void ResetPushState() {

        // Stays -1 when the string matches none of the four names, and -1 falls through the second
        // switch without changing ContinuousPush.
        int pushMode = -1;
        String s = tmpProfile.PushRegistrationMode;
        switch (s) {
            case "Continuous":
                pushMode = 0;
                break;
            case "Standard":
                pushMode = 1;
                break;
            case "Synchronous":
                pushMode = 2;
                break;
            case "SingleRegister":
                pushMode = 3;
                break;
        }

        // Mapping example: "Standard" gives 1, which sets ContinuousPush to false; "Continuous"
        // gives 0 and sets it to true.
        switch (pushMode) {
            case 0:  // Continuous
                tmpProfile.ContinuousPush = true;
                break;
            case 1:  // Standard
            case 2:  // Synchronous
            case 3: // SingleRegister
                tmpProfile.ContinuousPush = false;
                break;
        }

        // Compared against the string directly rather than pushMode, so only an exact
        // "SingleRegister" sets this flag.
        if (tmpProfile.PushRegistrationMode.equals("SingleRegister")) {
            tmpProfile.PushSingleRegister = true;
        } else {
            tmpProfile.PushSingleRegister = false;
        }
        // saveTmpPreferences reads the flag back from "pushsingle"
        PreferenceManager.getDefaultSharedPreferences(NorveLixApp.getContext()).edit()
                .putBoolean("pushsingle", tmpProfile.PushSingleRegister).commit();

    }

     /**
      * Reacts to a change of one preference key. accountenabled runs the enable or disable flow;
      * every key then goes through one of two summary-refresh chains, picked by
      * config.sessioncloud. Keys not named in the chain do nothing, and any exception is caught
      * below.
      */
     public void onSharedPreferenceChanged(SharedPreferences prefs, final String key) {

        try {
            SharedSettings settings = SharedSettings.Instance();

            // Push handling below applies only when the user's incoming call mode is exactly
            // "Push".
            boolean pushModeEnabled = settings.UserPrefs().incomingCallsMode.equals("Push");


            Config config = settings.GetConfig();

            // Set summary to be the user-description for the selected value
            if (key.equals("accountenabled")) {

                // Runs before the required-field check below reads tmpProfile.
                mActivity.saveTmpPreferences();


                if (prefs.getBoolean("accountenabled", false)) {

                    // Enabling needs a non-empty username, password and account name, plus a
                    // domain or a subdomain. For example, domain "" with subdomain "abc" passes,
                    // but an empty account name shows the dialog instead. A null field would throw
                    // and be caught below.
                    if (!tmpProfile.Username.equals("") && !tmpProfile.Password.equals("")
                            && !tmpProfile.AccountName.equals("")
                            && (!tmpProfile.Domain.equals("") || !tmpProfile.Subdomain.equals(""))) {
                        // Literal text here, while onCreatePreferences uses the string resources;
                        // the same holds for every summary in this method.
                        mActivity.mAccountEnabled.setSummary("Enabled");
                        SetPreferencesEnableState(false);

                        tmpProfile.AccountEnabled = true;
                        // Saved a second time so the stored profile carries AccountEnabled = true.
                        mActivity.saveTmpPreferences();

                        if (pushModeEnabled) {
                            ResetPushState();
                        }

                         // The save and the SAVE_PROFILES database event run 500 ms later on the
                         // handler's thread, after this callback has returned. A delayed Runnable
                         // that is already posted still runs even if the switch is changed again
                         // before it fires.
                         mHandler.postDelayed(new Runnable() {
                             public void run()
                          {
                              mActivity.SaveProfileState(true);
                              DBEvent dbEvent = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PROFILES);
                              mActivity.Service().SendDBEvent(dbEvent);
                            }
                         }, 500 );
                    } else {

                        // When required fields are missing, the discard dialog is shown and
                        // tmpProfile.AccountEnabled is left as it was.
                        mActivity.showDialog(SIPAccount.DIALOG_YES_NO_MESSAGE);
                    }

                } else {
                    // Disabling sets the flag and unlocks the fields first, then chooses how to
                    // unregister.
                    mActivity.mAccountEnabled.setSummary("Disabled");
                    tmpProfile.AccountEnabled = false;
                    SetPreferencesEnableState(true);

                    //no need to start the unregister service if handled by the tunnel.
                    if (tmpProfile.EnableTunnel || (pushModeEnabled && tmpProfile.PushRegistrationMode.equals("Continuous"))) {
                        mActivity.Service().Control().DeletePushProfile(tmpProfile.ProfileId);
                        Events.TunnelRegReset regReset = new Events.TunnelRegReset(tmpProfile.ProfileId);
                        mActivity.Service().SendTunnelEvent(regReset);
                    } else if (pushModeEnabled && (tmpProfile.PushRegistrationMode.equals("Standard"))) {
                        mActivity.Service().Control().DeletePushProfile(tmpProfile.ProfileId);
                        Events.BackgroundUnregisterEvent bEvent = new Events.BackgroundUnregisterEvent(tmpProfile.ProfileId);
                        mActivity.Service().SendRegistrationEvent(bEvent);
                    } else {
                        Events.BackgroundUnregisterEvent bEvent = new Events.BackgroundUnregisterEvent(tmpProfile.ProfileId);
                        mActivity.Service().SendRegistrationEvent(bEvent);
                    }

                    // Same delayed save as enabling, but with false.
                    mHandler.postDelayed(new Runnable() {
                        public void run()
                        {
                            mActivity.SaveProfileState(false);

                            DBEvent dbEvent = new DBEvent(EventId.DB_EVENT_ID,DBEvent.Operation.SAVE_PROFILES);
                            mActivity.Service().SendDBEvent(dbEvent);
                        }}, 500 );
                }
            }
            // The accountenabled key also enters this chain after the block above, and matches
            // none of its branches.
            if (! (config.sessioncloud)) {
                if (key.equals("username")) {
                    mActivity.mUsername.setSummary(prefs.getString("username", ""));
                } else if (key.equals("password")) {
                    // The password preference is looked up again here instead of using the stored
                    // field.
                    mActivity.mPassword = (EditTextPreference) findPreference("password");
                    if (mActivity.mPassword.getText() != null) {
                        // Same masking as at setup: one asterisk per character.
                        String hiddenPass = "";
                        for (int i = 0; i < mActivity.mPassword.getText().length(); i++) {
                            hiddenPass += "*";
                        }
                        mActivity.mPassword.setSummary(hiddenPass);
                    }
                } else if (key.equals("displayname")) {
                    mActivity.mDisplayname.setSummary(prefs.getString("displayname", ""));
                } else if (key.equals("accountname")) {
                    mActivity.mAccountName.setSummary(prefs.getString("accountname", ""));
                } else if (key.equals("domain")) {
                    mActivity.mDomain.setSummary(prefs.getString("domain", ""));
                } else if (key.equals("proxy")) {
                    mActivity.mProxy.setSummary(prefs.getString("proxy", ""));
                } else if (key.equals("enable_tunnel")) {

                    if (prefs.getBoolean("enable_tunnel", false)) {
                        mActivity.mEnableTunnel.setSummary("Enabled");
                    } else {
                        mActivity.mEnableTunnel.setSummary("Disabled");
                    }
                } else if (key.equals("tunnelip")) {

                    mActivity.mTunnelIP.setSummary(prefs.getString("tunnelip", ""));
                } else if (key.equals("authusername")) {
                    mActivity.mAuth.setSummary(prefs.getString("authusername", ""));
                } else if (key.equals("voicemail")) {
                    String value = prefs.getString("voicemail", "");
                    mActivity.mVoicemail.setSummary(value);
                } else if (key.equals("balancecheck")) {
                    mActivity.mBalanceCheck.setSummary(prefs.getString("balancecheck", ""));
                } else if (key.equals("dtmfmode")) {
                    mActivity.mDtmf.setSummary(prefs.getString("dtmfmode", ""));
                } else if (key.equals("incomingcallerid")) {
                    mActivity.mIncomingCallerId.setSummary(prefs.getString(
                            "incomingcallerid", ""));
                } else if (key.equals("transport")) {
                    mActivity.mTransport.setSummary(prefs.getString("transport", ""));
                } else if (key.equals("incoming")) {
                    if (prefs.getBoolean("incoming", false)) {
                        mActivity.mIncoming.setSummary("Enabled");
                    } else {
                        mActivity.mIncoming.setSummary("Disabled");
                    }
                } else if (key.equals("sipregister")) {
                    mActivity.mRegexpiry.setSummary(prefs.getString("sipregister", ""));
                } else if (key.equals("interval")) {
                    mActivity.mUdpinterval.setSummary(prefs.getString("interval", ""));
                } else if (key.equals("udp")) {
                    if (prefs.getBoolean("udp", false)) {
                        mActivity.mUdpenabled.setSummary("Enabled");
                    } else {
                        mActivity.mUdpenabled.setSummary("Disabled");
                    }
                } else if (key.equals("subscribe")) {
                    if (prefs.getBoolean("subscribe", false)) {
                        mActivity.mSubscribe.setSummary("Enabled");
                    } else {
                        mActivity.mSubscribe.setSummary("Disabled");
                    }
                } else if (key.equals("proxyrequire")) {
                    if (prefs.getBoolean("proxyrequire", false)) {
                        mActivity.mProxyRequire.setSummary("Enabled");
                    } else {
                        mActivity.mProxyRequire.setSummary("Disabled");
                    }
                } else if (key.equals("globalip")) {
                    // mGlobalip and mGlobalip3G are not assigned anywhere in this file, so these
                    // branches depend on the activity having set them.
                    if (prefs.getBoolean("globalip", false)) {
                        mActivity.mGlobalip.setSummary("Enabled");
                    } else {
                        mActivity.mGlobalip.setSummary("Disabled");
                    }
                } else if (key.equals("globalip3G")) {
                    if (prefs.getBoolean("globalip3G", false)) {
                        mActivity.mGlobalip3G.setSummary("Enabled");
                    } else {
                        mActivity.mGlobalip3G.setSummary("Disabled");
                    }
                } else if (key.equals("stun")) {
                    if (prefs.getBoolean("stun", false)) {
                        mActivity.mStun.setSummary("Enabled");
                    } else {
                        mActivity.mStun.setSummary("Disabled");
                    }
                } else if (key.equals("stun3G")) {
                    if (prefs.getBoolean("stun3G", false)) {
                        mActivity.mStun3G.setSummary("Enabled");
                    } else {
                        mActivity.mStun3G.setSummary("Disabled");
                    }
                } else if (key.equals("stunserver")) {
                    mActivity.mStunserver.setSummary(prefs.getString("stunserver", ""));
                } else if (key.equals("outbound_proxy_enabled")) {
                    if (prefs.getBoolean("outbound_proxy_enabled", false)) {
                        mActivity.mOutboundenabled.setSummary("Enabled");
                    } else {
                        mActivity.mOutboundenabled.setSummary("Disabled");
                    }
                } else if (key.equals("outbound_domain")) {
                    mActivity.mOutboundDomain.setSummary(prefs.getString("outbound_domain", ""));
                } else if (key.equals("outbound_transport")) {
                    mActivity.mOutboundTransport.setSummary(prefs.getString("outbound_transport", ""));
                } else if (key.equals("encrypt_audio")) {
                    mActivity.mEncryptAudio.setSummary(mActivity.mEncryptAudio.getEntry());
                } else if (key.equals("registration_mode")) {
                    // An absent value arrives as "". ResetPushState then leaves ContinuousPush
                    // unchanged and clears PushSingleRegister.
                    String s = prefs.getString(key, "");
                    tmpProfile.PushRegistrationMode = s;
                    ResetPushState();

                } else if (key.equals("enable_sip_sms")) {
                    if (prefs.getBoolean("enable_sip_sms", false)) {
                        mActivity.mEnableSipSMS.setSummary("Enabled");
                    } else {
                        mActivity.mEnableSipSMS.setSummary("Disabled");
                    }
                } else if (key.equals("enable_sip_video")) {
                    // Offering video, auto-send video and auto speaker can be changed only while
                    // SIP video is on; switching it off greys them out without changing their
                    // stored values.
                    if (prefs.getBoolean("enable_sip_video", false)) {
                        mActivity.mEnableSipVideo.setSummary("Enabled");
                        mActivity.mOfferSipVideo.setEnabled(true);
                        mActivity.mAutoSendVideo.setEnabled(true);
                        mActivity.mAutoSpeakerOn.setEnabled(true);
                    }
                    else {
                        mActivity.mEnableSipVideo.setSummary("Disabled");
                        mActivity.mOfferSipVideo.setEnabled(false);
                        mActivity.mAutoSendVideo.setEnabled(false);
                        mActivity.mAutoSpeakerOn.setEnabled(false);
                    }
                } else if (key.equals("offer_sip_video")) {
                    if (prefs.getBoolean("offer_sip_video", false)) {
                        mActivity.mOfferSipVideo.setSummary("Enabled");
                    } else {
                        mActivity.mOfferSipVideo.setSummary("Disabled");
                    }
                } else if (key.equals("auto_send_video")) {
                    if (prefs.getBoolean("auto_send_video", false)) {
                        mActivity.mAutoSendVideo.setSummary("Enabled");
                    } else {
                        mActivity.mAutoSendVideo.setSummary("Disabled");
                    }
                } else if (key.equals("auto_speaker_on")) {
                    if (prefs.getBoolean("auto_speaker_on", false)) {
                        mActivity.mAutoSpeakerOn.setSummary("Enabled");
                    } else {
                        mActivity.mAutoSpeakerOn.setSummary("Disabled");
                    }
                } else if (key.equals("privateip")) {
                    if (prefs.getBoolean("privateip", false)) {
                        mActivity.mPrivateIP.setSummary("Enabled");
                    } else {
                        mActivity.mPrivateIP.setSummary("Disabled");
                    }
                } else if (key.equals("blockregister")) {
                    if (prefs.getBoolean("blockregister", false)) {
                        mActivity.mBlockregister.setSummary("Enabled");
                    } else {
                        mActivity.mBlockregister.setSummary("Disabled");
                    }

                } else if (key.equals("remoteusername")) {
                    if (prefs.getBoolean("remoteusername", false)) {
                        mActivity.mIgnoreDisplayName.setSummary("Enabled");
                    } else {
                        mActivity.mIgnoreDisplayName.setSummary("Disabled");
                    }
                 }
            } else {

                // Cloud accounts handle a smaller set of keys. subdomain is handled only here,
                // because the non-cloud setup removes that field.
                if (key.equals("username")) {
                    mActivity.mUsername.setSummary(prefs.getString("username", ""));
                } else if (key.equals("password")) {
                    mActivity.mPassword = (EditTextPreference) findPreference("password");
                    if (mActivity.mPassword.getText() != null) {
                        String hiddenPass = "";
                        for (int i = 0; i < mActivity.mPassword.getText().length(); i++) {
                            hiddenPass += "*";
                        }
                        mActivity.mPassword.setSummary(hiddenPass);
                    }
                } else if (key.equals("displayname")) {
                    mActivity.mDisplayname.setSummary(prefs.getString("displayname", ""));
                } else if (key.equals("domain")) {
                    mActivity.mDomain.setSummary(prefs.getString("domain", ""));
                } else if (key.equals("authusername")) {
                    mActivity.mAuth.setSummary(prefs.getString("authusername", ""));
                } else if (key.equals("subdomain")) {
                    // mSubdomain comes from HandlePreconfiguredType or SetPreferencesEnableState;
                    // if the server section was removed it is null here, and the exception is
                    // caught below.
                    mActivity.mSubdomain.setSummary(prefs.getString("subdomain", ""));
                }
                else if (key.equals("enable_sip_sms")) {
                    if (prefs.getBoolean("enable_sip_sms", false)) {
                        mActivity.mEnableSipSMS.setSummary("Enabled");
                    } else {
                        mActivity.mEnableSipSMS.setSummary("Disabled");
                    }
                }
                else if (key.equals("enable_tunnel")) {

                    if (prefs.getBoolean("enable_tunnel", false)) {
                        mActivity.mEnableTunnel.setSummary("Enabled");
                    } else {
                        mActivity.mEnableTunnel.setSummary("Disabled");
                    }
                } else if (key.equals("enable_sip_video")) {
                    if (prefs.getBoolean("enable_sip_video", false)) {
                        mActivity.mEnableSipVideo.setSummary("Enabled");
                        mActivity.mOfferSipVideo.setEnabled(true);
                        mActivity.mAutoSendVideo.setEnabled(true);
                        mActivity.mAutoSpeakerOn.setEnabled(true);
                    }
                    else {
                        mActivity.mEnableSipVideo.setSummary("Disabled");
                        mActivity.mOfferSipVideo.setEnabled(false);
                        mActivity.mAutoSendVideo.setEnabled(false);
                        mActivity.mAutoSpeakerOn.setEnabled(false);
                    }
                } else if (key.equals("offer_sip_video")) {
                    if (prefs.getBoolean("offer_sip_video", false)) {
                        mActivity.mOfferSipVideo.setSummary("Enabled");
                    } else {
                        mActivity.mOfferSipVideo.setSummary("Disabled");
                    }
                } else if (key.equals("auto_send_video")) {
                    if (prefs.getBoolean("auto_send_video", false)) {
                        mActivity.mAutoSendVideo.setSummary("Enabled");
                    } else {
                        mActivity.mAutoSendVideo.setSummary("Disabled");
                    }
                } else if (key.equals("auto_speaker_on")) {
                    if (prefs.getBoolean("auto_speaker_on", false)) {
                        mActivity.mAutoSpeakerOn.setSummary("Enabled");
                    } else {
                        mActivity.mAutoSpeakerOn.setSummary("Disabled");
                    }
                }

            }
        } catch (Exception ex) {
            // Any exception while handling a change is caught and logged here, so it never reaches
            // the code that delivered the change.
            Log.e("SipPrefsFragment", "Exception handling " + key + ": " + ex);
        }
    }
}
