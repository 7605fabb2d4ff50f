/*
 * STAND-IN for the Mono for Android runtime's mono.android.IGCUserPeer, which the Mono runtime
 * provides to the peers it loads. Plain: only what CallConnectionService implements.
 */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
