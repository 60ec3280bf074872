// Stand-in for MediaPipe (not served): the base of the camera helpers, with its facing and start listener.
package com.google.mediapipe.components;

import android.graphics.SurfaceTexture;

public abstract class CameraHelper {
  public interface OnCameraStartedListener {
    void onCameraStarted(SurfaceTexture surfaceTexture);
  }

  public enum CameraFacing {
    FRONT,
    BACK
  }

  protected OnCameraStartedListener onCameraStartedListener;

  public void setOnCameraStartedListener(OnCameraStartedListener listener) {
    onCameraStartedListener = listener;
  }
}
