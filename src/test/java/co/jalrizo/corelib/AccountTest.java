/*
 * Robolectric tests of the account settings screen as it is reached from the main screen's menu.
 * Before each test the host gets permissions, contacts and a bound engine, and then the main
 * activity is built. openAccount starts the account screen through the menu; fill and enable drive
 * its preferences, and the checks then read the shared settings singleton, the profile the screen
 * edits in SIPAccount.tmpProfile, and the registration display state kept per profile id.
 * openAccount must tear down the previous screen before it builds the next, so that only one
 * screen reacts to preference changes.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Rebuilt for every test. Its select_menu and exit_menu items are what open and close the
     * account screen.
     */
    MainActivity main;
    /**
     * Controller of the account screen opened last. openAccount keeps it so that it can take that
     * screen through its teardown before it opens another one.
     */
    ActivityController<SIPAccount> accountScreen;

    /**
     * The host setup calls run before MainActivity is built, so the activity is created with
     * permissions, contacts and the engine already in place.
     */
    @Before
    public void start() {
        TestHost.grantPermissions();
        TestHost.registerContacts();
        TestHost.bindEngine();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The account screen as the account menu item starts it. The one opened before is closed
     * first, as Android would, so it no longer listens to the preferences.
     */
    SIPAccount openAccount() {
        if (accountScreen != null) {
            // Same order as Android's own teardown: pause, then stop, then destroy.
            accountScreen.pause().stop().destroy();
        }
        // Robolectric records the started intent rather than launching it. The assert fails if the
        // menu item stops targeting SIPAccount.
        shadowOf(main).clickMenuItem(R.id.select_menu);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SIPAccount.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the menu's own intent, so it gets whatever extras the menu set.
        // setup runs create, start and resume.
        accountScreen = Robolectric.buildActivity(SIPAccount.class, intent).setup();
        SIPAccount account = accountScreen.get();
        // Lets queued main-looper work run before the caller reads the screen.
        TestHost.idle();
        return account;
    }

    /**
     * The cast fails with ClassCastException if the key is not a text preference, and the call
     * fails with NullPointerException if no preference has that key.
     */
    static void fill(SIPAccount account, String key, String value) {
        ((EditTextPreference) account.mPrefsFragment.findPreference(key)).setText(value);
    }

    /**
     * After flipping the switch, this runs every main-looper task due in the next 600 ms, so work
     * the switch posts with a delay up to that long has finished before the caller checks.
     */
    static void enable(SIPAccount account, boolean on) {
        ((SwitchPreferenceCompat) account.mPrefsFragment.findPreference("accountenabled")).setChecked(on);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Username, password, account name and domain. A later test shows that a username alone counts
     * as incomplete.
     */
    static SIPAccount newCompleteAccount(AccountTest test) {
        SIPAccount account = test.openAccount();
        fill(account, "username", "alice");
        fill(account, "password", "secret");
        fill(account, "accountname", "Office");
        fill(account, "domain", "sip.example.org");
        return account;
    }

    /**
     * Throws NullPointerException if the display-state map has no entry for this profile.
     */
    static RegistrationDisplayState state(int profileId) {
        return SharedSettings.Instance().DisplayState().get(profileId).state;
    }

    @Test
    public void newAccountIsSavedActiveAndRegisteredWhenEnabled() {
        SIPAccount account = newCompleteAccount(this);
        assertTrue(SIPAccount.mNewaccount);
        assertEquals("alice", account.mUsername.getSummary());
        assertEquals("******", account.mPassword.getSummary());
        assertEquals("sip.example.org", account.mDomain.getSummary());
        assertEquals("Disabled", account.mAccountEnabled.getSummary());

        enable(account, true);

        SharedSettings settings = SharedSettings.Instance();
        assertEquals(1, settings.SipAccounts().size());
        Profile saved = settings.ActiveProfile();
        assertSame(SIPAccount.tmpProfile, saved);
        assertTrue(saved.AccountEnabled);
        assertEquals("alice@sip.example.org", saved.Aor);
        assertEquals(RegistrationDisplayState.REGISTERED, state(saved.ProfileId));
        assertFalse(account.mUsername.isEnabled());
        assertTrue(new File(TestHost.app().getFilesDir(), SharedSettings.PROFILES_FILE).exists());
        // left as shown: the lists' first choices, Standard registration
        assertEquals("UDP", saved.Transport);
        assertEquals("UDP", saved.OutboundTransport);
        assertEquals("none", saved.EncryptAudio);
        assertEquals("Standard", saved.PushRegistrationMode);
    }

    @Test
    public void newAccountIsAddedOnceWhateverTheSavesOnItsScreen() throws Exception {
        SIPAccount account = newCompleteAccount(this);
        enable(account, true);
        enable(account, false);
        enable(account, true);
        assertEquals(1, SharedSettings.Instance().SipAccounts().size());
        assertEquals(1, SettingsTest.restart().SipAccounts().size());
    }

    @Test
    public void enablingOrLeavingAnIncompleteAccountAsksToDiscardIt() {
        SIPAccount account = openAccount();
        fill(account, "username", "alice");
        enable(account, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(SharedSettings.Instance().SipAccounts().isEmpty());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertFalse(dialog.isShowing());

        account = openAccount();
        fill(account, "username", "alice");
        account.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(account.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertTrue(account.isFinishing());
        assertTrue(SharedSettings.Instance().SipAccounts().isEmpty());
    }

    @Test
    public void existingAccountIsEditedInPlaceAndUnregisteredWhenDisabled() {
        enable(newCompleteAccount(this), true);
        Profile saved = SharedSettings.Instance().ActiveProfile();

        SIPAccount account = openAccount();
        assertFalse(SIPAccount.mNewaccount);
        assertSame(saved, SIPAccount.tmpProfile);
        assertEquals("Enabled", account.mAccountEnabled.getSummary());

        enable(account, false);
        assertEquals(RegistrationDisplayState.UNREGISTERED, state(saved.ProfileId));
        // The licence is granted first, so the refusal comes from the inactive account and not
        // from a missing licence.
        TestHost.license();
        new MakeCall().DialNumber(null, null, -1, "5550100", account.Service(), main);
        assertEquals("Account Office not active", ShadowToast.getTextOfLatestToast());
        assertTrue(account.Service().callLevelControl().CallDisplayList().isEmpty());
        fill(account, "displayname", "Alice A");
        // a cleared expiry keeps the last one and the fields after it are still read
        fill(account, "sipregister", "");
        fill(account, "domain", "pbx.example.org");
        fill(account, "stunserver", "stun.example.org");
        // The account is complete, so going back saves and finishes with no dialog.
        account.onBackPressed();

        assertTrue(account.isFinishing());
        assertEquals(1, SharedSettings.Instance().SipAccounts().size());
        // Edited in place: the same object, with no second entry added.
        assertSame(saved, SharedSettings.Instance().SipAccounts().get(0));
        assertEquals("Alice A", saved.Displayname);
        // 600 is the expiry the profile already had; the empty text did not replace it.
        assertEquals(600, saved.RegExpiry);
        assertEquals("stun.example.org", saved.StunServer);
        // Aor is rebuilt from the username and the new domain.
        assertEquals("alice@pbx.example.org", saved.Aor);
        assertFalse(saved.AccountEnabled);
    }

    @Test
    public void pushRegistrationModesTakeTheirOwnPaths() {
        // Set before the screen is opened, so the screen is built for push mode.
        SharedSettings.Instance().UserPrefs().incomingCallsMode = "Push";
        SIPAccount account = newCompleteAccount(this);
        Profile profile = SIPAccount.tmpProfile;
        ListPreference mode = (ListPreference) account.mPrefsFragment.findPreference("registration_mode");
        assertEquals("Standard", mode.getValue());

        String[] modes = {"Continuous", "Standard", "Synchronous", "SingleRegister"};
        for (String name : modes) {
            mode.setValue(name);
            assertEquals(name, profile.PushRegistrationMode);
            assertEquals(name.equals("Continuous"), profile.ContinuousPush);
            assertEquals(name.equals("SingleRegister"), profile.PushSingleRegister);

            enable(account, true);
            // The mode name is the failure message, so a failing assert names the mode that broke.
            assertEquals(name, RegistrationDisplayState.REGISTERED, state(profile.ProfileId));
            enable(account, false);
            assertEquals(name, RegistrationDisplayState.UNREGISTERED, state(profile.ProfileId));
        }
        // single register stays on through the saves and a later edit
        assertTrue(profile.PushSingleRegister);
        openAccount().onBackPressed();
        assertTrue(profile.PushSingleRegister);
    }

    @Test
    public void advancedScreenSwitchesUpdateTheirSummaries() {
        SIPAccount account = openAccount();
        account.mPrefsFragment.findPreference("account_advanced").performClick();
        TestHost.idle();
        assertNotNull(account.mAdvancedFragment);
        assertSame(account.mAdvancedFragment,
                account.getSupportFragmentManager().findFragmentById(R.id.sipaccountframe));

        account.mEnableSipVideo.setChecked(true);
        assertEquals("Enabled", account.mEnableSipVideo.getSummary());
        assertTrue(account.mOfferSipVideo.isEnabled());
        account.mEnableSipVideo.setChecked(false);
        assertFalse(account.mAutoSpeakerOn.isEnabled());
        account.mGlobalip3G.setChecked(true);
        assertEquals("Enabled", account.mGlobalip3G.getSummary());

        // Back pops the advanced fragment and returns to the main preferences instead of finishing
        // the screen.
        account.onBackPressed();
        TestHost.idle();
        assertSame(account.mPrefsFragment,
                account.getSupportFragmentManager().findFragmentById(R.id.sipaccountframe));
    }

    /**
     * The config is changed before openAccount, so the new screen is built for a session-cloud,
     * BASIC-branded setup of the given type.
     */
    PreferenceFragmentCompat cloudScreen(int type) {
        Config config = SharedSettings.Instance().GetConfig();
        config.sessioncloud = true;
        config.brandedConfig = Config.BASIC;
        config.preconfiguredType = type;
        return openAccount().mPrefsFragment;
    }

    @Test
    public void preconfiguredTypesTrimTheCloudScreen() {
        PreferenceFragmentCompat screen = cloudScreen(0);
        assertNull(screen.findPreference("tunnel_category"));
        assertNull(screen.findPreference("server_details"));
        assertNull(screen.findPreference("authusername"));

        screen = cloudScreen(1);
        assertNull(screen.findPreference("server_details"));
        assertNotNull(screen.findPreference("authusername"));

        screen = cloudScreen(2);
        assertNull(screen.findPreference("domain"));
        assertNull(screen.findPreference("proxy"));
        assertEquals("Subdomain", screen.findPreference("subdomain").getTitle());
        assertNotNull(screen.findPreference("authusername"));

        screen = cloudScreen(3);
        assertNull(screen.findPreference("domain"));
        assertNotNull(screen.findPreference("subdomain"));
        assertNull(screen.findPreference("authusername"));
    }

    @Test
    public void dialRulesEntryOpensTheProfilesRulesWhenLicensed() {
        assertNull(openAccount().mPrefsFragment.findPreference("dial_plan"));

        TestHost.license();
        SIPAccount account = openAccount();
        DialRule rule = new DialRule();
        rule.matchPattern = "9xxx";
        rule.prefixRemove = "9";
        SIPAccount.tmpProfile.Rules.add(rule);
        account.mPrefsFragment.findPreference("dialrulepref").performClick();

        Intent intent = shadowOf(account).getNextStartedActivity();
        assertEquals(DialRulesList.class.getName(), intent.getComponent().getClassName());
        assertSame(SIPAccount.tmpProfile, DialRulesList.prof);
        DialRulesList list = Robolectric.buildActivity(DialRulesList.class, intent).setup().get();
        // Assumes the list is the direct first child of the content view.
        ListView rows = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, rows.getAdapter().getCount());
        // Match pattern, then "-" with the prefix to remove, then "+" with the prefix to add.
        // prefixAdd is unset here, so nothing follows the plus.
        assertEquals("9xxx  -9  +", rows.getAdapter().getItem(0));
    }

    @Test
    public void exitClosesTheAccountScreenAndTheMainScreen() {
        SIPAccount account = openAccount();
        shadowOf(main).clickMenuItem(R.id.exit_menu);
        TestHost.idle();
        assertTrue(account.isFinishing());
        assertTrue(main.isFinishing());
    }
}
