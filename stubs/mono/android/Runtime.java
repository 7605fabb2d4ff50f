/*
 * STAND-IN for the Mono for Android runtime's mono.android.Runtime. Plain: binding a Java peer's
 * natives to managed code is the Mono runtime's work, which is not here, so register does nothing.
 */
package mono.android;

public class Runtime {
    public static void register(String managedType, Class<?> nativeClass, String methods) {
    }
}
