package co.jalrizo.corelib;

/**
 * Registration state of one account, as shown to the user.
 */
public class AccountInfo {
    public RegistrationDisplayState state;

    public AccountInfo(RegistrationDisplayState state) {
        this.state = state;
    }
}
