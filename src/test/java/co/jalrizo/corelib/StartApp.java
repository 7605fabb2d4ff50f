/*
 * Prints the start screen instead of asserting on it. It adds five contacts (one with none,
 * several with two numbers), binds the engine and launches MainActivity. It then writes to
 * standard output the action bar title, the options menu titles, each of the 12 favorite slots
 * with its two labels, and each contact list row.
 */
package co.jalrizo.corelib;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start: the app as Android starts it (the host's part from TestHost, a few contacts in the
 * contacts stand-in), then what the main screen shows. Run it with the README's start command;
 * it is not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        TestHost.grantPermissions();
        TestHost.registerContacts();
        TestHost.addContact("Alice Adams", "+1 555 0100", "sip:alice@example.org");
        TestHost.addContact("Bob Brown", "555-0101");
        TestHost.addContact("Carol Clark", "555 0102", "555 0103");
        TestHost.addContact("Dave Doe");
        TestHost.addContact("Erin Evans", "555 0104");
        TestHost.bindEngine();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();

        System.out.println("== " + main.getSupportActionBar().getTitle());
        Menu menu = Shadows.shadowOf(main).getOptionsMenu();
        StringBuilder items = new StringBuilder("Menu:");
        // The menu may be null, which prints "Menu:" with no items.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            items.append(" [").append(menu.getItem(i).getTitle()).append("]");
        }
        System.out.println(items);

        System.out.println("Favorites:");
        // Slots are indexed 0 to 11 and printed as 1 to 12.
        for (int slot = 0; slot < 12; slot++) {
            ImageView image = (ImageView) main.findViewById(main.mFavorites.MapToViewId(slot));
            ViewGroup parent = (ViewGroup) image.getParent();
            String label = ((TextView) parent.getChildAt(1)).getText() + " " + ((TextView) parent.getChildAt(2)).getText();
            // An empty slot's two labels join to a blank string, so the placeholder is printed
            // instead.
            System.out.println("  slot " + (slot + 1) + ": " + (label.trim().isEmpty() ? "(empty, tap to add)" : label));
        }

        System.out.println("Contacts:");
        ListView list = main.mContacts.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.header);
            TextView name = (TextView) row.findViewById(R.id.name);
            // Rows with a header view print the header; the others print the name, indented
            // further.
            System.out.println(header != null ? "  " + header.getText() : "      " + name.getText());
        }
    }
}
