/*
 * The direction of a call, held in CallDisplayInfo.callDirection.
 */
package co.jalrizo.corelib;

public enum CallType {
    OUTGOING
}
