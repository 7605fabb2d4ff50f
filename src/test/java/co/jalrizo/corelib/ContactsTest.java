/*
 * Robolectric tests of the contacts list on the main screen. start seeds contacts, binds the
 * engine and builds MainActivity. rows renders every adapter position as "#letter" for a header or
 * as the contact's name, so that tests can compare the whole list at once. contextItem builds the
 * menu item a long-press on a named row would give. Every test except the last grants permissions
 * before start.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    MainActivity main;
    /**
     * Contact ids returned by addContact as strings, used to build contact URIs and parsed to int
     * for id checks.
     */
    String alice;
    String bob;

    void start() {
        // A static flag, so it is reset here; otherwise a value left by another test would carry
        // over.
        ContactsActivity.callprogress = false;
        TestHost.registerContacts();
        alice = TestHost.addContact("alice", "555 0100", "sip:alice@example.org");
        // Dave has no number, so the list leaves him out and the letter D has no section.
        TestHost.addContact("Dave");
        bob = TestHost.addContact("bob", "555-0101");
        // The accented É still sorts under E.
        TestHost.addContact("Émile", "555 0102");
        TestHost.addContact("Carol", "555 0103");
        TestHost.addContact("Yves", "555 0104");
        TestHost.bindEngine();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the list finish loading before any rows are read.
        TestHost.idle();
    }

    ListView list() {
        return main.mContacts.getListView();
    }

    /**
     * The rows as shown: "#X" for a header, the name for a contact.
     */
    List<String> rows() {
        ListView list = list();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row. Header rows carry an
            // R.id.header view and contact rows do not.
            View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.header);
            rows.add(header != null ? "#" + header.getText()
                    : ((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return rows;
    }

    int position(String name) {
        // Returns -1 when the name is not shown.
        return rows().indexOf(name);
    }

    MenuItem contextItem(int id, String name) {
        final int position = position(name);
        ListView list = list();
        // Measures and lays out the list so that getChildAt can return a real row view.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        // Overrides getMenuInfo so that onContextItemSelected receives the row info a real
        // long-press would supply.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Test
    public void listShowsContactsWithNumbersSortedUnderLetterHeaders() {
        TestHost.grantPermissions();
        start();
        assertEquals(List.of("#A", "alice", "#B", "bob", "#C", "Carol", "#E", "Émile", "#Y", "Yves"), rows());
    }

    @Test
    public void adapterMapsPositionsAroundHeadersAndMissingLetters() {
        TestHost.grantPermissions();
        start();
        ListAdapter adapter = list().getAdapter();
        SectionIndexer indexer = (SectionIndexer) adapter;
        assertEquals(10, adapter.getCount());
        assertNull(adapter.getItem(2));
        assertEquals("bob", ((Cursor) adapter.getItem(3)).getString(ContactsActivity.SUMMARY_NAME_COLUMN_INDEX));
        assertFalse(adapter.isEnabled(4));
        assertTrue(adapter.isEnabled(5));
        assertEquals(4, indexer.getPositionForSection(2));
        // D has no contact: its section points at the next used letter, E
        assertEquals(6, indexer.getPositionForSection(3));
        assertEquals(1, indexer.getSectionForPosition(3));
        // past the last used letter, the end of the list
        assertEquals(10, indexer.getPositionForSection(25));

        // a name in another script sorts after Z and the indexer files it under A; with no name
        // under A it joins the last section
        main.getContentResolver().delete(
                ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath(alice).build(), null, null);
        // The Cyrillic name sorts after Yves and shows no header of its own.
        TestHost.addContact("Дмитрий", "555 0105");
        TestHost.idle();
        assertEquals(List.of("#B", "bob", "#C", "Carol", "#E", "Émile", "#Y", "Yves", "Дмитрий"), rows());
    }

    @Test
    public void searchFiltersTheListAndCollapsingShowsAllAgain() {
        TestHost.grantPermissions();
        start();
        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.search_menu);
        SearchView view = (SearchView) MenuItemCompat.getActionView(search);
        search.expandActionView();
        view.setQuery("ar", false);
        TestHost.idle();
        assertEquals(List.of("#C", "Carol"), rows());

        search.collapseActionView();
        TestHost.idle();
        assertEquals(10, rows().size());

        Cursor found = main.mContacts.runQuery("o");
        assertEquals(2, found.getCount());
        found.moveToFirst();
        assertEquals("bob", found.getString(ContactsActivity.SUMMARY_NAME_COLUMN_INDEX));
        found.close();
    }

    @Test
    public void tapOpensTheContactsNumbersOrAsksForAnAccount() {
        TestHost.grantPermissions();
        start();
        int position = position("alice");
        list().performItemClick(null, position, 0);
        assertEquals("SIP Account required to make calls. Please ensure you have at least one active SIP account",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The account is added after start; the list's click handling sees it without main being
        // rebuilt.
        TestHost.addAccount();
        ListView list = list();
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        // The first visible position is 0 after this layout, so the child index equals the list
        // position.
        list.performItemClick(list.getChildAt(position), position, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(List.of("555 0100", "alice@example.org"), intent.getStringArrayListExtra("number"));
        assertEquals(List.of("Mobile", "sipuri:"), intent.getStringArrayListExtra("type"));
        assertEquals(Integer.parseInt(alice), ContactDetailActivity.mContactId);

        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        assertEquals("alice", ((TextView) detail.findViewById(R.id.calledparty)).getText().toString());
        ListView numbers = (ListView) detail.findViewById(R.id.numberlist);
        View row = numbers.getAdapter().getView(1, null, numbers);
        assertEquals("sipuri:", ((TextView) row.findViewById(R.id.phone_type)).getText().toString());
        assertEquals("alice@example.org", ((TextView) row.findViewById(R.id.phone_sip_number)).getText().toString());
    }

    @Test
    public void addEditAndDeleteGoThroughTheContactsApp() {
        TestHost.grantPermissions();
        start();
        shadowOf(main).clickMenuItem(R.id.add_contact_menu);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());

        main.mContacts.onContextItemSelected(contextItem(0, "bob"));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath(bob).build(), edit.getData());

        main.mContacts.onContextItemSelected(contextItem(1, "bob"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        Cursor gone = main.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath(bob).build(), null, null, null, null);
        assertEquals(0, gone.getCount());
        gone.close();
        assertEquals(List.of("#A", "alice", "#C", "Carol", "#E", "Émile", "#Y", "Yves"), rows());
    }

    @Test
    public void withoutPermissionTheEmptyViewShowsUntilGranted() {
        start();
        View empty = main.mContacts.getListView().getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.contacts_permission), ((TextView) empty).getText().toString());
        assertEquals(103, shadowOf(main).getLastRequestedPermission().requestCode);
        assertTrue(List.of(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_CONTACTS));

        TestHost.grantPermissions();
        main.onRequestPermissionsResult(102,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestHost.idle();
        assertEquals(10, rows().size());
    }
}
