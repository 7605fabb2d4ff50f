/*
 * Audio output choices used when BackgroundEngine switches the audio route.
 */
package co.jalrizo.corelib;

public class AppRTCAudioManager {
    public enum AudioDevice {
        /**
         * SwitchAudioRoute turns the speakerphone off only for this device.
         */
        EARPIECE
    }
}
