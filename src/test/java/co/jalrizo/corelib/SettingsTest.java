/*
 * Tests that SharedSettings keeps accounts and favorites across a restart, and that LegacyDB
 * decodes Java-serialized bytes. Saving happens through DBEvents sent to BackgroundEngine. restart
 * clears the private static singleton, so the next Instance() reads PROFILES_FILE and
 * FAVORITES_FILE again. serialize produces the ObjectOutputStream bytes that LegacyDB's readers
 * take; bytes that do not decode give null.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import co.norvelix.legacy.LegacyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Standard Java serialization; writeObject throws if any object in the graph is not
     * Serializable.
     */
    static byte[] serialize(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return bytes.toByteArray();
    }

    /**
     * A new process: the settings are made again from the saved files.
     */
    static SharedSettings restart() throws Exception {
        // Reflection on the private static "mInstance"; renaming that field makes this throw
        // NoSuchFieldException.
        Field instance = SharedSettings.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The static field is set to null, so the next Instance() builds the settings anew.
        instance.set(null, null);
        return SharedSettings.Instance();
    }

    @Test
    public void savedAccountsAndFavoritesComeBackAfterRestart() throws Exception {
        SharedSettings settings = SharedSettings.Instance();
        assertTrue(settings.SipAccounts().isEmpty());
        // A fresh run has no accounts and no active profile.
        assertNull(settings.ActiveProfile());

        Profile office = TestHost.addAccount();
        Profile home = new Profile();
        home.ProfileId = 2;
        home.AccountName = "Home";
        settings.SipAccounts().add(home);
        ImageInfo favorite = new ImageInfo();
        favorite.contactId = "7";
        favorite.displayName = "Bob";
        favorite.number = "555";
        settings.FavoritesList().put(3, favorite);
        // A null under key 4 checks that an emptied slot is saved as a key with no entry.
        settings.FavoritesList().put(4, null);

        BackgroundEngine engine = TestHost.bindEngine();
        // Nothing reaches the files until these two save events are sent.
        engine.SendDBEvent(new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PROFILES));
        engine.SendDBEvent(new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_FAVORITES));

        SharedSettings again = restart();
        assertEquals(2, again.SipAccounts().size());
        // Office was marked active by addAccount; Home never was.
        assertEquals("Office", again.ActiveProfile().AccountName);
        assertEquals(office.ProfileId, again.ActiveProfile().ProfileId);
        assertEquals("Home", again.SipAccounts().get(1).AccountName);
        assertEquals("Bob", again.FavoritesList().get(3).displayName);
        assertTrue(again.FavoritesList().containsKey(4));
        assertNull(again.FavoritesList().get(4));

        // the engine, made again, registers the enabled account and leaves the disabled one
        TestHost.bindEngine();
        assertEquals(RegistrationDisplayState.REGISTERED,
                again.DisplayState().get(office.ProfileId).state);
        assertNull(again.DisplayState().get(home.ProfileId));
    }

    @Test
    public void unreadableSavedFilesStartEmpty() throws Exception {
        File dir = TestHost.app().getFilesDir();
        for (String name : new String[]{SharedSettings.PROFILES_FILE, SharedSettings.FAVORITES_FILE}) {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            // Plain text in both files cannot be deserialized; restart must give empty lists
            // rather than throw.
            out.write("not serialized".getBytes());
            out.close();
        }
        SharedSettings settings = restart();
        assertTrue(settings.SipAccounts().isEmpty());
        assertTrue(settings.FavoritesList().isEmpty());
    }

    @Test
    public void freeVersionFollowsTheLicencePreference() {
        // freeVersion stays true until the licence preference is written.
        assertTrue(SharedSettings.Instance().freeVersion());
        TestHost.license();
        assertFalse(SharedSettings.Instance().freeVersion());
    }

    @Test
    public void legacyDbReadsSerializedRecordsAndRefusesBadBytes() throws Exception {
        LegacyDB db = new LegacyDB();
        Profile profile = new Profile();
        profile.AccountName = "Office";
        ArrayList<Object> profiles = new ArrayList<Object>();
        profiles.add(new Profile());
        profiles.add(profile);
        byte[] profileBytes = serialize(profiles);
        // Counts come from the deserialized list's size; get by index 1 returns the second
        // element.
        assertEquals(2, db.getsSIPProfileCount(profileBytes));
        assertEquals("Office", ((Profile) db.getSIPProfile(profileBytes, 1)).AccountName);

        CallSummary call = new CallSummary();
        ArrayList<Object> calls = new ArrayList<Object>();
        calls.add(call);
        byte[] callBytes = serialize(calls);
        assertEquals(1, db.getsCallSummaryCount(callBytes));
        assertTrue(db.getsummaries(callBytes, 0) instanceof CallSummary);

        ArrayList<Object> messages = new ArrayList<Object>();
        messages.add(new MessageSummary());
        messages.add(new MessageSummary());
        byte[] messageBytes = serialize(messages);
        assertEquals(2, db.getsMessageSummaryCount(messageBytes));
        assertTrue(db.getMessages(messageBytes, 1) instanceof MessageSummary);

        Config config = new Config();
        config.themecolor = "#123456";
        assertEquals("#123456", db.getConfig(serialize(config)).themecolor);
        UserPrefsSettings prefs = new UserPrefsSettings();
        prefs.incomingCallsMode = "Push";
        assertEquals("Push", db.getPreferences(serialize(prefs)).incomingCallsMode);

        HashMap<String, String> help = new HashMap<String, String>();
        help.put("Help", "https://help.example.org");
        // The help map gives its key as the title and its value as the URL; an empty map gives "".
        assertEquals("Help", db.getHelpLinkTitle(help));
        assertEquals("https://help.example.org", db.getHelpLinkUrl(help));
        assertEquals("", db.getHelpLinkTitle(new HashMap<String, String>()));

        byte[] bad = "not serialized".getBytes();
        // Undecodable bytes give null instead of an exception.
        assertNull(db.readSerializedObject(bad));
        assertNull(db.getConfig(bad));
        assertNull(db.getPreferences(bad));
        // a Config is not a list
        assertNull(db.readSerializedObject(serialize(config)));
        // Bytes of the wrong type also give null.
        assertNull(db.getPreferences(serialize(config)));
    }
}
