// Stand-in for the maker's WebRTC build (not served): an EGL 1.4 base whose context wraps an EGLContext.
package com.solvidor.webrtc;

import android.opengl.EGLContext;

public interface EglBase14 extends EglBase {
  interface Context extends EglBase.Context {
    EGLContext getRawContext();
  }
}
