// Stand-in for MediaPipe's CameraX helper (not served): the camera is a device that is not here, so once
// started it posts an empty frame on the given SurfaceTexture, through a Surface on it, on the main
// looper at a steady rate until stopped.
package com.google.mediapipe.components;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

public class CameraXPreviewHelper extends CameraHelper {
  private static final long FRAME_INTERVAL_MS = 33;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private Surface surface;

  private final Runnable postFrame = new Runnable() {
    @Override
    public void run() {
      Canvas canvas = surface.lockCanvas(null);
      surface.unlockCanvasAndPost(canvas);
      handler.postDelayed(this, FRAME_INTERVAL_MS);
    }
  };

  public void startCamera(Activity activity, CameraFacing cameraFacing, SurfaceTexture surfaceTexture, Size targetSize, int rotation) {
    surface = new Surface(surfaceTexture);
    if (onCameraStartedListener != null) {
      onCameraStartedListener.onCameraStarted(surfaceTexture);
    }
    handler.postDelayed(postFrame, FRAME_INTERVAL_MS);
  }

  public void stopCamera() {
    handler.removeCallbacks(postFrame);
    if (surface != null) {
      surface.release();
      surface = null;
    }
  }
}
