/*
 * Bridges Android's telecom ConnectionService to a managed type run by the Mono runtime. A static
 * block registers the class and its native method table, and the constructor activates the managed
 * peer. Each overridden telecom callback passes its arguments straight to a private native method,
 * and any result goes back to the system unchanged. The class also keeps a list of Java objects
 * for the runtime, filled and emptied through the two monodroid reference callbacks.
 */
package co.jalrizo.norvelix;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

/**
 * Java peer of the managed CallConnectionService; every callback is forwarded to the Mono runtime.
 */
public class CallConnectionService extends ConnectionService implements IGCUserPeer {
    /**
     * Newline-separated entries, each giving a native method name, its JNI signature and the
     * managed handler that implements it. The string is passed to the registration below, so it
     * must stay in step with the native declarations at the end of the class.
     */
    public static final String __md_methods = "n_onCreateOutgoingConnection:(Landroid/telecom/PhoneAccountHandle;Landroid/telecom/ConnectionRequest;)Landroid/telecom/Connection;:GetOnCreateOutgoingConnection_Landroid_telecom_PhoneAccountHandle_Landroid_telecom_ConnectionRequest_Handler\nn_onCreateOutgoingConnectionFailed:(Landroid/telecom/PhoneAccountHandle;Landroid/telecom/ConnectionRequest;)V:GetOnCreateOutgoingConnectionFailed_Landroid_telecom_PhoneAccountHandle_Landroid_telecom_ConnectionRequest_Handler\nn_onCreateIncomingConnection:(Landroid/telecom/PhoneAccountHandle;Landroid/telecom/ConnectionRequest;)Landroid/telecom/Connection;:GetOnCreateIncomingConnection_Landroid_telecom_PhoneAccountHandle_Landroid_telecom_ConnectionRequest_Handler\nn_onConnectionServiceFocusLost:()V:GetOnConnectionServiceFocusLostHandler\nn_onCreateIncomingConnectionFailed:(Landroid/telecom/PhoneAccountHandle;Landroid/telecom/ConnectionRequest;)V:GetOnCreateIncomingConnectionFailed_Landroid_telecom_PhoneAccountHandle_Landroid_telecom_ConnectionRequest_Handler\n";
    /**
     * Created lazily on the first added reference; it holds objects so they stay reachable from
     * Java while this peer is alive.
     */
    private ArrayList refList;

    static {
        // Runs once at class load, before any instance exists, so the native calls below can be
        // resolved.
        mono.android.Runtime.register("norvelix.services.android.CallConnectionService, norvelix.services.android",
                CallConnectionService.class,
                __md_methods);
    }

    public CallConnectionService() {
        // The exact class check skips activation for subclasses.
        if (getClass() == CallConnectionService.class) {
            TypeManager.Activate("norvelix.services.android.CallConnectionService, norvelix.services.android", "",
                    this, new Object[0]);
        }
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        return n_onCreateOutgoingConnection(connectionManagerPhoneAccount, request);
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        n_onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request);
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        return n_onCreateIncomingConnection(connectionManagerPhoneAccount, request);
    }

    @Override
    public void onConnectionServiceFocusLost() {
        n_onConnectionServiceFocusLost();
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        n_onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
    }

    @Override
    public void monodroidAddReference(Object o) {
        if (refList == null) {
            refList = new ArrayList<>();
        }
        refList.add(o);
    }

    @Override
    public void monodroidClearReferences() {
        // Copies the field into a local before testing it; the list is emptied but kept, so later
        // additions reuse it.
        ArrayList refList = this.refList;
        if (refList != null) {
            refList.clear();
        }
    }

    private native void n_onConnectionServiceFocusLost();

    private native Connection n_onCreateIncomingConnection(PhoneAccountHandle p0, ConnectionRequest p1);

    private native void n_onCreateIncomingConnectionFailed(PhoneAccountHandle p0, ConnectionRequest p1);

    private native Connection n_onCreateOutgoingConnection(PhoneAccountHandle p0, ConnectionRequest p1);

    private native void n_onCreateOutgoingConnectionFailed(PhoneAccountHandle p0, ConnectionRequest p1);
}
