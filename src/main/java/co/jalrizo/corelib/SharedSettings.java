package co.jalrizo.corelib;

import android.content.Context;

import co.norvelix.legacy.LegacyDB;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's settings and accounts, one instance for the app. When first made it reads back what
 * BackgroundEngine saved for SAVE_PROFILES and SAVE_FAVORITES.
 */
public class SharedSettings {
    static final String PROFILES_FILE = "profiles.ser";
    static final String FAVORITES_FILE = "favorites.ser";

    private static SharedSettings mInstance;

    private final Context mContext;
    private final Config mConfig = new Config();
    private final UserPrefsSettings mUserPrefs = new UserPrefsSettings();
    private final ArrayList<Profile> mSipAccounts = new ArrayList<Profile>();
    private final HashMap<Integer, AccountInfo> mDisplayState = new HashMap<Integer, AccountInfo>();
    private HashMap<Integer, ImageInfo> mFavorites = new HashMap<Integer, ImageInfo>();

    /**
     * Set while the next dial is to transfer the current call.
     */
    public boolean transferring = false;

    /**
     * Made anew when the application is, so each start reads the saved state.
     */
    public static synchronized SharedSettings Instance() {
        if (mInstance == null || mInstance.mContext != NorveLixApp.getContext()) {
            mInstance = new SharedSettings(NorveLixApp.getContext());
        }
        return mInstance;
    }

    private SharedSettings(Context context) {
        mContext = context;
        LegacyDB db = new LegacyDB();
        try {
            byte[] profiles = Files.readAllBytes(new File(context.getFilesDir(), PROFILES_FILE).toPath());
            int count = db.getsSIPProfileCount(profiles);
            for (int i = 0; i < count; i++) {
                mSipAccounts.add((Profile) db.getSIPProfile(profiles, i));
            }
        } catch (Exception e) {
            // no saved accounts yet, or unreadable ones: start with none
            mSipAccounts.clear();
        }
        try {
            byte[] favorites = Files.readAllBytes(new File(context.getFilesDir(), FAVORITES_FILE).toPath());
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(favorites));
            mFavorites = (HashMap<Integer, ImageInfo>) in.readObject();
            in.close();
        } catch (Exception e) {
            mFavorites = new HashMap<Integer, ImageInfo>();
        }
    }

    public Config GetConfig() {
        return mConfig;
    }

    public UserPrefsSettings UserPrefs() {
        return mUserPrefs;
    }

    public ArrayList<Profile> SipAccounts() {
        return mSipAccounts;
    }

    /**
     * The account marked active, or null when there is none.
     */
    public Profile ActiveProfile() {
        for (Profile profile : mSipAccounts) {
            if (profile.active) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Registration state by profile id.
     */
    public HashMap<Integer, AccountInfo> DisplayState() {
        return mDisplayState;
    }

    public HashMap<Integer, ImageInfo> FavoritesList() {
        return mFavorites;
    }

    public void SetFavoritesList(HashMap<Integer, ImageInfo> favorites) {
        mFavorites = favorites;
    }

    /**
     * True while the app is unlicensed: the "license" preference that MakeCall reads is not set.
     */
    public boolean freeVersion() {
        return !mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getBoolean("license", false);
    }
}
