/*
 * Request types for one profile. Each carries only a profileId, and BackgroundEngine picks the
 * action with instanceof, so the subclass itself is the request.
 */
package co.jalrizo.corelib;

/**
 * Registration and tunnel requests for one profile, sent to BackgroundEngine.
 */
public class Events {
    public static class ProfileEvent {
        public final int profileId;

        /**
         * Package-private, so new event kinds can only be declared within this package.
         */
        ProfileEvent(int profileId) {
            this.profileId = profileId;
        }
    }

    public static class StartTunnelRegEvent extends ProfileEvent {
        public StartTunnelRegEvent(int profileId) {
            super(profileId);
        }
    }

    public static class RegInitEvent extends ProfileEvent {
        public RegInitEvent(int profileId) {
            super(profileId);
        }
    }

    public static class TunnelRegReset extends ProfileEvent {
        public TunnelRegReset(int profileId) {
            super(profileId);
        }
    }

    public static class BackgroundUnregisterEvent extends ProfileEvent {
        public BackgroundUnregisterEvent(int profileId) {
            super(profileId);
        }
    }
}
