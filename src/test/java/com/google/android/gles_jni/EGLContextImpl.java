package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for android-all's EGLContextImpl on the test classpath (see the EGLContext stand-in): EGL10's
 * EGL_NO_CONTEXT is one of these, and the real one builds a GLImpl, whose native set-up can't load here.
 */
public class EGLContextImpl extends EGLContext {

    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
