/*
 * Robolectric tests of the favorites grid on MainActivity. Before each test, permissions are
 * granted and a contacts provider is registered with Bob (one phone) and Carol (a phone and a SIP
 * address). An engine is bound and one account is added, and only then is the screen launched.
 * Helpers turn a slot index into its view, fill a slot by answering the ACTION_PICK intent with a
 * contact URI, and click dialog list rows by their text. Assertions check the slot's two labels
 * and SharedSettings.FavoritesList, which is keyed by slot index. TestHost.idle follows each
 * action so loader results reach the views first.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    /**
     * Kept so a test can pause and resume the same screen; launch replaces it.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;
    /**
     * Returned by TestHost.bindEngine; tests reach calls through its callLevelControl.
     */
    BackgroundEngine engine;
    /**
     * Contact ids, the last path segment of the inserted contact URI.
     */
    String bob;
    String carol;

    @Before
    public void start() {
        // A static flag outlives a test, so it is reset before the screen is launched.
        Favorites.callprogress = false;
        TestHost.grantPermissions();
        TestHost.registerContacts();
        bob = TestHost.addContact("Bob", "555 0101");
        carol = TestHost.addContact("Carol", "555 0102", "sip:carol@example.org");
        engine = TestHost.bindEngine();
        TestHost.addAccount();
        // Runs last so the screen starts with contacts, the engine binding and an account in
        // place.
        launch();
    }

    void launch() {
        // setup() takes the activity through create, start and resume; idle then lets the loaders
        // deliver.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        TestHost.idle();
    }

    ImageView slot(int index) {
        return (ImageView) main.findViewById(main.mFavorites.MapToViewId(index));
    }

    String label(int index) {
        // The slot's parent holds the two labels at children 1 and 2, joined with "|". Bob's slot
        // reads "Mobile|Bob" (number type, then name), and an empty slot reads "|".
        ViewGroup parent = (ViewGroup) slot(index).getParent();
        return ((TextView) parent.getChildAt(1)).getText() + "|" + ((TextView) parent.getChildAt(2)).getText();
    }

    /**
     * Taps an empty slot and picks the contact in the contact picker.
     */
    void pick(int index, String contactId) {
        slot(index).performClick();
        // Fails with a null pointer if tapping the slot started nothing for result.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Returns the contact URI with the id appended, as a picker would.
        Intent picked = new Intent().setData(
                ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath(contactId).build());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picked);
        // Drops the picker intent so a later getNextStartedActivity does not return it.
        shadowOf(main).clearNextStartedActivities();
        TestHost.idle();
    }

    /**
     * Long-presses a slot and picks the context menu item with the given title.
     */
    void contextMenu(int index, String title) {
        // The context menu is read as the latest alert dialog's list.
        main.openContextMenu(slot(index));
        choose(ShadowAlertDialog.getLatestAlertDialog().getListView(), title);
    }

    static void choose(ListView list, String text) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        // Matches the whole row text, so "Transfer    Bob" needs its four spaces. A miss fails
        // with the text and every row in the message.
        int position = rows.indexOf(text);
        assertTrue(text + " in " + rows, position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        TestHost.idle();
    }

    @Test
    public void pickedContactFillsTheSlotAndSurvivesARestart() throws Exception {
        pick(0, bob);
        assertEquals("Mobile|Bob", label(0));
        // The number is stored as typed, with its space.
        assertEquals("555 0101", SharedSettings.Instance().FavoritesList().get(0).number);

        // restart rebuilds the settings from saved files. The account lived only in memory, so it
        // is added again.
        SettingsTest.restart();
        TestHost.addAccount();
        launch();
        assertEquals("Mobile|Bob", label(0));
    }

    @Test
    public void contactPhotoShowsRoundedInItsListRowAndInItsSlot() throws Exception {
        TestHost.addPhoto(bob, 30, 20);
        // Relaunched so the contacts list queries the new photo row.
        launch();
        ListView list = main.mContacts.getListView();
        // Position 0 holds a section header (one contact gives two rows in StartTest), so Bob's
        // row is 1.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.name)).getText().toString());
        Bitmap listPhoto = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.contact_photo)).getDrawable()).getBitmap();
        assertEquals(30, listPhoto.getWidth());
        assertEquals(20, listPhoto.getHeight());
        // drawn again through the rounded corners
        assertTrue(shadowOf(listPhoto).getDescription().contains("Bitmap at (0,0) with height=20 and width=30"));

        pick(0, bob);
        Bitmap slotPhoto = ((BitmapDrawable) slot(0).getDrawable()).getBitmap();
        // The slot keeps the photo's 30 by 20 size.
        assertEquals(30, slotPhoto.getWidth());
        assertEquals(20, slotPhoto.getHeight());
    }

    @Test
    public void contactWithSeveralNumbersAsksWhichOne() {
        // Carol has two numbers, so picking her opens a "Select Number" dialog instead of filling
        // the slot.
        pick(2, carol);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Select Number", shadowOf(dialog).getTitle());
        // The dialog's list is the first child of its content view.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        TestHost.idle();
        // Row 1 is Carol's SIP address. addContact stored it without "sip:", and it is saved that
        // way as the number.
        assertEquals("sipuri|Carol", label(2));
        assertEquals("carol@example.org", SharedSettings.Instance().FavoritesList().get(2).number);
    }

    @Test
    public void contactWithoutNumbersIsRefused() {
        // A contact with no numbers shows a toast and leaves slot 1 with no entry.
        pick(1, TestHost.addContact("Dave"));
        assertEquals("Contact has no numbers", ShadowToast.getTextOfLatestToast());
        assertNull(SharedSettings.Instance().FavoritesList().get(1));
    }

    @Test
    public void tappingAFilledSlotDialsItOnceLicensed() {
        pick(0, bob);
        slot(0).performClick();
        // Without the licence preference, tapping a filled slot starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Reset so the licensed tap starts from the same flag value as the test did.
        Favorites.callprogress = false;

        TestHost.license();
        slot(0).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallScreen.class.getName(), call.getComponent().getClassName());
        // The dialled number loses its space: "555 0101" becomes "5550101".
        assertEquals("5550101", call.getStringExtra("number"));
        // The callId extra indexes the engine's call display list.
        CallDisplayInfo info = engine.callLevelControl().CallDisplayList().get(call.getIntExtra("callId", 0));
        assertEquals("Bob", info.calledPartyString);
    }

    @Test
    public void contextMenuEditsRemovesAndEditsTheContact() throws Exception {
        pick(0, bob);
        contextMenu(0, "Edit contact");
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The edit intent targets Bob's contact id.
        assertEquals(bob, edit.getData().getLastPathSegment());

        TestHost.addContact("unused");
        // Editing the favorite opens "Select Number" even though Bob has one number.
        contextMenu(0, "Edit favorite");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Select Number", shadowOf(dialog).getTitle());
        dialog.dismiss();

        contextMenu(0, "Remove favorite");
        assertEquals("|", label(0));
        // Removing keeps key 0 with a null value; the saved file read after restart holds the
        // same.
        assertTrue(SharedSettings.Instance().FavoritesList().containsKey(0));
        assertNull(SharedSettings.Instance().FavoritesList().get(0));
        assertNull(SettingsTest.restart().FavoritesList().get(0));
    }

    @Test
    public void withACallUpASlotOffersCallAndTransfer() {
        pick(0, bob);
        pick(1, TestHost.addContact("Ann", "555 0201"));
        TestHost.license();
        CallDisplayInfo current = new CallDisplayInfo();
        engine.callLevelControl().SetCurrentCall(7);
        // Call 7 is current and has display info, so a tap offers a list of actions instead of
        // dialling.
        engine.callLevelControl().NewCallResource(7, current);

        slot(0).performClick();
        choose(ShadowAlertDialog.getLatestAlertDialog().getListView(), "Transfer    Bob");
        // The transfer marks the current call REFERRING and opens CallScreen with the transfer
        // extra.
        assertEquals(CallDisplayState.REFERRING, current.state);
        Intent transfer = shadowOf(main).getNextStartedActivity();
        assertTrue(transfer.getBooleanExtra("transfer", false));
        assertEquals("5550101", transfer.getStringExtra("number"));

        // a long-press dials the number of the slot pressed, not of the slot tapped before
        contextMenu(1, "Call    Ann");
        Intent second = shadowOf(main).getNextStartedActivity();
        assertEquals("5550201", second.getStringExtra("number"));
        assertTrue(second.getBooleanExtra("second_call", false));
        // The list holds call 7 and the new second call.
        assertEquals(2, engine.callLevelControl().CallDisplayList().size());
    }

    @Test
    public void afterAHangUpATransferTakesTheCallStillUp() {
        pick(0, bob);
        TestHost.license();
        CallDisplayInfo held = new CallDisplayInfo();
        // Call 7 is held while call 8 is current.
        engine.callLevelControl().NewCallResource(7, held);
        engine.callLevelControl().NewCallResource(8, new CallDisplayInfo());
        engine.callLevelControl().SetCurrentCall(8);
        Intent call = new Intent(main, CallScreen.class).putExtra("callId", 8);
        // Hangs up call 8 from its own CallScreen.
        Robolectric.buildActivity(CallScreen.class, call).setup().get().findViewById(R.id.hangup).performClick();

        contextMenu(0, "Transfer    Bob");
        // The transfer goes to call 7, the call still up.
        assertEquals(CallDisplayState.REFERRING, held.state);
        Intent transfer = shadowOf(main).getNextStartedActivity();
        assertEquals(CallScreen.class.getName(), transfer.getComponent().getClassName());
        assertTrue(transfer.getBooleanExtra("transfer", false));
    }

    @Test
    public void slotOfADeletedContactIsEmptiedOnResume() {
        pick(0, bob);
        main.getContentResolver().delete(
                ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath(bob).build(), null, null);
        // Resuming checks the slots against the contacts; the deleted contact's slot is emptied in
        // the view and in settings.
        controller.pause().resume();
        assertEquals("|", label(0));
        assertNull(SharedSettings.Instance().FavoritesList().get(0));
    }
}
