// Stand-in for MediaPipe (not served): hands each frame posted on the given SurfaceTexture, with its size
// and rotation, to its consumer. GL is a renderer that is not here, so no pixels are copied.
package com.google.mediapipe.components;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;

public class ExternalTextureConverter {
  private FrameProcessor consumer;
  private SurfaceTexture surfaceTexture;
  private int width;
  private int height;
  private int rotation;

  public ExternalTextureConverter(EGLContext parentContext, int numBuffers) {}

  public void setConsumer(FrameProcessor consumer) {
    this.consumer = consumer;
  }

  public void setRotation(int rotation) {
    this.rotation = rotation;
  }

  public void setSurfaceTexture(SurfaceTexture texture, int width, int height) {
    this.width = width;
    this.height = height;
    surfaceTexture = texture;
    texture.setOnFrameAvailableListener(st -> {
      if (consumer != null) {
        consumer.onNewFrame(this.width, this.height, rotation);
      }
    }, new Handler(Looper.getMainLooper()));
  }

  public void close() {
    consumer = null;
    if (surfaceTexture != null) {
      surfaceTexture.setOnFrameAvailableListener(null);
    }
  }
}
