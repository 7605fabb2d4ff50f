/*
 * STAND-IN for the native SIP engine, which is not part of this project. It keeps a registration
 * per profile: registering binds the profile's address of record and answers REGISTERED,
 * unregistering drops the binding and answers UNREGISTERED. Push-mode requests are kept per
 * profile. No network traffic is made.
 */
package standin.sipengine;

import java.util.HashMap;

public class SipEngine {
    public enum State {
        REGISTERED,
        UNREGISTERED
    }

    private final HashMap<Integer, String> mBindings = new HashMap<Integer, String>();
    private final HashMap<Integer, String> mPushModes = new HashMap<Integer, String>();

    public synchronized State register(int profileId, String aor) {
        mBindings.put(profileId, aor);
        return state(profileId);
    }

    public synchronized State unregister(int profileId) {
        mBindings.remove(profileId);
        return state(profileId);
    }

    public synchronized State state(int profileId) {
        return mBindings.containsKey(profileId) ? State.REGISTERED : State.UNREGISTERED;
    }

    public synchronized void setPushMode(int profileId, String mode) {
        mPushModes.put(profileId, mode);
    }

    public synchronized void deletePushProfile(int profileId) {
        mPushModes.remove(profileId);
    }
}
