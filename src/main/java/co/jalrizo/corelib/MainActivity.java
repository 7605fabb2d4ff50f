/*
 * Builds the launcher from a Favorites fragment and a ContactsActivity fragment, reusing both when
 * the fragment manager already holds them. It asks the contacts fragment to request the contacts
 * permission and refreshes that fragment once the permission is granted. The options menu opens
 * SIPAccount on the active profile or on a new one with the next free id, or broadcasts the stop
 * action and closes.
 */
package co.jalrizo.corelib;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

/**
 * The launcher: the Favorites grid above the Contacts list.
 */
public class MainActivity extends AppBaseActivity {
    Favorites mFavorites;
    ContactsActivity mContacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        FragmentManager fManager = getSupportFragmentManager();
        mFavorites = (Favorites) fManager.findFragmentById(R.id.favoritesframe);
        mContacts = (ContactsActivity) fManager.findFragmentById(R.id.contactsframe);
        // After recreation the manager restores both fragments; if either is missing, both frames
        // get new ones.
        if (mFavorites == null || mContacts == null) {
            mFavorites = new Favorites();
            mContacts = new ContactsActivity();
            // commitNow adds the fragments at once, so mContacts is attached before
            // requestContactPermission runs.
            fManager.beginTransaction()
                    .replace(R.id.favoritesframe, mFavorites)
                    .replace(R.id.contactsframe, mContacts)
                    .commitNow();
        }
        mContacts.requestContactPermission();
    }

    /**
     * Once READ_CONTACTS is granted the Contacts fragment is shown again, so its list appears.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant is checked with checkSelfPermission, not with grantResults, for either of the
        // two request codes.
        if ((requestCode == 102 || requestCode == 103)
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            // two transactions, since one holding both would keep the old view
            getSupportFragmentManager().beginTransaction().detach(mContacts).commitNow();
            getSupportFragmentManager().beginTransaction().attach(mContacts).commitNow();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.select_menu) {
            SharedSettings settings = SharedSettings.Instance();
            Profile active = settings.ActiveProfile();
            if (active != null) {
                // SIPAccount reads these static fields when it starts, so they are set before
                // startActivity.
                SIPAccount.tmpProfile = active;
                SIPAccount.mNewaccount = false;
            } else {
                Profile profile = new Profile();
                for (Profile p : settings.SipAccounts()) {
                    // The id is one more than the largest existing id, starting at 0: ids 0 and 3
                    // give 4, and no accounts give 0.
                    profile.ProfileId = Math.max(profile.ProfileId, p.ProfileId + 1);
                }
                SIPAccount.tmpProfile = profile;
                SIPAccount.mNewaccount = true;
            }
            startActivity(new Intent(this, SIPAccount.class));
            return true;
        }
        if (itemId == R.id.exit_menu) {
            Intent stop = new Intent(NorveLixApp.StopAppIntentName());
            // setPackage keeps the stop broadcast inside this app.
            stop.setPackage(getPackageName());
            sendBroadcast(stop);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
