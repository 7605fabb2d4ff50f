/*
 * Call states, held in CallDisplayInfo.state for the call screen.
 */
package co.jalrizo.corelib;

public enum CallDisplayState {
    CALLING,
    REFERRING
}
