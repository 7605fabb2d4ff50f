/*
 * Shows the device's contacts that have a non-empty display name and at least one phone number,
 * sorted by localized name, with a letter header row before each group of names. Once contacts can
 * be read, HandleContactPermissions connects the list to ContactListItemAdapter and starts a
 * CursorLoader whose URI depends on mCurFilter. onLoadFinished hands the cursor to the adapter,
 * whose swapCursor rebuilds the section tables that map list positions to cursor rows. The search
 * view sets or clears mCurFilter and restarts the loader. Tapping a contact collects its phone
 * numbers and SIP addresses and opens ContactDetailActivity, the context menu edits or deletes a
 * contact, and a service binding held from onResume to onPause lets an end-call broadcast refresh
 * the options menu.
 */
package co.jalrizo.corelib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The same instance is passed to every restartLoader call, so onCreateLoader, onLoadFinished and
 * onLoaderReset below all serve the single loader id CONTACTS_MAIN_LOADER.
 */
public class ContactsActivity extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String CONTACTS_TAG = "Contacts";
    /**
     * The column order here fixes the SUMMARY_* index constants below. Inserting or moving a
     * column shifts the id and name reads in the tap handler, the context menu and bindView.
     */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.STARRED,
            ContactsContract.Contacts.TIMES_CONTACTED,
            ContactsContract.Contacts.CONTACT_PRESENCE,
            ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.HAS_PHONE_NUMBER,
    };

    /**
     * These are positions in CONTACTS_SUMMARY_PROJECTION. bindView reads the id with the literal
     * 0, which matches this value.
     */
    static final int SUMMARY_ID_COLUMN_INDEX = 0;
    static final int SUMMARY_NAME_COLUMN_INDEX = 1;
    static final int SUMMARY_STARRED_COLUMN_INDEX = 2;
    static final int SUMMARY_TIMES_CONTACTED_COLUMN_INDEX = 3;
    static final int SUMMARY_PRESENCE_STATUS_COLUMN_INDEX = 4;
    static final int SUMMARY_PHOTO_ID_COLUMN_INDEX = 5;
    static final int SUMMARY_LOOKUP_KEY = 6;
    static final int SUMMARY_HAS_PHONE_COLUMN_INDEX = 7;

    ListView modeList;
    /**
     * The adapter's init rebuilds this on every non-null cursor swap, and the adapter's section
     * methods read it. It indexes the DISPLAY_NAME column of the cursor from the last swap.
     */
    AlphabetIndexer alphaIndexer;
    /**
     * Request codes for startActivityForResult. onActivityResult reloads the list for NEW_CONTACT
     * and EDIT_CONTACT and ignores any other code.
     */
    static final int NEW_CONTACT = 3004;
    static final int EDIT_CONTACT = 3005;
    static final int DELETE_CONTACT = 3006;
    /**
     * Parallel lists filled on each accepted contact tap: entry i of mTmpType labels the number or
     * SIP address at entry i of mTmpDial. Because they are static, they hold the last tapped
     * contact across fragment instances.
     */
    public static ArrayList<String> mTmpDial;
    public static ArrayList<String> mTmpType;
    /**
     * Tap guard: it is set when a tap is accepted and cleared by a delayed runnable 3 seconds
     * later, so further taps in that window do nothing. Because it is static, every instance
     * shares it.
     */
    public static boolean callprogress = false;
    Dialog  alert;
    /**
     * Search text for the loader, or null for the full list. The query listener sets it.
     * Collapsing the search view, a successful add or edit, and HandleContactPermissions reset it
     * to null before restarting the loader.
     */
    String mCurFilter;
    private SearchView mSearchView;
    /**
     * Lets SetupSearchView call invalidateOptionsMenu only once. That call rebuilds the menu,
     * which runs onCreateOptionsMenu and SetupSearchView again, so without the flag each rebuild
     * would request another.
     */
    boolean searchInit_ = false;
    public static final String ACTION_STOP_APP = "co.jalrizo.corelib.ACTION_STOP_APP";
    /**
     * Set in onServiceConnected and kept after unbinding. It is null until the first connection;
     * in that case the end-call receiver's call throws and the exception is swallowed.
     */
    private BackgroundEngine mService;
    boolean mBound = false;
    private final Handler mHandler=new Handler();
    private ContactListItemAdapter adapter = null;
    /**
     * Loader id used in onCreateLoader, onLoadFinished and every restartLoader call.
     * onCreateLoader returns null for any other id.
     */
    private int CONTACTS_MAIN_LOADER = 1;

    /**
     * A retained instance keeps fields such as adapter and mCurFilter across configuration changes
     * of the host activity. setHasOptionsMenu is needed for onCreateOptionsMenu and
     * onPrepareOptionsMenu to be called at all.
     */
    public ContactsActivity() {
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
    }

    // This is called when a new Loader needs to be created.
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A filter is appended to the contacts filter URI as an encoded path segment, so typing
        // Ann Lee queries with the segment Ann%20Lee. With no filter the plain contacts URI is
        // used.
        Uri contentUri = mCurFilter != null ?
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(mCurFilter)) :
                ContactsContract.Contacts.CONTENT_URI;

        // Keeps only rows whose display name is neither null nor empty and whose HAS_PHONE_NUMBER
        // is 1. The adapter's AlphabetIndexer needs the localized ascending sort, because it
        // assumes rows are already ordered by name.
        if(id == CONTACTS_MAIN_LOADER) {
            return new CursorLoader(getActivity(), contentUri, CONTACTS_SUMMARY_PROJECTION,
                "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND " + "(" +
                ContactsContract.Contacts.HAS_PHONE_NUMBER +
                "=1) AND (" + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))",
                null, ContactsContract.Contacts.DISPLAY_NAME +
                " COLLATE LOCALIZED ASC");
        }

        // Any other loader id gets no loader.
        return null;
    }

    // Called when a previously created loader has finished loading
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // swapCursor goes through the adapter override, which rebuilds the section tables
            // before the base adapter sees the new rows; fast scroll then reads them through
            // SectionIndexer. If the adapter is not built yet, the cursor is not kept. Exceptions
            // here are swallowed.
            if(loader.getId() == CONTACTS_MAIN_LOADER) {
                if (adapter != null) {
                    adapter.swapCursor(data);
                    modeList.setFastScrollEnabled(true);
                    modeList.setScrollingCacheEnabled(true);
                }

                // Replaces the progress indicator that HandleContactPermissions turned on with
                // setListShown(false).
                setListShown(true);
            }
        } catch (Exception x) {
        }
    }

    // Called when a previously created loader is reset, making the data unavailable
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        if (adapter != null) {
            // For a null cursor the adapter's init only clears its section maps, and the base
            // count drops to zero, so getCount returns 0.
            adapter.swapCursor(null);
        }
    }

    /**
     * Returns false only when WRITE_CONTACTS is missing; a missing READ_CONTACTS alone still
     * returns true. Each missing permission triggers its own request for both permissions, so with
     * both missing two requests are issued. When the platform says a rationale should be shown, a
     * centred toast appears first and the request follows one second later through mHandler.
     */
    public boolean requestContactPermission() {
        boolean retVal = true;
        // Request permissions that are missing
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_CONTACTS)) {
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.contacts_permission), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                                103);
                    }
                }, 1000);
            } else { // No need to show rationale
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                        102);
            }
        }
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_CONTACTS)) {
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.contacts_permission), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS},
                                103);
                    }
                }, 1000);
            } else { // No need to show rationale
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS},
                        103);
            }
            retVal = false;
        }

        return retVal;
    }

    /**
     * Does nothing unless READ_CONTACTS is granted. Otherwise it styles the list, attaches a new
     * adapter with no cursor, installs the tap handler and starts an unfiltered load. Each call
     * replaces the adapter, and any exception is printed and swallowed.
     */
    public void HandleContactPermissions() {
        try {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                mCurFilter = null;
                modeList = getListView();
                modeList.setBackgroundColor(Color.WHITE);
                modeList.setCacheColorHint(Color.WHITE);
                Resources res = getResources();
                Drawable divider = res.getDrawable(R.drawable.list_divider);
                modeList.setDivider(divider);
                modeList.setDividerHeight(1);
                // The adapter starts with a null cursor; rows arrive when onLoadFinished swaps in
                // the loader's cursor.
                adapter = new ContactListItemAdapter(getActivity(),
                        R.layout.quick_contacts, null, 0);
                modeList.setAdapter(adapter);

                // Long-presses on rows then open the menu built in onCreateContextMenu.
                registerForContextMenu(modeList);

                modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Get contacts
                        if(SharedSettings.Instance().ActiveProfile() != null) {
                            // For an accepted tap, the flag blocks further taps until the runnable
                            // posted here clears it 3 seconds later, even if building the
                            // contact's numbers below fails.
                            if (callprogress == false) {
                                callprogress = true;
                                mHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        Log.v(CONTACTS_TAG, "call progress = false");
                                        callprogress = false;
                                    }
                                }, 3000); // Call the handler. 3 seconds time out
                                ArrayList<String> tmpNumber = new ArrayList();
                                ArrayList<String> tmpType = new ArrayList();
                                try {
                                    // getItemAtPosition goes through the adapter's getItem, which
                                    // turns the list position into a cursor row by subtracting the
                                    // header rows before it. Header rows are disabled, so taps
                                    // reach only contact rows.
                                    Cursor curs = (Cursor) parent.getItemAtPosition(position);
                                    String contactId = curs.getString(SUMMARY_ID_COLUMN_INDEX);
                                    String name = curs.getString(SUMMARY_NAME_COLUMN_INDEX);
                                    // HAS_PHONE_NUMBER is read by column name and parsed. The
                                    // loader's selection keeps only rows where it is 1, so the
                                    // phone query runs for every listed contact.
                                    int numbersCount = Integer.parseInt(curs.getString(curs.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                                    if(numbersCount > 0) {
                                        // Returns one Phone data row per number of this contact
                                        // id. Each row adds the number and a readable type label
                                        // from PhoneType, which keeps tmpNumber and tmpType the
                                        // same length.
                                        Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);

                                        while (phones.moveToNext()) {
                                            int numbtype = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                            String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            tmpNumber.add(number);
                                            tmpType.add(PhoneType.PhoneTypeAsString(numbtype, getActivity()));
                                        }
                                        phones.close();
                                    }

                                    // A second query fetches the contact's SIP address rows
                                    // (MIMETYPE equal to the SIP address item type), whose DATA1
                                    // column holds the address. Each gets the fixed label
                                    // "sipuri:", so a contact with one mobile number and one SIP
                                    // address gives tmpNumber [mobile, sip] and tmpType [mobile
                                    // label, "sipuri:"].
                                    String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";

                                    String[] selection = new String[]{
                                            contactId,
                                            ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE};

                                    Cursor contactCursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, selection, null);
                                    while (contactCursor.moveToNext()) {
                                        String number = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Data.DATA1));
                                        tmpNumber.add(number);
                                        tmpType.add("sipuri:");
                                    }
                                    contactCursor.close();
                                    // The lists are published in the static fields as well as in
                                    // the intent extras below.
                                    mTmpDial = tmpNumber;
                                    mTmpType = tmpType;

                                    InputMethodManager inputManager =
                                            (InputMethodManager) getActivity().
                                                    getSystemService(Context.INPUT_METHOD_SERVICE);

                                    // hide the keyboard opened by the search view
                                    if (mSearchView != null) {
                                        inputManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                                    }

                                    Intent dialerInt = new Intent(getActivity(), ContactDetailActivity.class);
                                    // The detail screen gets the id and name through its static
                                    // fields, which are set before startActivity. parseInt expects
                                    // a numeric _ID string; if it fails, control goes to the catch
                                    // below and nothing is started.
                                    ContactDetailActivity.mContactId = Integer.parseInt(contactId);
                                    ContactDetailActivity.mCalledParty = name;
                                    dialerInt.putExtra("number", tmpNumber);
                                    dialerInt.putExtra("type", tmpType);
                                    dialerInt.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(dialerInt);
                                    modeList.invalidateViews();
                                } catch (Exception e) {
                                    Log.v(CONTACTS_TAG, "Unknown exception");
                                }
                            }
                        }
                        else {
                            // Without an active profile nothing is queried and only this notice is
                            // shown.
                            Toast toast = Toast.makeText(getActivity(), "SIP Account required to make calls. Please ensure you have at least one active SIP account", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });

                // Shows the progress indicator until onLoadFinished calls setListShown(true).
                setListShown(false);

                // restartLoader drops any running load for this id and calls onCreateLoader again,
                // so the null mCurFilter set above takes effect.
                getActivity().getSupportLoaderManager().restartLoader(CONTACTS_MAIN_LOADER, null, this);
            }
        }
        catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Sets up the list only when sessioncloud is off, or when it is on and the config reports
     * initialised. Otherwise the list is not set up here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prepare the list and start the loader.
        Config config = SharedSettings.Instance().GetConfig();

        if(config.sessioncloud == true)
        {
            if (config.initialised == true) {
                HandleContactPermissions();
            }
        }
        else {
            HandleContactPermissions();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mSearchView = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The action is the package name with END_CALL appended directly, with no separator. The
        // receiver is registered here and unregistered in onStop; the two calls must stay paired,
        // or unregisterReceiver throws.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(getContext().getPackageName() + "END_CALL");
        getActivity().registerReceiver(mEndCallReceiver, mFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        getActivity().unregisterReceiver(mEndCallReceiver);
    }

    /**
     * Needs mSearchView to be set already, which onCreateOptionsMenu does just before calling. If
     * it is null, the first call throws and the whole setup is skipped silently.
     */
    public void SetupSearchView(MenuItem searchItem)
    {
        try {
            mSearchView.setOnQueryTextListener(mListener);
            Config config = SharedSettings.Instance().GetConfig();

            // The item is always shown in the action bar and stays collapsed to its icon until
            // tapped.
            MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS
                    | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            // Finds the AppCompat search view's internal text field and search icon by their
            // library ids and tints them with the theme colour. If either lookup fails, the cast
            // or call throws and the rest of the setup, including the expand listener, is skipped.
            EditText searchEditText = (EditText) mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
            searchEditText.setTextColor(config.ThemeColor());
            searchEditText.setHintTextColor(config.ThemeColor());
            ImageView icon = (ImageView) mSearchView.findViewById(androidx.appcompat.R.id.search_button);
            icon.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_ATOP);

            // On collapse, this listener clears the filter and reloads the full list.
            MenuItemCompat.setOnActionExpandListener(searchItem, mExpandListener);
            if (searchInit_ == false) {
                getActivity().invalidateOptionsMenu();
                searchInit_ = true;
            }
        }
        catch(Exception ex)
        {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without READ_CONTACTS the fragment shows the empty_contacts layout instead of the
        // standard ListFragment view.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return inflater.inflate(R.layout.empty_contacts, null, false);
        }
        else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    /**
     * Clears the menu first so a rebuild does not duplicate items. It then creates a new
     * SearchView in the action bar's themed context on each call and attaches the listeners again
     * through SetupSearchView. The host must be an AppCompatActivity with a support action bar;
     * otherwise the exception is swallowed after the clear, leaving the menu empty.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            menu.clear();

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            Context themedContext = actionBar.getThemedContext();

            inflater.inflate(R.menu.contactsmenu, menu);
            MenuItem searchItem = menu.findItem(R.id.search_menu);
            Config config = SharedSettings.Instance().GetConfig();
            Drawable searchicon = getResources().getDrawable(R.drawable.menu_search);
            searchicon.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);
            mSearchView = new SearchView(themedContext);
            MenuItemCompat.setActionView(searchItem, mSearchView);
            SetupSearchView(searchItem);
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Runs only for sessioncloud. It tints the search and add-contact icons with themecolor, and
     * tints the account icon green when the active profile's display state is REGISTERED and red
     * otherwise. Any exception, such as a missing active profile, ends the method silently and
     * leaves the remaining icons untouched.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            Config config = SharedSettings.Instance().GetConfig();

            if (config.sessioncloud == true) {
                int color = 0;
                try {
                    if (config.themecolor == "") {
                        color = getResources().getColor(R.color.brandtext);
                    } else {
                        // Color.parseColor accepts forms such as "#3366FF" or "#FF3366FF". A
                        // string it rejects throws, and the brandtext colour is used instead.
                        color = Color.parseColor(config.themecolor);
                    }
                } catch (Exception e) {
                    color = getResources().getColor(R.color.brandtext);
                }

                MenuItem menuItem = menu.findItem(R.id.search_menu);
                Drawable drawableIcon = menuItem.getIcon();
                // mutate gives this item its own drawable state, so the colour filter does not
                // spread to other uses of the same icon resource.
                drawableIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                menuItem.setIcon(drawableIcon);

                MenuItem addiconmenuItem = menu.findItem(R.id.add_contact_menu);
                Drawable addcontacticon = addiconmenuItem.getIcon();
                addcontacticon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                addiconmenuItem.setIcon(addcontacticon);

                MenuItem selectItem = menu.findItem(R.id.select_menu);
                Drawable accountIcon = selectItem.getIcon();

                SharedSettings sInst = SharedSettings.Instance();
                Profile profile = sInst.ActiveProfile();
                AccountInfo accountInfo = sInst.DisplayState().get(profile.ProfileId);
                if(accountInfo.state == RegistrationDisplayState.REGISTERED) {
                    accountIcon.mutate().setColorFilter(getResources().getColor(R.color.darkgreen), PorterDuff.Mode.SRC_IN);
                    selectItem.setIcon(accountIcon);
                }
                else {
                    accountIcon.mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                    selectItem.setIcon(accountIcon);
                }
            }
        } catch(Exception ex)
        {

        }
    }

    /**
     * Only add_contact_menu is handled here; it opens the system contact insert screen.
     * back_to_call, help_menu, exit_menu and anything else return false, so this fragment does not
     * consume the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int itemId = item.getItemId();
            if (itemId == R.id.add_contact_menu) {
                Intent newContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(newContactIntent, NEW_CONTACT);  // Opens the screen for adding a new contact
                return true;
            }
            if (itemId == R.id.back_to_call) {
                return false;
            }
            if (itemId == R.id.help_menu) {
                return false;
            }
            if (itemId == R.id.exit_menu) {
                return false;
            }
        }
        catch(Exception x)
        {

        }

        return false;
    }

    /**
     * Collapsing the search view resets the filter and, when contacts are readable, restarts the
     * loader with the full list. Both callbacks return true, so expand and collapse go ahead.
     */
    private MenuItemCompat.OnActionExpandListener mExpandListener = new MenuItemCompat.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            //
            // return TRUE to allow collapse of the ActionView
            // FALSE would not collapse the action view.
            //
            mCurFilter = null;

            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                getActivity().getSupportLoaderManager().restartLoader(CONTACTS_MAIN_LOADER, null, ContactsActivity.this);
            }
            return true;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Return true to allow expansion
            return true;
        }
    };

    /**
     * Adds two items whose ids, 0 for edit and 1 for delete, are the cases onContextItemSelected
     * switches on. Each item gets a click listener that calls that method directly and reports the
     * click as handled.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(0, 0, 0, this.getResources().getString(R.string.editcontact));
        menu.add(0, 1, 0, this.getResources().getString(R.string.deletecontact));
        // Create a listener that will execute our code when a menu item is clicked and return true.
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem pItem) {
                onContextItemSelected(pItem);
                return true;
            }
        };

        // Loop through each menu item and set the work to execute when an item is clickd
        int length = menu.size();
        for (int i = 0; i < length; i++) {
            menu.getItem(i).setOnMenuItemClickListener(listener);
        }
    }

    /**
     * Only logs the attach; no state is set here.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.v(CONTACTS_TAG, " Contacts onAttach");
    }

    public void onDetach() {
        super.onDetach();

        Log.v(CONTACTS_TAG, " Contacts onDetach");
    }

    /**
     * When the bound service reports no calls left to display, the menu is invalidated so
     * onPrepareOptionsMenu runs again. Before the first binding mService is null, and the
     * exception is swallowed.
     */
    private BroadcastReceiver mEndCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (mService.callLevelControl().CallDisplayList().size() == 0) {
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                }
            }
            catch(Exception x)
            {

            }
        }
    };

    /**
     * Item 0 opens the system editor for the pressed contact; item 1 asks for confirmation and
     * then deletes it. The pressed row's list position becomes a cursor row through the adapter's
     * getItem, reached via the row's parent ListView. Any exception returns false.
     */
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            switch (item.getItemId()) {
                case 0:
                    Intent editContactIntent = new Intent(Intent.ACTION_EDIT, ContactsContract.Contacts.CONTENT_URI);
                    ListView lv = (ListView) info.targetView.getParent();
                    Cursor curs = (Cursor) lv.getItemAtPosition(info.position);
                    String idforcontact = curs.getString(SUMMARY_ID_COLUMN_INDEX);
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, idforcontact);
                    editContactIntent.setData(uri);
                    startActivityForResult(editContactIntent, EDIT_CONTACT);
                    return true;
                case 1:
                    // Only the positive button deletes. The row is looked up again by the same
                    // list position when the button is pressed, so it reads the cursor the adapter
                    // holds at that moment.
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch(whichButton){
                                case DialogInterface.BUTTON_POSITIVE:
                                    ListView lv = (ListView) info.targetView.getParent();
                                    Cursor curs = (Cursor) lv.getItemAtPosition(info.position);
                                    String idforcontact = curs.getString(SUMMARY_ID_COLUMN_INDEX);
                                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, idforcontact);
                                    getActivity().getContentResolver().delete(uri, null, null);
                                    modeList.invalidateViews();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };
                    new AlertDialog.Builder(getActivity())
                            .setIcon(R.drawable.alert_dialog_icon)
                            .setTitle("Delete Contact?")
                            .setPositiveButton(R.string.alert_dialog_ok, okListener)
                            .setNegativeButton("Cancel", okListener)
                            .show();
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        catch(Exception x)
        {}

        return false;
    }

    /**
     * Empty text counts as no filter. An unchanged filter, such as null to null or "An" to "An",
     * returns without reloading; any change stores the new filter and restarts the loader when
     * contacts are readable. Submit does nothing extra, because results already follow each
     * keystroke.
     */
    private SearchView.OnQueryTextListener mListener =
            new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                    if (mCurFilter == null && newFilter == null) {
                        return true;
                    }
                    if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                        return true;
                    }
                    mCurFilter = newFilter;

                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED) {
                        getActivity().getSupportLoaderManager().restartLoader(CONTACTS_MAIN_LOADER, null, ContactsActivity.this);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }
            };

    /**
     * Wraps the constraint for a LIKE match, so "ann" becomes "%ann%" and matches any name
     * containing it. The pattern is passed as a bound argument rather than written into the SQL,
     * and the query uses the plain contacts URI rather than the filter URI.
     */
    public Cursor runQuery(CharSequence constraint) {
        String filterString = "%" + constraint + "%";

        String where = ("((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND " + "(" +
                ContactsContract.Contacts.HAS_PHONE_NUMBER +
                "=1) AND (" + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? ))");

        String orderBy = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

        return getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, CONTACTS_SUMMARY_PROJECTION, where, new String[]{filterString}, orderBy);
    }

    /**
     * Opens the same system insert screen as the add_contact_menu item, with the same request
     * code.
     */
    public void onContactClick(View v) {
        Intent newContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(newContactIntent, NEW_CONTACT);
    }


    /**
     * A successful add or edit clears the filter and restarts the loader. Other results and
     * request codes leave the list as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == NEW_CONTACT || requestCode == EDIT_CONTACT) {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    mCurFilter = null;
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED) {
                        ((AppCompatActivity) getActivity()).getSupportLoaderManager().restartLoader(CONTACTS_MAIN_LOADER, null, ContactsActivity.this);
                    }
                    modeList.invalidateViews();
                }
            }
            catch(Exception x)
            {

            }
        }
    }

    /**
     * Adds one header row per used letter section ahead of that section's contacts, so list
     * positions and cursor rows differ. sectionToOffset maps a section to the number of headers
     * before it, sectionToPosition maps it to its header's list position, and usedSectionNumbers
     * lists the used sections in ascending order. init rebuilds all three for each new cursor.
     */
    private final class ContactListItemAdapter extends ResourceCursorAdapter implements SectionIndexer{

        private static final int TYPE_HEADER = 1;
        private static final int TYPE_NORMAL = 0;
        private static final int TYPE_COUNT = 2;
        private Map<Integer, Integer> sectionToOffset;
        private Map<Integer, Integer> sectionToPosition;
        private int[] usedSectionNumbers;

        public ContactListItemAdapter(Context context, int layout, Cursor c, int flags) {
            super(context, layout, c, flags);
        }

        /**
         * init must run before super.swapCursor, which notifies the list; the list then asks for
         * counts and views that depend on the new tables.
         */
        @Override
        public Cursor swapCursor(Cursor cursor){
            init(cursor);
            return super.swapCursor(cursor);
        }

        /**
         * Sections are indexes into the alphabet string: A is 0, B is 1, Z is 25. A null cursor
         * only clears the maps.
         */
        public void init(Cursor cursor){
            try {
                if (sectionToPosition != null)
                    sectionToPosition.clear();
                if (sectionToOffset != null)
                    sectionToOffset.clear();

                if (cursor != null) {
                    int index = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    alphaIndexer = new AlphabetIndexer(cursor, index, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
                    // The backward loop leaves each section mapped to its first cursor row,
                    // because lower rows overwrite higher ones. For example, Adam, Alice, Bob and
                    // Dave give {A:0, B:2, D:3}.
                    sectionToPosition = new TreeMap<Integer, Integer>();
                    sectionToOffset = new HashMap<Integer, Integer>();
                    //first loop establish
                    for (int i = cursor.getCount() - 1; i >= 0 ; i--) {
                        //alphaIndexer.getSectionForPosition(i) returns index of item in sections array returned by
                        //alphaIndexer.getSections()
                        sectionToPosition.put(alphaIndexer.getSectionForPosition(i), i);
                    }
                    // The indexer also files a name in another script under A, though it sorts
                    // after Z. Such names stay in the last section unless A starts the list.
                    if (sectionToPosition.containsKey(0) && sectionToPosition.get(0) != 0)
                        sectionToPosition.remove(0);
                    // Numbers the used sections in ascending key order, the order in which the
                    // TreeMap iterates. For the example this gives offsets {A:0, B:1, D:2} and
                    // usedSectionNumbers [0, 1, 3].
                    int i=0;
                    usedSectionNumbers = new int[sectionToPosition.keySet().size()];
                    for(Integer section:sectionToPosition.keySet()){
                        sectionToOffset.put(section, i);
                        usedSectionNumbers[i]=section;
                        ++i;
                    }
                    //final loop
                    for (Integer section : sectionToPosition.keySet()) {
                        // Moves each first row down by the headers before it, which gives its
                        // header's list position: {A:0, B:3, D:5}. The list is then header A,
                        // Adam, Alice, header B, Bob, header D, Dave.
                        sectionToPosition.put(section, sectionToPosition.get(section) + sectionToOffset.get(section));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Fills the row views from the holder set by newView, loading the font asset again on
         * every bind. The name is copied into the holder's reused buffer, and only sizeCopied
         * characters are shown, so a longer earlier name leaves no characters behind.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            try {
                final ContactListItemCache cache = (ContactListItemCache) view.getTag();

                Typeface font = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Roboto-Medium.ttf");
                cache.nameView.setTypeface(font);

                // Set the name
                cursor.copyStringToBuffer(SUMMARY_NAME_COLUMN_INDEX, cache.nameBuffer);
                int size = cache.nameBuffer.sizeCopied;
                cache.nameView.setText(cache.nameBuffer.data, 0, size);

                // Column 0 is _ID. The photo is loaded by that id, and the avatar drawable is used
                // when none is returned.
                long contactid = cursor.getLong(0);

                if (cache.contactImage != null) {

                    Bitmap contactPicture = Favorites.loadContactPhoto(getActivity().getContentResolver(), contactid);

                    if (contactPicture != null) {
                        cache.contactImage.setImageBitmap(contactPicture);
                        cache.contactImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    } else {
                        cache.contactImage.setImageResource(R.drawable.avatar);
                        cache.contactImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        /**
         * Inflates the row layout and stores the found views in a holder tag so bindView avoids
         * repeated lookups. Returns null if anything throws.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            try {
                final View view = super.newView(context, cursor, parent);

                final ContactListItemCache cache = new ContactListItemCache();
                cache.nameView = (TextView) view.findViewById(R.id.name);
                cache.contactImage = (RoundedImageView) view.findViewById(R.id.contact_photo);

                view.setTag(cache);

                return view;
            } catch (Exception exc) {
                exc.printStackTrace();
                return null;
            }
        }

        /**
         * Maps a section to its header's list position. For a used section it adds the headers
         * before it to the indexer's first row, so B gives 2 + 1 = 3 in the example. For an unused
         * section it moves to the next used one, so C (2) resolves to D at 3 + 2 = 5; a section
         * past the last used one, such as Z, returns getCount(), the end of the list.
         */
        @Override
        public int getPositionForSection(int section) {
            //if section is out of range of displayed sections then return end of list
            if(!sectionToOffset.containsKey(section)){
                int i=0;
                for(Integer sec: usedSectionNumbers){
                    if(section>sec){
                        ++i;
                    }else{
                        break;
                    }
                }
                if(i==usedSectionNumbers.length){
                    return getCount();
                }
                return alphaIndexer.getPositionForSection(usedSectionNumbers[i])+sectionToOffset.get(usedSectionNumbers[i]);
            }

            return alphaIndexer.getPositionForSection(section)+sectionToOffset.get(section);
        }

        /**
         * Counts the headers at or before the position and returns the last of those sections. In
         * the example, position 4 passes the headers at 0 and 3 but not the one at 5, so it is in
         * B (1). A position before every header would index usedSectionNumbers at -1 and throw.
         */
        @Override
        public int getSectionForPosition(int position) {
            int i=0;
            for(Integer sec: usedSectionNumbers){
                if(position>=sectionToPosition.get(sec)){
                    ++i;
                }
                else{
                    break;
                }
            }
            return usedSectionNumbers[i-1];
        }

        /**
         * Returns the whole alphabet, including letters with no contacts; getPositionForSection
         * handles those.
         */
        @Override
        public Object[] getSections() {
            return alphaIndexer.getSections();
        }

        /**
         * A position is a header exactly when it equals the header position of its own section: in
         * the example 3 is a header and 4 is not. Any exception counts as a normal row.
         */
        public int getItemViewType(int pos){
            try {
                int section = getSectionForPosition(pos);
                int sec = getPositionForSection(section);
                if (pos == sec) {
                    return TYPE_HEADER;
                } else {
                    return TYPE_NORMAL;
                }
            } catch (Exception e) {
                return TYPE_NORMAL;
            }

        }

        /**
         * Headers reuse convertView, which the list offers only from the same view type because of
         * getItemViewType and getViewTypeCount; the letter comes from the alphabet array. Other
         * positions become cursor rows by subtracting the section's offset and its own header, so
         * position 4 gives 4 - 1 - 1 = 2, Bob. Exceptions return null.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                final int type = getItemViewType(position);
                switch (type) {
                    case TYPE_HEADER:
                        if (convertView == null) {
                            convertView = getActivity().getLayoutInflater().inflate(R.layout.header, parent, false);
                        }
                        final TextView letterView = (TextView) convertView.findViewById(R.id.header);
                        final int section = getSectionForPosition(position);
                        letterView.setText((String) getSections()[section]);
                        return convertView;
                    default:
                        int offset = sectionToOffset.get(getSectionForPosition(position));
                        return super.getView(position - offset - 1, convertView, parent);
                }
            }
            catch(Exception x)
            {
                return null;
            }
        }

        /**
         * Returning false makes the list ask isEnabled for each row.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Headers are disabled, so they cannot be tapped or selected.
         */
        @Override
        public boolean isEnabled(int pos){
            int itype = getItemViewType(pos);
            return itype != TYPE_HEADER;
        }

        /**
         * Two view types, header and contact row, so recycled views are kept apart by type.
         */
        public int getViewTypeCount(){
            return TYPE_COUNT;
        }

        /**
         * Cursor rows plus one header per used section, so the example gives 4 + 3 = 7. An empty
         * cursor gives 0, so no lone headers appear and usedSectionNumbers is not read.
         */
        public int getCount(){
            if(super.getCount() != 0){
                return super.getCount() + usedSectionNumbers.length;
            }else{
                return 0;
            }
        }

        /**
         * Header rows have no item and return null. Other rows map to a cursor row as in getView,
         * so callers such as the tap handler receive the cursor moved to that contact.
         */
        public Object getItem(int position){
            int itype = getItemViewType(position);
            switch (itype) {
                case TYPE_HEADER:
                    return null;
                default:
                    int offset = sectionToOffset.get(getSectionForPosition(position));
                    return super.getItem(position - offset - 1);
            }
        }
    }

    /**
     * Per-row holder kept in the view tag; the 128-character buffer is reused across binds of that
     * row.
     */
    static final class ContactListItemCache {
        public TextView nameView;
        public RoundedImageView contactImage;
        public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
    }

    /**
     * Binds BackgroundEngine on each resume and creates it if needed; onServiceConnected delivers
     * the instance.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            Log.v(CONTACTS_TAG, " Contacts onResume");
            Intent intent = new Intent(getActivity(), BackgroundEngine.class);
            // The binding is made on the application context. onPause releases it, connected or
            // not.
            getActivity().getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the binding made in onResume. A failure to unbind is only logged, and mBound then
     * keeps its previous value.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.v(CONTACTS_TAG, " Contacts onPause");

        try {
            getActivity().getApplicationContext().unbindService(mConnection);
            mBound = false;
        }
        catch (Exception e) {
            Log.v(CONTACTS_TAG, "Exception thrown unbinding service");
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Stores the service from its local binder and invalidates the options menu, so
        // onPrepareOptionsMenu reflects the current state. The menu is invalidated once more
        // through ActivityCompat when calls are on display.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Cast the IBinder and get the BackgroundEngine instance
            try {
                Log.v(CONTACTS_TAG, " Contact activity onServiceConnected");
                BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
                mService = binder.getService();
                mBound = true;
                if (mService.callLevelControl().CallDisplayList().size() > 0) {
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                }
                getActivity().invalidateOptionsMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only clears mBound; mService keeps the last instance.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.v(CONTACTS_TAG, " Contact activity onServiceDisconnected");
            mBound = false;
        }
    };
}
