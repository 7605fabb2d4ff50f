/*
 * Registration states; BackgroundEngine maps SipEngine states onto these by name.
 */
package co.jalrizo.corelib;

public enum RegistrationDisplayState {
    REGISTERED,
    UNREGISTERED
}
