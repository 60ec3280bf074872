// Stand-in for MediaPipe (not served): EGL is a renderer that is not here, so the manager's context is
// its parent's token and its native context that token's handle.
package com.google.mediapipe.glutil;

import android.opengl.EGLContext;

public class EglManager {
  private final EGLContext context;

  public EglManager(Object parentContext) {
    this.context = (EGLContext) parentContext;
  }

  public EGLContext getContext() {
    return context;
  }

  public long getNativeContext() {
    return context.getNativeHandle();
  }
}
