/*
 * Checks the launcher entry point: the launch intent resolves to MainActivity. The favorites and
 * contacts fragments fill their frames, and the twelfth slot is visible. One contact gives two
 * list rows, and the options menu has four items: search, add contact, select and exit.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsFavoritesAndContactsWithTheContactsMenu() {
        TestHost.grantPermissions();
        TestHost.registerContacts();
        TestHost.addContact("Alice", "555 0100");
        TestHost.bindEngine();

        Intent launch = TestHost.app().getPackageManager().getLaunchIntentForPackage(TestHost.app().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TestHost.idle();

        FragmentManager fragments = main.getSupportFragmentManager();
        assertTrue(fragments.findFragmentById(R.id.favoritesframe) instanceof Favorites);
        assertTrue(fragments.findFragmentById(R.id.contactsframe) instanceof ContactsActivity);
        assertEquals(View.VISIBLE, main.findViewById(R.id.contacts_photo12).getVisibility());
        // One contact yields two rows, a section header and Alice.
        assertEquals(2, main.mContacts.getListView().getAdapter().getCount());

        Menu menu = shadowOf(main).getOptionsMenu();
        assertEquals(4, menu.size());
        assertEquals(main.getString(R.string.search), menu.findItem(R.id.search_menu).getTitle());
        assertTrue(menu.findItem(R.id.add_contact_menu).isVisible());
        assertTrue(menu.findItem(R.id.select_menu).isVisible());
        assertTrue(menu.findItem(R.id.exit_menu).isVisible());
    }
}
