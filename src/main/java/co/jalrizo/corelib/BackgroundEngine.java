/*
 * A bound service shared by the screens. They bind through LocalBinder and reach the call list
 * with callLevelControl() and registration with Control() or the Send*Event methods. Every
 * registration path ends in Register or Unregister, which call the SIP engine and store the
 * returned state in SharedSettings.DisplayState under the profile id. When it is created, it
 * registers each enabled saved account. SendDBEvent writes the chosen SharedSettings collection to
 * a file in the app's private files directory.
 */
package co.jalrizo.corelib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import standin.sipengine.SipEngine;

/**
 * The bound service behind every screen: the call list, account registration through the SIP
 * engine, and saving settings to the app's private files.
 */
public class BackgroundEngine extends Service {
    private static final String ENGINE_TAG = "BackgroundEngine";

    public class LocalBinder extends Binder {
        public BackgroundEngine getService() {
            return BackgroundEngine.this;
        }
    }

    /**
     * The calls that are up, keyed by call id.
     */
    public class CallLevelControl {
        private final HashMap<Integer, CallDisplayInfo> mCalls = new HashMap<Integer, CallDisplayInfo>();
        /**
         * -1 means there is no current call; CallScreen sets it back to -1 when the list becomes
         * empty.
         */
        private int mCurrentCallId = -1;

        /**
         * Returns the live map, not a copy, so CallScreen's removals change the call list itself.
         */
        public HashMap<Integer, CallDisplayInfo> CallDisplayList() {
            return mCalls;
        }

        public int GetCurrentCallId() {
            return mCurrentCallId;
        }

        public void SetCurrentCall(int callId) {
            mCurrentCallId = callId;
        }

        /**
         * put replaces any earlier call stored under the same id.
         */
        public void NewCallResource(int callId, CallDisplayInfo call) {
            mCalls.put(callId, call);
        }

        public BackgroundEngine Service() {
            return BackgroundEngine.this;
        }
    }

    /**
     * Registration requests, handed to the SIP engine.
     */
    public class RegistrationControl {
        public void EnableMainRegistration(int profileId) {
            Register(profileId);
        }

        public void EnableTunnelRegistration(int profileId) {
            // Takes the same Register path as main registration, using the profile's Aor.
            Register(profileId);
        }

        public void DisableRegistration(int profileId) {
            Unregister(profileId);
        }

        public void SetStandardPushMode(int profileId) {
            // "Standard" and "Continuous" are the same strings that Profile.PushRegistrationMode
            // uses, with "Standard" as its default.
            mEngine.setPushMode(profileId, "Standard");
        }

        public void SetContinuousPushMode(int profileId) {
            mEngine.setPushMode(profileId, "Continuous");
        }

        public void DeletePushProfile(int profileId) {
            mEngine.deletePushProfile(profileId);
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final CallLevelControl mCallLevelControl = new CallLevelControl();
    private final RegistrationControl mControl = new RegistrationControl();
    private final SipEngine mEngine = new SipEngine();

    /**
     * Registers the saved accounts that are enabled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Instance() reads the saved profiles on first use, so accounts saved in an earlier run
        // are registered here.
        for (Profile profile : SharedSettings.Instance().SipAccounts()) {
            if (profile.AccountEnabled) {
                Register(profile.ProfileId);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public CallLevelControl callLevelControl() {
        return mCallLevelControl;
    }

    public RegistrationControl Control() {
        return mControl;
    }

    /**
     * RegInitEvent registers the profile, BackgroundUnregisterEvent unregisters it.
     */
    public void SendRegistrationEvent(Events.ProfileEvent event) {
        // ProfileEvent kinds not tested here are ignored.
        if (event instanceof Events.RegInitEvent) {
            Register(event.profileId);
        } else if (event instanceof Events.BackgroundUnregisterEvent) {
            Unregister(event.profileId);
        }
    }

    /**
     * StartTunnelRegEvent registers the profile through its tunnel, TunnelRegReset unregisters it.
     */
    public void SendTunnelEvent(Events.ProfileEvent event) {
        if (event instanceof Events.StartTunnelRegEvent) {
            // Goes through mControl, which ends in Register.
            mControl.EnableTunnelRegistration(event.profileId);
        } else if (event instanceof Events.TunnelRegReset) {
            Unregister(event.profileId);
        }
    }

    public void NewAccountAdded(int profileId) {
        // A new account follows the same path as a changed one: enabled means register, otherwise
        // unregister.
        ProfileChanged(profileId);
    }

    /**
     * Registers the account when it is enabled and unregisters it when it is not.
     */
    public void ProfileChanged(int profileId) {
        Profile profile = FindProfile(profileId);
        // An unknown id (null profile) also unregisters, so the engine still hears about a profile
        // that has been removed from the list.
        if (profile != null && profile.AccountEnabled) {
            Register(profileId);
        } else {
            Unregister(profileId);
        }
    }

    public void SendDBEvent(DBEvent event) {
        SharedSettings settings = SharedSettings.Instance();
        // There is no default case, so any other operation saves nothing.
        switch (event.operation) {
            case SAVE_PROFILES:
                Save(SharedSettings.PROFILES_FILE, settings.SipAccounts());
                break;
            case SAVE_FAVORITES:
                Save(SharedSettings.FAVORITES_FILE, settings.FavoritesList());
                break;
        }
    }

    public void SwitchAudioRoute(AppRTCAudioManager.AudioDevice device) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The communication mode is set before choosing the speaker, so the choice applies to call
        // audio.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(device != AppRTCAudioManager.AudioDevice.EARPIECE);
    }

    private Profile FindProfile(int profileId) {
        // A linear search; if two profiles share an id, the first in the list wins.
        for (Profile profile : SharedSettings.Instance().SipAccounts()) {
            if (profile.ProfileId == profileId) {
                return profile;
            }
        }
        return null;
    }

    private void Register(int profileId) {
        Profile profile = FindProfile(profileId);
        if (profile != null) {
            // The Aor is rebuilt from the current Username, Domain and Subdomain, so edits made
            // since the last registration take effect.
            profile.completeAor();
            SetState(profileId, mEngine.register(profileId, profile.Aor));
        }
    }

    private void Unregister(int profileId) {
        // Needs no profile lookup, so it also works for ids that are no longer in the list.
        SetState(profileId, mEngine.unregister(profileId));
    }

    private void SetState(int profileId, SipEngine.State state) {
        // valueOf needs each SipEngine.State name to match a RegistrationDisplayState constant,
        // otherwise it throws IllegalArgumentException; a newer state replaces any earlier entry
        // for the profile.
        SharedSettings.Instance().DisplayState().put(profileId,
                new AccountInfo(RegistrationDisplayState.valueOf(state.name())));
    }

    private void Save(String fileName, Serializable object) {
        try {
            // FileOutputStream without append replaces the whole file on each save.
            ObjectOutputStream out = new ObjectOutputStream(
                    new FileOutputStream(new File(getFilesDir(), fileName)));
            out.writeObject(object);
            out.close();
        } catch (Exception e) {
            // A failed save is only logged, and the caller is not told.
            Log.e(ENGINE_TAG, "saving " + fileName + " failed: " + e);
        }
    }
}
