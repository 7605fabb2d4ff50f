package co.jalrizo.corelib;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;

import standin.contacts.ContactsProvider;

/**
 * The host's part, done as Android does it: permissions granted by the user, the system contacts
 * provider (the stand-in), and BackgroundEngine bound when a screen asks for it.
 */
public class TestHost {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO);
    }

    public static void registerContacts() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * A contact with the given numbers; one starting with "sip:" is stored as a SIP address.
     */
    public static String addContact(String name, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        Uri uri = app().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        String id = uri.getLastPathSegment();
        for (String number : numbers) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.CONTACT_ID, id);
            if (number.startsWith("sip:")) {
                row.put(ContactsContract.Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE);
                row.put(SipAddress.SIP_ADDRESS, number.substring(4));
            } else {
                row.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                row.put(Phone.NUMBER, number);
                row.put(Phone.TYPE, Phone.TYPE_MOBILE);
            }
            app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
        }
        return id;
    }

    /**
     * Gives the contact a photo: a PNG of the given size, as the contact's Photo data row.
     */
    public static void addPhoto(String contactId, int width, int height) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.CONTACT_ID, contactId);
        row.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        row.put(Photo.PHOTO, png.toByteArray());
        app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    public static BackgroundEngine bindEngine() {
        BackgroundEngine engine = Robolectric.buildService(BackgroundEngine.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BackgroundEngine.class), engine.onBind(null));
        return engine;
    }

    /**
     * Sets the licence preference that MakeCall reads; the program never writes it.
     */
    public static void license() {
        app().getSharedPreferences(app().getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit().putBoolean("license", true).commit();
    }

    /**
     * An enabled, active account.
     */
    public static Profile addAccount() {
        Profile profile = new Profile();
        profile.ProfileId = 1;
        profile.AccountName = "Office";
        profile.Username = "alice";
        profile.Password = "secret";
        profile.Domain = "sip.example.org";
        profile.AccountEnabled = true;
        profile.active = true;
        SharedSettings.Instance().SipAccounts().add(profile);
        return profile;
    }

    /**
     * Runs what the main looper holds, and goes on until no loader of a screen that is up has a
     * load under way: a start, a restart or a reload after the data changed each query on a
     * background thread and hand the result to the main looper.
     */
    public static void idle() {
        ShadowLooper.idleMainLooper();
        while (loading()) {
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Whether a screen that is up has a loader with a load in progress: its loader manager's dump
     * shows the loader's task until the result is delivered.
     */
    static boolean loading() {
        ActivityThread thread = ActivityThread.currentActivityThread();
        Set<IBinder> screens = reflector(ShadowActivityThread.ActivityThreadReflector.class, thread)
                .getActivities().keySet();
        for (IBinder token : screens) {
            Activity screen = thread.getActivity(token);
            if (screen instanceof FragmentActivity && !screen.isDestroyed()) {
                StringWriter dump = new StringWriter();
                LoaderManager.getInstance((FragmentActivity) screen).dump("", null, new PrintWriter(dump), null);
                if (dump.toString().contains("mTask=")) {
                    return true;
                }
            }
        }
        return false;
    }
}
