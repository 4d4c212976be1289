/*
 * Holds the native handle it was built with and returns no GL object, so constructing one reaches
 * no native code.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Test stand-in for android-all's EGLContextImpl (see the EGLContext stand-in): EGL10's constants build one, and
 * the real one starts GLImpl, whose native methods the JVM lacks. No GL behind it.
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
