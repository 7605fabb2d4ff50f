/*
 * An Application that keeps itself as a static context, used by code without one such as
 * SharedSettings and Config.
 */
package co.jalrizo.corelib;

import android.app.Application;
import android.content.Context;

public class NorveLixApp extends Application {
    /**
     * null until onCreate runs; SharedSettings.Instance compares against it to detect a new
     * process.
     */
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Action of the broadcast that closes the app's screens.
     */
    public static String StopAppIntentName() {
        return ContactsActivity.ACTION_STOP_APP;
    }
}
