// Stand-in for the maker's WebRTC build (not served): EGL is a renderer that is not here, so a context
// is a plain token.
package com.solvidor.webrtc;

import android.opengl.EGL14;
import android.opengl.EGLContext;

public interface EglBase {
  int[] CONFIG_PLAIN = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_NONE};

  interface Context {}

  Context getEglBaseContext();

  void release();

  static EglBase14 createEgl14(int[] configAttributes) {
    final EGLContext rawContext;
    try {
      java.lang.reflect.Constructor<EGLContext> token = EGLContext.class.getDeclaredConstructor(long.class);
      token.setAccessible(true);
      rawContext = token.newInstance(System.nanoTime());
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
    final EglBase14.Context context = () -> rawContext;
    return new EglBase14() {
      @Override public EglBase14.Context getEglBaseContext() { return context; }
      @Override public void release() {}
    };
  }
}
