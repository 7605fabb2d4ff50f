/*
 * Robolectric tests of dialling a number from the contact detail screen through to the call list
 * and the call screen. Each test binds the engine, adds one account profile and clears the
 * transfer flag. dial taps the number and returns the intent that was started, which is null when
 * the dial was refused. call looks the new call up in the engine's call list by the intent's
 * callId. Tests change the licence, permissions, config, profile and rules between dials to steer
 * which path a dial takes.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialTest {
    /**
     * The bound engine; its call-level control holds the call list and the current call id.
     */
    BackgroundEngine engine;
    Profile profile;
    /**
     * The detail screen built by the latest dial; permission-request checks read from it.
     */
    ContactDetailActivity detail;

    @Before
    public void start() {
        TestHost.registerContacts();
        engine = TestHost.bindEngine();
        profile = TestHost.addAccount();
        // transferring lives on the shared singleton, so it is cleared here; otherwise a leftover
        // value would turn a plain dial into a transfer.
        SharedSettings.Instance().transferring = false;
    }

    /**
     * Taps the number on the contact detail screen, for a contact not known yet (id -1).
     */
    Intent dial(String number) {
        // Both fields are static, so they are cleared to stop a contact from an earlier dial being
        // attached.
        ContactDetailActivity.mContactId = -1;
        ContactDetailActivity.mCalledParty = null;
        Intent intent = new Intent(TestHost.app(), ContactDetailActivity.class)
                .putStringArrayListExtra("number", new ArrayList<String>(List.of(number)))
                .putStringArrayListExtra("type", new ArrayList<String>(List.of("Mobile")));
        detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        TestHost.idle();
        ListView numbers = (ListView) detail.findViewById(R.id.numberlist);
        // The single row is tapped. The result is a CallScreen intent, a phone-dialer intent, or
        // nothing.
        numbers.performItemClick(numbers.getAdapter().getView(0, null, numbers), 0, 0);
        return shadowOf(detail).getNextStartedActivity();
    }

    CallDisplayInfo call(Intent screen) {
        // The callId extra keys the call in the engine's call list.
        return engine.callLevelControl().CallDisplayList().get(screen.getIntExtra("callId", -1));
    }

    static DialRule rule(String match, String remove, String add, boolean gsm) {
        DialRule rule = new DialRule();
        rule.matchPattern = match;
        rule.prefixRemove = remove;
        rule.prefixAdd = add;
        rule.useGSM = gsm;
        return rule;
    }

    @Test
    public void dialIsRefusedWithoutMicrophoneLicenceOrRegistration() {
        TestHost.license();
        dial("5550100");
        assertTrue(engine.callLevelControl().CallDisplayList().isEmpty());
        assertEquals(101, shadowOf(detail).getLastRequestedPermission().requestCode);

        TestHost.grantPermissions();
        // Clears the app-named shared preferences, which takes the licence away for the dials that
        // follow.
        TestHost.app().getSharedPreferences(TestHost.app().getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit().clear().commit();
        assertNull(dial("5550100"));

        SharedSettings.Instance().GetConfig().sessioncloud = true;
        assertNull(dial("5550100"));
        assertEquals(TestHost.app().getString(R.string.unlicensed_whitelabel), ShadowToast.getTextOfLatestToast());
        SharedSettings.Instance().GetConfig().sessioncloud = false;

        TestHost.license();
        SharedSettings.Instance().DisplayState().put(profile.ProfileId,
                new AccountInfo(RegistrationDisplayState.UNREGISTERED));
        assertNull(dial("5550100"));
        assertEquals("Account Office not active", ShadowToast.getTextOfLatestToast());
        assertTrue(engine.callLevelControl().CallDisplayList().isEmpty());
    }

    @Test
    public void newCallIsListedRoutedToTheEarpieceAndShownOnTheCallScreen() {
        TestHost.grantPermissions();
        TestHost.license();
        AudioManager audio = (AudioManager) TestHost.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setSpeakerphoneOn(true);

        Intent screen = dial("+1 (555) 0100");
        assertEquals(CallScreen.class.getName(), screen.getComponent().getClassName());
        assertEquals("+15550100", screen.getStringExtra("number"));
        CallDisplayInfo call = call(screen);
        assertEquals(screen.getIntExtra("callId", -1), engine.callLevelControl().GetCurrentCallId());
        assertEquals(CallDisplayState.CALLING, call.state);
        assertEquals(CallType.OUTGOING, call.callDirection);
        assertEquals("+15550100", call.calledPartyString);
        assertFalse(call.videoEnabled);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        SharedSettings.Instance().UserPrefs().enableGlobalVideo = true;
        profile.EnableSipVideo = true;
        profile.OfferSipVideo = true;
        assertFalse(call(dial("5550101")).videoEnabled);
        assertEquals(105, shadowOf(detail).getLastRequestedPermission().requestCode);
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.CAMERA);
        Intent video = dial("5550102");
        assertTrue(call(video).videoEnabled);
        assertTrue(call(video).offerVideo);
        assertFalse(call(video).sendingVideo);
        // Earlier calls are still listed, so this one is flagged as a second call.
        assertTrue(video.getBooleanExtra("second_call", false));
    }

    @Test
    public void dialRulesRewriteTheNumber() {
        TestHost.grantPermissions();
        TestHost.license();
        profile.Rules.add(rule("9xxx", "9", "0", false));
        profile.Rules.add(rule("00x?", "00", "+", false));
        profile.Rules.add(rule("8x", "", "44", false));
        assertEquals("0123", dial("9123").getStringExtra("number"));
        assertEquals("91234", dial("91234").getStringExtra("number"));
        assertEquals("+44123", dial("0044123").getStringExtra("number"));
        assertEquals("4481", dial("81").getStringExtra("number"));
        // a prefix found inside the number, not at its start, is not removed
        profile.Rules.add(rule("1x?", "9", "", false));
        profile.Rules.add(rule("2xxx", "9", "", false));
        // Prefix 9 appears only inside these numbers, not at the start, so neither number changes.
        assertEquals("1912", dial("1912").getStringExtra("number"));
        assertEquals("2912", dial("2912").getStringExtra("number"));

        profile.CloudRules = new ArrayList<DialRule>(List.of(rule("9xxx", "", "1", false)));
        // With CloudRules set, 9123 becomes 19123, the cloud rule's result rather than the 0123
        // that Rules gives.
        assertEquals("19123", dial("9123").getStringExtra("number"));

        profile.CloudRules = null;
        // A GSM rule at the front of the list sends the rewritten number to the phone dialer as
        // tel:555 and adds no VoIP call.
        profile.Rules.add(0, rule("7x?", "7", "", true));
        // Cleared so that the empty check below concerns only this dial.
        engine.callLevelControl().CallDisplayList().clear();
        Intent gsm = dial("7555");
        assertEquals(Intent.ACTION_DIAL, gsm.getAction());
        assertEquals("tel:555", gsm.getDataString());
        assertTrue(engine.callLevelControl().CallDisplayList().isEmpty());
    }

    @Test
    public void dialledNumberIsMatchedToAContact() {
        TestHost.grantPermissions();
        TestHost.license();
        String alice = TestHost.addContact("Alice", "555-0100");
        String carol = TestHost.addContact("Carol", "555 0199", "sip:carol@sip.example.org");

        CallDisplayInfo byNumber = call(dial("5550100"));
        assertEquals("Alice", byNumber.calledPartyString);
        assertEquals("Mobile", byNumber.phonelabel);
        assertEquals(Integer.parseInt(alice), byNumber.contactId);

        CallDisplayInfo bySip = call(dial("carol"));
        assertEquals("Carol", bySip.calledPartyString);
        assertEquals("sipuri", bySip.phonelabel);
        assertEquals(Integer.parseInt(carol), bySip.contactId);

        assertNull(LookupContact.MatchPhoneNumber("5550111", "5550111@sip.example.org"));
        assertEquals("5550111", call(dial("5550111")).calledPartyString);
    }

    @Test
    public void transferMarksTheCurrentCallReferringOnlyWhileACallIsUp() {
        TestHost.grantPermissions();
        TestHost.license();
        SharedSettings.Instance().transferring = true;
        assertNull(dial("5550100"));
        assertFalse(SharedSettings.Instance().transferring);

        Intent first = dial("5550100");
        SharedSettings.Instance().transferring = true;
        Intent transfer = dial("5550101");
        assertEquals(CallDisplayState.REFERRING, call(first).state);
        assertTrue(transfer.getBooleanExtra("transfer", false));
        assertEquals(1, engine.callLevelControl().CallDisplayList().size());

        CallScreen screen = Robolectric.buildActivity(CallScreen.class, transfer).setup().get();
        TestHost.idle();
        // The call screen shows the transfer target instead of the calling state.
        assertEquals("Transferring to 5550101",
                ((TextView) screen.findViewById(R.id.callstate)).getText().toString());
    }

    @Test
    public void hangUpEndsTheCallAndTellsTheOtherScreens() {
        TestHost.grantPermissions();
        TestHost.license();
        Intent dialled = dial("5550100");
        CallScreen screen = Robolectric.buildActivity(CallScreen.class, dialled).setup().get();
        TestHost.idle();
        assertEquals("5550100", ((TextView) screen.findViewById(R.id.calledparty)).getText().toString());
        assertEquals("Calling", ((TextView) screen.findViewById(R.id.callstate)).getText().toString());

        screen.findViewById(R.id.hangup).performClick();
        assertTrue(engine.callLevelControl().CallDisplayList().isEmpty());
        assertEquals(-1, engine.callLevelControl().GetCurrentCallId());
        assertTrue(screen.isFinishing());
        List<Intent> sent = shadowOf(TestHost.app()).getBroadcastIntents();
        assertEquals(TestHost.app().getPackageName() + "END_CALL", sent.get(sent.size() - 1).getAction());
    }
}
