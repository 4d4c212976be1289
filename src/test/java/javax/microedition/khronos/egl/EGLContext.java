package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for android-all's EGLContext on the test classpath. Robolectric leaves javax.* to the plain class
 * loader, so the real one's EGLImpl (native, never instrumented) can't be shadowed and fails to load.
 * MainActivity.hasGlesSupport asks EGL for a config when its menu is prepared: this EGL answers as a phone
 * with OpenGL ES does, with one matching config.
 */
public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[]{EGL10.class}, (proxy, method, args) -> {
                if (method.getName().equals("eglChooseConfig")) {
                    ((int[]) args[4])[0] = 1;
                }
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
