/*
 * STAND-IN for the Mono for Android runtime's mono.android.TypeManager. Plain: activating the
 * managed peer is the Mono runtime's work, which is not here, so Activate does nothing.
 */
package mono.android;

public class TypeManager {
    public static void Activate(String typeName, String signature, Object instance, Object[] parameterList) {
    }
}
