/*
 * Shows a grid of favorite-contact slots and lets the user fill, dial, transfer to, edit or clear
 * them; each slot is an ImageView whose index 0 to 11 keys an ImageInfo in the map from
 * SharedSettings.FavoritesList(). Tapping an empty slot opens the contacts picker.
 * onActivityResult then gathers the contact's phone numbers and SIP addresses and either stores
 * the only one or lets ShowFavoritesDialog store the chosen one, asking the bound BackgroundEngine
 * to save through a DBEvent. onStart binds that service and registers an end-call receiver, onStop
 * releases both, and onResume redraws the slots from the contacts database. mFavorite and mInfo
 * carry the slot and entry from a tap or menu choice to the later result or dialog callback.
 */
package co.jalrizo.corelib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.jalrizo.corelib.ImageViewWithContextMenuInfo.ImageViewContextMenuInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Handles its own slot taps as the View.OnClickListener that onActivityCreated attaches to each
 * slot view it sets up.
 */
public class Favorites extends Fragment implements View.OnClickListener {

    private static final String FAVORITES_TAG = "Favorites";
    /**
     * Request code for the contacts picker started from onClick; the picker's results arrive in
     * onActivityResult, as do those of the EDIT_CONTACT request.
     */
    private static int CONTACT_PICKER_RESULT = 98;
    /**
     * Index, 0 to 11, of the slot last tapped or chosen from a context menu. onActivityResult
     * unboxes it through MapToViewId, so it must be set before a result arrives; while it is null
     * the unboxing throws into that method's catch and nothing is stored.
     */
    private Integer mFavorite;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    boolean mBound = false;
    /**
     * Null until onServiceConnected runs. Any use inside a try block before then throws into that
     * block's catch, so, for example, onCreateContextMenu adds no items and onContextSelected
     * falls through to the superclass.
     */
    private BackgroundEngine mService;
    /**
     * Entry being filled. onActivityResult or the edit menu choice sets it; the dialog's item
     * listener then completes it with the chosen number and type and stores it.
     */
    private ImageInfo mInfo;
    static final int EDIT_CONTACT = 3013;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. It runs
     * the delayed permission requests and the delayed reset of callprogress.
     */
    private final Handler mHandler = new Handler();

    private ListView modeList;
    private Dialog dlg;
    /**
     * Static, so every Favorites instance shares it. A dialing tap sets it and a post clears it
     * 3000 ms later; taps on filled slots during that window are dropped.
     */
    public static boolean callprogress = false;
    /**
     * mCallType and mNum are static and written only by onClick: mCallType is set to "Call" and
     * mNum to the tapped entry's number.
     */
    public static String mCallType;
    public static String mNum;

    public static boolean mRetrieve = false;

    /**
     * Listens for the package-prefixed END_CALL action registered in onStart. Once the service
     * reports no displayed calls, it rebuilds the options menu. Any exception, such as mService
     * still being null, is ignored.
     */
    private BroadcastReceiver mEndCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (mService.callLevelControl().CallDisplayList().size() == 0) {
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                }
            } catch (Exception e) {

            }
        }

    };

    /**
     * Receives the BackgroundEngine binder requested in onStart. The cast to LocalBinder only
     * holds for a binder handed out by a service in the same process.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            try {
                Log.v(FAVORITES_TAG, FAVORITES_TAG + " ServiceConnection");

                BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
                // From this point callLevelControl() and SendDBEvent() are reachable for taps,
                // menus and saves.
                mService = binder.getService();
                mBound = true;

                ActivityCompat.invalidateOptionsMenu(getActivity());

                getActivity().invalidateOptionsMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its last reference.
            mBound = false;

        }

    };

    /**
     * Adapter for the number picker dialog. numbers and types are parallel lists, so entry i of
     * one belongs with entry i of the other. The numbers list also backs the base ArrayAdapter and
     * so sets the row count.
     */
    class FavoriteAdapter extends ArrayAdapter<String> {
        private ArrayList<String> mNumbers;

        private ArrayList<String> mTypes;

        FavoriteAdapter(ArrayList<String> numbers, ArrayList<String> types) {
            super(getActivity(), R.layout.diallist_row, numbers);
            mNumbers = numbers;
            mTypes = types;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every position instead of reusing convertView, so each row
            // is built fresh from the two lists.
            View row = getActivity().getLayoutInflater().inflate(
                    R.layout.diallist_row, parent, false);

            TextView callTypeText = (TextView) row
                    .findViewById(R.id.phone_type);
            TextView sipNumberText = (TextView) row
                    .findViewById(R.id.phone_sip_number);

            String number = mNumbers.get(position);
            String type = mTypes.get(position);

            Log.v(FAVORITES_TAG, " type" + type + "number" + number);

            // The dialog's item listener later reads these two TextViews back, so the text set
            // here is what gets stored as the favorite's type and number.
            callTypeText.setText(type);
            sipNumberText.setText(number);

            return row;
        }
    }

    /**
     * Converts a slot index into the id of its ImageView; for example, 4 gives contacts_photo5.
     * Any index outside 0 to 11 falls back to contacts_photo1.
     */
    public int MapToViewId(int id) {
        switch (id) {
            case 0:
                return R.id.contacts_photo1;
            case 1:
                return R.id.contacts_photo2;
            case 2:
                return R.id.contacts_photo3;
            case 3:
                return R.id.contacts_photo4;
            case 4:
                return R.id.contacts_photo5;
            case 5:
                return R.id.contacts_photo6;
            case 6:
                return R.id.contacts_photo7;
            case 7:
                return R.id.contacts_photo8;
            case 8:
                return R.id.contacts_photo9;
            case 9:
                return R.id.contacts_photo10;
            case 10:
                return R.id.contacts_photo11;
            case 11:
                return R.id.contacts_photo12;
            default:
                return R.id.contacts_photo1;
        }
    }

    /**
     * Inverse of MapToViewId; for example, contacts_photo5 gives 4. An id that belongs to no slot
     * also gives 0, so it cannot be told apart from the first slot.
     */
    public Integer ViewIdToObj(int id) {
        if (id == R.id.contacts_photo1) {
            return 0;
        } else if (id == R.id.contacts_photo2) {
            return 1;
        } else if (id == R.id.contacts_photo3) {
            return 2;
        } else if (id == R.id.contacts_photo4) {
            return 3;
        } else if (id == R.id.contacts_photo5) {
            return 4;
        } else if (id == R.id.contacts_photo6) {
            return 5;
        } else if (id == R.id.contacts_photo7) {
            return 6;
        } else if (id == R.id.contacts_photo8) {
            return 7;
        } else if (id == R.id.contacts_photo9) {
            return 8;
        } else if (id == R.id.contacts_photo10) {
            return 9;
        } else if (id == R.id.contacts_photo11) {
            return 10;
        } else if (id == R.id.contacts_photo12) {
            return 11;
        }

        return 0;
    }

    /**
     * Checks READ_CONTACTS and WRITE_CONTACTS separately and starts a request for each one that is
     * missing. The user's answer arrives later in the activity, so the return value reflects only
     * the state at call time. It is false when WRITE_CONTACTS was not granted and stays true when
     * only READ_CONTACTS was missing.
     */
    public boolean requestContactPermission() {
        boolean allowed = true;
        
        // Check we have read contact permission
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != 
        		PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_CONTACTS)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
            	Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.contacts_permission), Toast.LENGTH_LONG);
        		toast.setGravity(Gravity.CENTER, 0, 0);
        		toast.show();
        		
        		// When a rationale is due, the toast is shown first and the request is posted 1000
        		// ms later through mHandler, so the explanation appears before the system
        		// permission dialog.
        		mHandler.postDelayed(new Runnable() {
					public void run() {
		                ActivityCompat.requestPermissions(getActivity(),
		                        new String[]{Manifest.permission.READ_CONTACTS,
		                        			 Manifest.permission.WRITE_CONTACTS},
		                        103);
		                }
        		}, 1000);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_CONTACTS,
                        			 Manifest.permission.WRITE_CONTACTS},
                        102);
            }
            
        }

        // Check we have write contact permission
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS) != 
        		PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_CONTACTS)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
            	Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.contacts_permission), Toast.LENGTH_LONG);
        		toast.setGravity(Gravity.CENTER, 0, 0);
        		toast.show();
        		
        		// Same rationale-then-delayed-request pattern as for READ_CONTACTS, with
        		// WRITE_CONTACTS listed first; allowed becomes false on this branch too.
        		mHandler.postDelayed(new Runnable() {
					public void run() {
		                ActivityCompat.requestPermissions(getActivity(),
		                        new String[]{Manifest.permission.WRITE_CONTACTS,
		                        			 Manifest.permission.READ_CONTACTS},
		                        103);
		                }
        		}, 1000);
            	
            	allowed = false;

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_CONTACTS,
                        			 Manifest.permission.READ_CONTACTS},
                        103);
                // A direct request also reports false, since the grant is not known yet.
                allowed = false;
            }
            
        }

        return allowed;
    }
 
    /**
     * Refreshes each stored slot against the contacts provider; without READ_CONTACTS it does
     * nothing, and it requests no permissions itself. For each non-null entry it counts the
     * contact's phone rows and SIP address rows. When both are empty, the slot's value becomes
     * null and its view shows the dark add icon with blank labels. Otherwise the contact photo, or
     * the plain add icon, is drawn and the stored call type and name are written back. Any
     * exception, such as a non-numeric contactId, ends the whole refresh silently.
     */
    public void HandleContactsPermissions() {
    	try {
            SharedSettings settings = SharedSettings.Instance();
            
            HashMap<Integer, ImageInfo> favorites = settings.FavoritesList();
            
            // Replacing the value of an existing key inside the loop is not a structural change to
            // a HashMap, so this iterator stays valid when a slot is set to null.
            Iterator<Integer> it = favorites.keySet().iterator();

            //
            // Only do this if we have contact permissions, otherwise do nothing
            //
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == 
            		PackageManager.PERMISSION_GRANTED) {
                while (it.hasNext()) {

                    Integer id = it.next();
                    // Keys are slot indexes, so MapToViewId finds the matching view; a key outside
                    // 0 to 11 would redraw contacts_photo1.
                    int viewId = MapToViewId(id);
                    ImageInfo favImage = favorites.get(id);
                    if (favImage != null) { // Check if an object is actually set first
                        // Make sure contact still exists in contact db
                        ContentResolver cr = getActivity().getContentResolver();

                        // contactId is bound as a selection argument to the CONTACT_ID filter, so
                        // only that contact's phone rows are counted.
                        Cursor cur = cr.query(Phone.CONTENT_URI, null,
                                Phone.CONTACT_ID + " = ?",
                                new String[]{favImage.contactId}, null);

                        // Try to retrieve SIP number
                        String sipWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                ContactsContract.Data.MIMETYPE + " = ?";
                        String[] sipWhereParams = new String[]{favImage.contactId,
                                ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE};
                        Cursor sipCur = getActivity().getContentResolver().query(Data.CONTENT_URI,
                                null,
                                sipWhere,
                                sipWhereParams, null);

                        // A contact with SIP addresses but no phone numbers, or the reverse, still
                        // counts as present and keeps its slot.
                        if (cur.getCount() <= 0 && sipCur.getCount() <= 0) {
                            // Contact has been deleted or doesnt have any numbers, so remove it
                            favorites.put(id, null);

                            ImageView img = (ImageView) getView().findViewById(viewId);

                            img.setImageResource(R.drawable.favorite_add2_dark);

                            img.setScaleType(ImageView.ScaleType.FIT_XY);

                            ViewGroup root = (ViewGroup) img.getParent();

                            // Child 1 of the slot's parent is taken as the call type label and
                            // child 2 as the name label. This depends on the sibling order in the
                            // slot layout, and every place that redraws a slot uses the same
                            // convention.
                            for (int i = 0; i < root.getChildCount(); i++) {
                                View v2 = root.getChildAt(i);

                                if (v2 instanceof TextView) {
                                    if (i == 1) {
                                        ((TextView) v2).setText("");
                                    } else if (i == 2) {
                                        ((TextView) v2).setText("");
                                    }
                                }
                            }
                        } else {
                            Bitmap photo = loadContactPhoto(getActivity().getContentResolver(),
                                    Integer.parseInt(favImage.contactId));

                            ImageView img = (ImageView) getView().findViewById(viewId);

                            if (photo != null) {
                                img.getDrawable().getBounds();

                                img.setImageBitmap(photo);


                                img.setScaleType(ImageView.ScaleType.FIT_XY);
                            } else {
                                img.getDrawable().getBounds();

                                img.setImageResource(R.drawable.favorite_add2);


                                img.setScaleType(ImageView.ScaleType.FIT_XY);
                            }

                            ViewGroup root = (ViewGroup) img.getParent();

                            for (int i = 0; i < root.getChildCount(); i++) {
                                View v2 = root.getChildAt(i);

                                if (v2 instanceof TextView) {
                                    if (i == 1) {
                                        ((TextView) v2).setText(favImage.callType);
                                    } else if (i == 2) {
                                        ((TextView) v2).setText(favImage.displayName);
                                    }
                                }
                            }
                        }

                        if (cur != null) cur.close();
                        if (sipCur != null) sipCur.close();
                    }
                }
            }
	    } catch (Exception e1) {
	    
	    }
    }
    
    /**
     * With session cloud enabled, the refresh waits until the config reports initialised;
     * otherwise it runs on every resume, so edits made in the contacts app show when the user
     * returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.v(FAVORITES_TAG, " " + FAVORITES_TAG + " onResume");

        Config config = SharedSettings.Instance().GetConfig();

        if (config.sessioncloud) {
            if (config.initialised) {
                HandleContactsPermissions();
            }
        } else {
            HandleContactsPermissions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // setHasOptionsMenu lets this fragment take part in the options menu that the service
        // connection and the end-call receiver invalidate.
        View v = inflater.inflate(R.layout.favorites, container, false);
        setHasOptionsMenu(true);
        return v;
    }

    /**
     * Puts the add icon on the slots and makes each one both a click target handled by onClick and
     * a context menu owner handled by onCreateContextMenu. Slots 1 to 9 are always set up, and
     * slots 10 to 12 only when the screen is not small. Any exception, such as a slot view that is
     * not found, ends the setup silently.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {

            getView().setBackgroundColor(Color.WHITE);

            int favIcon = R.drawable.favorite_add1;

            ImageView img1 = (ImageView) getView()
                    .findViewById(R.id.contacts_photo1);
            img1.setImageResource(favIcon);

            ImageView img2 = (ImageView) getView()
                    .findViewById(R.id.contacts_photo2);
            img2.setImageResource(favIcon);

            ImageView img3 = (ImageView) getView()
                    .findViewById(R.id.contacts_photo3);
            img3.setImageResource(favIcon);

            ImageView img4 = (ImageView) getView()
                    .findViewById(R.id.contacts_photo4);
            img4.setImageResource(favIcon);

            ImageView img5 = (ImageView) getView()
                    .findViewById(R.id.contacts_photo5);
            img5.setImageResource(favIcon);

            ImageView img6 = (ImageView) getView()
                    .findViewById(R.id.contacts_photo6);
            img6.setImageResource(favIcon);

            ImageView img7 = (ImageView) getView()
                    .findViewById(R.id.contacts_photo7);
            img7.setImageResource(favIcon);

            ImageView img8 = (ImageView) getView()
                    .findViewById(R.id.contacts_photo8);
            img8.setImageResource(favIcon);

            ImageView img9 = (ImageView) getView()
                    .findViewById(R.id.contacts_photo9);
            img9.setImageResource(favIcon);

            img1.setOnClickListener(this);

            img2.setOnClickListener(this);

            img3.setOnClickListener(this);

            img4.setOnClickListener(this);

            img5.setOnClickListener(this);

            img6.setOnClickListener(this);

            img7.setOnClickListener(this);

            img8.setOnClickListener(this);

            img9.setOnClickListener(this);

            registerForContextMenu(img1);
            registerForContextMenu(img2);
            registerForContextMenu(img3);
            registerForContextMenu(img4);
            registerForContextMenu(img5);
            registerForContextMenu(img6);
            registerForContextMenu(img7);
            registerForContextMenu(img8);
            registerForContextMenu(img9);

            // Masks screenLayout down to its size bits and compares them with
            // SCREENLAYOUT_SIZE_SMALL; normal, large, xlarge and undefined sizes all count as not
            // small.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL) {
                ImageView img10 = (ImageView) getView()
                        .findViewById(R.id.contacts_photo10);
                img10.setImageResource(favIcon);

                ImageView img11 = (ImageView) getView()
                        .findViewById(R.id.contacts_photo11);
                img11.setImageResource(favIcon);

                ImageView img12 = (ImageView) getView()
                        .findViewById(R.id.contacts_photo12);
                img12.setImageResource(favIcon);

                img10.setOnClickListener(this);

                img11.setOnClickListener(this);

                img12.setOnClickListener(this);

                registerForContextMenu(img10);
                registerForContextMenu(img11);
                registerForContextMenu(img12);
            }

            img1.setOnClickListener(this);

            img2.setOnClickListener(this);

            img3.setOnClickListener(this);

            img4.setOnClickListener(this);

            img5.setOnClickListener(this);

            img6.setOnClickListener(this);

            img7.setOnClickListener(this);

            img8.setOnClickListener(this);

            img9.setOnClickListener(this);

            registerForContextMenu(img1);
            registerForContextMenu(img2);
            registerForContextMenu(img3);
            registerForContextMenu(img4);
            registerForContextMenu(img5);
            registerForContextMenu(img6);
            registerForContextMenu(img7);
            registerForContextMenu(img8);
            registerForContextMenu(img9);
        } catch (Exception e) {

        }

    }

    /**
     * Builds one of two menus, depending on whether the service reports displayed calls. With
     * calls, items 0 and 1 offer a new call and a transfer to the slot's contact, and nothing is
     * added for an empty slot. Without calls, items 0, 1 and 2 edit the favorite, remove it and
     * edit the contact. Because the same ids mean different things in each mode, onContextSelected
     * checks the call list again to interpret them.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            if (mService.callLevelControl().CallDisplayList().size() > 0) {
                Integer id = ViewIdToObj(v.getId());

                HashMap<Integer, ImageInfo> favorites = SharedSettings.Instance()
                        .FavoritesList();

                ImageInfo favImage = favorites.get(id);
                if (favImage != null) {
                    String title = favImage.displayName;
                    // Each label is the call or transfer string, four spaces, then the stored
                    // display name.
                    menu.add(0, 0, 0, getResources().getString(R.string.calltype) + "    " + title);
                    menu.add(0, 1, 0, getResources().getString(R.string.transfertype) + "    " + title);


                }
            } else {
                menu.add(0, 0, 0, getResources().getString(R.string.editfavorite));
                menu.add(0, 1, 0, getResources().getString(R.string.removefavorite));
                menu.add(0, 2, 0, getResources().getString(R.string.editcontact));
            }
            
            MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onContextSelected(item);
                    return true;
                }
            };

            // Every item gets the same listener, which routes the click to onContextSelected and
            // returns true to mark it handled.
            for (int i = 0, n = menu.size(); i < n; i++)
                menu.getItem(i).setOnMenuItemClickListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts on a context menu choice; the call list is checked again, so an item id is read in the
     * mode current at selection. In call mode, 0 dials and 1 transfers. Otherwise, 0 reloads the
     * contact's numbers into the picker dialog, 1 clears the slot and 2 opens the system contact
     * editor. The slot comes from item.getMenuInfo(), which must be an ImageViewContextMenuInfo
     * whose targetView is the pressed slot. Any exception, including a failed cast, falls back to
     * super.onContextItemSelected.
     */
    public boolean onContextSelected(MenuItem item) {

        try {
            SharedSettings settings = SharedSettings.Instance();

            if (mService.callLevelControl().CallDisplayList().size() > 0) {
                View info = ((ImageViewContextMenuInfo) item.getMenuInfo()).targetView;

                Integer id = ViewIdToObj(info.getId());

                HashMap<Integer, ImageInfo> favorites = settings.FavoritesList();
                ImageInfo favInfo = favorites.get(id);

                if (favInfo != null) {
                    MakeCall makeCall = new MakeCall();

                    switch (item.getItemId()) {
                        case 0:
                            // The shared transferring flag is set before DialNumber for each
                            // choice: false for a new call, true for a transfer. Both choices dial
                            // the number of the slot whose menu this is.
                            settings.transferring = false;
                            // contactId must parse as an int; otherwise the exception lands in the
                            // catch below and nothing is dialed.
                            makeCall.DialNumber(favInfo.displayName, favInfo.callType, Integer.parseInt(favInfo.contactId),
                                    favInfo.number, mService, getActivity());
                            return true;
                        case 1:
                            settings.transferring = true;
                            makeCall.DialNumber(favInfo.displayName, favInfo.callType, Integer.parseInt(favInfo.contactId),
                                    favInfo.number, mService, getActivity());
                            return true;
                        default:
                            break;
                    }
                }
            } else {

                switch (item.getItemId()) {
                    case 0:
                        ImageViewWithContextMenuInfo info = (ImageViewWithContextMenuInfo) ((ImageViewContextMenuInfo) item.getMenuInfo()).targetView;

                        Integer id = ViewIdToObj(info.getId());

                        HashMap<Integer, ImageInfo> favorites = settings.FavoritesList();
                        ImageInfo favInfo = favorites.get(id);
                        if (favorites.containsKey(id) && favorites.get(id) != null) {
                            if (favInfo != null) {
                                ArrayList<String> numbers = new ArrayList<String>();
                                ArrayList<String> types = new ArrayList<String>();

                                Cursor numCursor = getActivity().getContentResolver()
                                        .query(Phone.CONTENT_URI,
                                                null,
                                                Phone.CONTACT_ID + " = ?",
                                                new String[]{favInfo.contactId}, null);

                                // Phone rows come first and SIP addresses after, each paired with
                                // its type label at the same index. A contact with neither still
                                // opens the dialog, with an empty list.
                                while (numCursor.moveToNext()) {
                                    String phoneNo = numCursor.getString(numCursor.getColumnIndex(Phone.NUMBER));
                                    // The stored displayName is overwritten with each phone row's
                                    // name, so the last row's name is the one kept.
                                    favInfo.displayName = numCursor.getString(numCursor
                                            .getColumnIndex(Phone.DISPLAY_NAME));

                                    int phoneType = numCursor.getInt(numCursor.getColumnIndex(Phone.TYPE));

                                    numbers.add(phoneNo);
                                    types.add(PhoneType.PhoneTypeAsString(phoneType, getActivity()));
                                }
                                numCursor.close();


                                // Add the contact's SIP addresses after its phone numbers
                                String sipWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                        ContactsContract.Data.MIMETYPE + " = ?";
                                String[] sipWhereParams = new String[]{favInfo.contactId, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE};
                                Cursor sipCur = getActivity().getContentResolver().query(Data.CONTENT_URI,
                                        null,
                                        sipWhere,
                                        sipWhereParams, null);
                                while (sipCur.moveToNext()) {
                                    String sipUri = sipCur.getString(sipCur.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));
                                    numbers.add(sipUri);
                                    types.add("sipuri");
                                }

                                sipCur.close();
                                // mFavorite and mInfo must point at this slot before the dialog
                                // opens, since its item listener writes the chosen number into
                                // mInfo and stores it under mFavorite.
                                mFavorite = id;
                                mInfo = favInfo;
                                ShowFavoritesDialog(numbers, types);
                            }
                        }
                        return true;
                    case 1:
                        ImageViewWithContextMenuInfo info2 = (ImageViewWithContextMenuInfo) ((ImageViewContextMenuInfo) item.getMenuInfo()).targetView;
                        Integer id2 = ViewIdToObj(info2.getId());
                        mFavorite = id2;

                        HashMap<Integer, ImageInfo> favorites2 = settings.FavoritesList();
                        ImageInfo favInfo2 = favorites2.get(id2);


                        // Removal resets the slot to the add icon, clears both labels and keeps
                        // the key with a null value, then saves the map.
                        if (favorites2.containsKey(id2) && favorites2.get(id2) != null && favInfo2 != null) {
                            info2.setImageResource(R.drawable.favorite_add1);

                            info2.setScaleType(ImageView.ScaleType.FIT_XY);

                            ViewGroup root = (ViewGroup) info2.getParent();

                            for (int i = 0; i < root.getChildCount(); i++) {
                                View v2 = root.getChildAt(i);

                                if (v2 instanceof TextView) {
                                    if (i == 1) {
                                        ((TextView) v2).setText("");
                                    } else if (i == 2) {
                                        ((TextView) v2).setText("");
                                    }
                                }
                            }

                            // Put null into hashmap
                            favorites2.put(id2, null);
                            // Saving is left to the service through a SAVE_FAVORITES DBEvent.
                            // Because the key stays with a null value, onClick later treats the
                            // slot as empty and opens the picker.
                            mService.SendDBEvent(new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_FAVORITES));

                        }
                        return true;
                    case 2:
                        // ACTION_EDIT on the Contacts URI with the stored contactId appended opens
                        // the system editor; its result comes back through onActivityResult with
                        // the EDIT_CONTACT request code.
                        Intent i = new Intent(Intent.ACTION_EDIT, ContactsContract.Contacts.CONTENT_URI);

                        ImageViewWithContextMenuInfo info3 = (ImageViewWithContextMenuInfo) ((ImageViewContextMenuInfo) item.getMenuInfo()).targetView;
                        Integer id3 = ViewIdToObj(info3.getId());
                        mFavorite = id3;
                        HashMap<Integer, ImageInfo> favorites3 = settings.FavoritesList();

                        if (favorites3.containsKey(id3) && favorites3.get(id3) != null) {
                            ImageInfo favInfo3 = favorites3.get(id3);

                            if (favInfo3 != null) {
                                Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_URI, favInfo3.contactId);
                                i.setData(lookupUri);
                                startActivityForResult(i, EDIT_CONTACT);
                            }

                        }
                        return true;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            return super.onContextItemSelected(item);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Binds through the application context with BIND_AUTO_CREATE, so the service is created if
     * needed, and onStop unbinds through the same context. The receiver's action is the package
     * name directly followed by END_CALL; a package named a.b gives a.bEND_CALL.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        try {
	        Intent intent = new Intent(getActivity(), BackgroundEngine.class);
	        getActivity().getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(getContext().getPackageName() + "END_CALL");
	        getActivity().registerReceiver(mEndCallReceiver, filter);
        } catch (Exception e) {
        	e.printStackTrace();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            Log.v(FAVORITES_TAG, FAVORITES_TAG + " onStop");
	        // The binding made in onStart is released, connected or not. unregisterReceiver throws
	        // if registration failed in onStart, and the catch absorbs that.
	        getActivity().getApplicationContext().unbindService(mConnection);
	        mBound = false;
	        getActivity().unregisterReceiver(mEndCallReceiver);
        } catch (Exception e) {
        	
        }
    }

    /**
     * A tap on a filled slot dials only when a profile is active and no dial has started in the
     * last 3000 ms. callprogress is set at once and cleared by a post, so with taps at 0 s and 1 s
     * the second is ignored, while a tap at 3.5 s goes through. While calls are shown the tap
     * opens the context menu instead, and an empty number dials nothing. A tap on an empty slot,
     * or on a key holding null, starts the contacts picker.
     */
    @Override
    public void onClick(final View v) {

        try {
            Log.v(FAVORITES_TAG, "favorites onCLick");
            
            // Stored before branching, so that onActivityResult knows which slot a picked contact
            // fills.
            mFavorite = ViewIdToObj(v.getId());
    
            SharedSettings settings = SharedSettings.Instance();
            Profile activeProfile = settings.ActiveProfile();
    
            HashMap<Integer, ImageInfo> favorites = settings.FavoritesList();
            if (favorites.containsKey(mFavorite) && favorites.get(mFavorite) != null) {
                if (activeProfile != null) {
                    if (callprogress == false) {
                        callprogress = true;
                        mHandler.postDelayed(new Runnable() {

                            @Override 
                            public void run() {
                                Log.v(FAVORITES_TAG, "call progress = false");
                                
                                callprogress = false;
                            }
                        }, 3000);
                        
                        ImageInfo info = favorites.get(mFavorite);
                        mNum = info.number;
    
                        mCallType = "Call";
    
                        // While a call is shown, the tap opens the call and transfer menu instead
                        // of dialing.
                        if (mService.callLevelControl().CallDisplayList().size() > 0) {
                            getActivity().openContextMenu(v);
                        } else {
                            // An entry with an empty number still shows as filled, but the tap
                            // only sets callprogress and dials nothing.
                            if (mNum.length() != 0) {
                                MakeCall makeCall = new MakeCall();
                                makeCall.DialNumber(info.displayName, info.callType, Integer.parseInt(info.contactId),
                                        mNum, mService, getActivity());
                            }
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(getActivity(), "SIP Account required to make calls. Please ensure you have at least one active SIP account", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else {
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                        Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
                Log.v(FAVORITES_TAG, "favorites Start Contacts picker");
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }

    }

    /**
     * Builds the Contacts URI for this _ID, opens its photo stream and decodes it. Returns null
     * when the contact has no photo, when decoding fails, or on any exception; callers then show
     * the add icon.
     */
    public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
        try {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);

            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
            
            if (input == null) return null;
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns a picked contact into a favorite for slot mFavorite. It returns early when no intent
     * or no data URI came back, then reads the contact's _ID from that URI. With zero numbers it
     * only shows a toast. With exactly one, it stores that number and type at once, writes the
     * labels, hands the map back and sends SAVE_FAVORITES. With more than one, it defers to
     * ShowFavoritesDialog. The photo or add icon is drawn before any choice is made, and every
     * exception is swallowed.
     */
    @SuppressLint("Recycle")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            Log.v(FAVORITES_TAG, "Favorites onActivityResult");
            
            Cursor cursor = null;
            SharedSettings settings = SharedSettings.Instance();
            HashMap<Integer, ImageInfo> favorites = settings.FavoritesList();
    
            if (data == null) return;
    
            Uri result = data.getData();
            if (result == null) return;
    
            try {
                String contactId = null;
                cursor = getActivity().getContentResolver()
                        .query(result, new String[]{ContactsContract.Contacts._ID}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Column 0 is _ID, the only column requested. The int form feeds
                    // loadContactPhoto and the string form binds the later queries.
                    int identifier = cursor.getInt(0);
                    contactId = cursor.getString(0);
                    ArrayList<String> numbers = new ArrayList<String>();
                    ArrayList<String> types = new ArrayList<String>();
    
                    ImageInfo favInfo = new ImageInfo();
    
                    Bitmap bitmap = loadContactPhoto(getActivity().getContentResolver(),
                            identifier);
    
                    int viewId = MapToViewId(mFavorite);
    
                    ImageView img = (ImageView) getView().findViewById(viewId);
    
                    Cursor cur = getActivity().getContentResolver()
                            .query(Phone.CONTENT_URI, null,
                                    Phone.CONTACT_ID + " = ?",
                                    new String[]{contactId}, null);
    
                    while (cur.moveToNext()) {
                        String phoneNo = cur.getString(cur.getColumnIndex(Phone.NUMBER));
                        favInfo.displayName = cur.getString(cur
                                .getColumnIndex(Phone.DISPLAY_NAME));
                        int phoneType = cur.getInt(cur.getColumnIndex(Phone.TYPE));
    
                        numbers.add(phoneNo);
                        types.add(PhoneType.PhoneTypeAsString(phoneType, getActivity()));
                    }
                    cur.close();
    
                    String sipWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                            ContactsContract.Data.MIMETYPE + " = ?";
                    String[] sipWhereParams = new String[]{contactId, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE};
                    Cursor sipCur = getActivity().getContentResolver().query(Data.CONTENT_URI,
                            null,
                            sipWhere,
                            sipWhereParams, null);
                    while (sipCur.moveToNext()) {
                        String sipUri = sipCur.getString(sipCur.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));
                        numbers.add(sipUri);
                        types.add("sipuri");
                    }
    
                    sipCur.close();
    
                    // For a contact with one mobile number and no SIP address, numbers has size 1
                    // and the entry is saved right here. With one number and one SIP address it
                    // has size 2, and the dialog decides.
                    if (numbers.size() > 0) {
                        favInfo.contactId = contactId;
                        mInfo = favInfo;
                        if (numbers.size() > 1) {
                            ShowFavoritesDialog(numbers, types);
                        } else {
                            favInfo.contactId = contactId;
                            favInfo.number = numbers.get(0);
                            favInfo.callType = types.get(0);
    
                            ViewGroup root = (ViewGroup) img.getParent();
    
                            for (int i = 0; i < root.getChildCount(); i++) {
                                View v = root.getChildAt(i);
    
                                if (v instanceof TextView) {
                                    if (i == 1) {
                                        ((TextView) v).setText(favInfo.callType);
                                    } else if (i == 2) {
                                        ((TextView) v).setText(favInfo.displayName);
                                    }
                                }
                            }
    
                            // Now we got call type, lets add our data to db
                            favorites.put(mFavorite, favInfo);
                            // The updated map is handed back through SetFavoritesList before the
                            // service is asked to persist it.
                            settings.SetFavoritesList(favorites);
                            Log.v(FAVORITES_TAG, "Selected contact saved to favorites list");
                            // Echo to DB also
    
                            DBEvent event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_FAVORITES);
    
                            mService.SendDBEvent(event);
                        }
    
                        if (bitmap != null) {
                            img.setImageBitmap(bitmap);
    
                            img.setScaleType(ImageView.ScaleType.FIT_XY);
    
                        } else {
                            img.setImageResource(R.drawable.favorite_add2);
    
                            img.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
    
                    } else {
                        Toast toast = Toast.makeText(getActivity(), "Contact has no numbers", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
    
                }
    
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        	
        }

    }

    /**
     * Returns a same-size ARGB_8888 copy with corners rounded to a 4 px radius; a 100 x 100 input
     * gives a 100 x 100 output. An opaque rounded rectangle is drawn on a transparent canvas, then
     * the bitmap is drawn with SRC_IN. That keeps source pixels only where the rectangle left
     * alpha, so the corner pixels stay transparent. The grey colour matters only for its full
     * alpha.
     */
    public static Bitmap getRoundedCornerImage(Bitmap bitmap) {
        // Initialize a new Bitmap to make it transparent

        Bitmap outputImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // Initialize a new Canvas instance
        Canvas canvas = new Canvas(outputImage);

        // Create a new Paint instance
        final Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);

        // Draw the RoundRect
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, 4f, 4f, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return outputImage;
    }

    /**
     * Lists the given numbers with their type labels in a plain Dialog. Picking a row completes
     * mInfo with that row's number and type, redraws the labels of slot mFavorite, puts mInfo into
     * the favorites map, dismisses the dialog and sends SAVE_FAVORITES. The caller must set
     * mFavorite and mInfo first. The click listener runs after this method's try block has
     * finished, so an exception inside it is not caught here.
     */
    public void ShowFavoritesDialog(ArrayList<String> numbers, ArrayList<String> types) {
        try {
            dlg = new Dialog(getActivity());
    
            dlg.setTitle("Select Number");
    
            modeList = new ListView(getActivity());
    
            modeList.setAdapter(new FavoriteAdapter(numbers, types));
    
            modeList.setSelector(android.R.color.transparent);
    
            modeList.setDivider(null);
    
    
            modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
    
                    SharedSettings settings = SharedSettings.Instance();
    
                    HashMap<Integer, ImageInfo> favorites = settings.FavoritesList();
    
                    TextView phoneNumber = (TextView) view
                            .findViewById(R.id.phone_sip_number);
                    TextView callType = (TextView) view
                            .findViewById(R.id.phone_type);
    
    
                    int viewId = MapToViewId(mFavorite);
    
                    ImageView img = (ImageView) getView().findViewById(viewId);
                    
                    // Values are read back from the clicked row's TextViews, which FavoriteAdapter
                    // filled from the same lists, so the stored number and type equal the list
                    // entries at that position.
                    mInfo.number = phoneNumber.getText().toString();
                    mInfo.callType = callType.getText().toString();
    
                    ViewGroup root = (ViewGroup) img.getParent();
    
                    for (int i = 0; i < root.getChildCount(); i++) {
                        View v = root.getChildAt(i);
    
                        if (v instanceof TextView) {
                            if (i == 1) {
                                ((TextView) v).setText(mInfo.callType);
                            } else if (i == 2) {
                                ((TextView) v).setText(mInfo.displayName);
                            }
                        }
                    }
    
                    // Now we got call type, lets add our data to db
                    favorites.put(mFavorite, mInfo);
    
    
                    modeList.invalidateViews();
                    dlg.dismiss();
    
                    // Echo to DB also
                    DBEvent db_event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_FAVORITES);
                    // Persisting goes through the service, so mService must be connected by the
                    // time a row is picked.
                    mService.SendDBEvent(db_event);
    
                }
            });
    
            dlg.setContentView(modeList);
    
            dlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
