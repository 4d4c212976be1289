/*
 * Supplies through getEGL one shared EGL10 proxy, made once when the class loads.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Test stand-in for android-all's EGLContext. Robolectric loads javax.* from the plain class path (uninstrumented),
 * so the real class would reach EGLImpl's native methods, which the JVM lacks (MainActivity.hasGlesSupport runs
 * when the options menu is prepared). This one answers as a phone with OpenGL ES does: eglChooseConfig finds one
 * config; every other EGL call answers false / null / 0.
 */
public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] { EGL10.class }, (proxy, method, args) -> {
                if (method.getName().equals("eglChooseConfig")) {
                    ((int[]) args[4])[0] = 1;
                    return true;
                }
                // Every other EGL10 call is answered by return type: false for boolean, 0 for int,
                // and null for objects such as displays, surfaces and contexts.
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                return null;
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
