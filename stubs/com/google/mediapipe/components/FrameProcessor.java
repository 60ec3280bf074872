// Stand-in for MediaPipe's FrameProcessor (not served): the graph is named, not loaded, and runs as
// identity: each frame from the converter is posted on the Surface given to the video output.
package com.google.mediapipe.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Surface;

public class FrameProcessor {
  public interface ErrorListener {
    void onError(RuntimeException error);
  }

  public static class SurfaceOutput {
    private Surface surface;

    // No pixels reach the output here, so there is nothing to flip.
    public void setFlipY(boolean flipY) {}

    public void setSurface(Object surface) {
      this.surface = (Surface) surface;
    }
  }

  private final SurfaceOutput videoSurfaceOutput = new SurfaceOutput();
  private ErrorListener asynchronousErrorListener;

  public FrameProcessor(String graphName, Context context, long parentNativeContext, String inputStream, String outputStream) {}

  public void setAsynchronousErrorListener(ErrorListener listener) {
    asynchronousErrorListener = listener;
  }

  public SurfaceOutput getVideoSurfaceOutput() {
    return videoSurfaceOutput;
  }

  // The identity graph's output is its input frame, of this size and rotation, unchanged.
  void onNewFrame(int width, int height, int rotation) {
    Surface surface = videoSurfaceOutput.surface;
    if (surface == null) {
      return;
    }
    try {
      Canvas canvas = surface.lockCanvas(null);
      surface.unlockCanvasAndPost(canvas);
    } catch (RuntimeException e) {
      if (asynchronousErrorListener != null) {
        asynchronousErrorListener.onError(e);
      }
    }
  }

  public void close() {
    videoSurfaceOutput.surface = null;
  }
}
