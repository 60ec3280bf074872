// Stand-in for the maker's WebRTC build (not served): owns a real SurfaceTexture and, while listening,
// hands each frame posted on it to the sink as a texture frame of the set size and rotation. GL is a
// renderer that is not here, so the texture holds no pixels.
package com.solvidor.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;

/**
 * Frames posted to the SurfaceTexture reach the listener on the main looper, not on a helper
 * thread with its own EGL context as in WebRTC.
 */
public class SurfaceTextureHelper {
  public interface FrameRefMonitor {
    void onNewBuffer(VideoFrame.TextureBuffer textureBuffer);
    void onRetainBuffer(VideoFrame.TextureBuffer textureBuffer);
    void onReleaseBuffer(VideoFrame.TextureBuffer textureBuffer);
    void onDestroyBuffer(VideoFrame.TextureBuffer textureBuffer);
  }

  private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
  private final YuvConverter yuvConverter;
  private final FrameRefMonitor frameRefMonitor;
  private VideoSink listener;
  private int textureWidth;
  private int textureHeight;
  private int frameRotation;

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return create(threadName, sharedContext, false, new YuvConverter(), null);
  }

  /**
   * Thread name, shared context and timestamp alignment are ignored here.
   */
  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext,
      boolean alignTimestamps, YuvConverter yuvConverter, FrameRefMonitor frameRefMonitor) {
    return new SurfaceTextureHelper(yuvConverter, frameRefMonitor);
  }

  private SurfaceTextureHelper(YuvConverter yuvConverter, FrameRefMonitor frameRefMonitor) {
    this.yuvConverter = yuvConverter;
    this.frameRefMonitor = frameRefMonitor;
    surfaceTexture.setOnFrameAvailableListener(st -> deliverTextureFrame(), new Handler(Looper.getMainLooper()));
  }

  public SurfaceTexture getSurfaceTexture() {
    return surfaceTexture;
  }

  public void setTextureSize(int textureWidth, int textureHeight) {
    this.textureWidth = textureWidth;
    this.textureHeight = textureHeight;
    surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight);
  }

  public void setFrameRotation(int rotation) {
    this.frameRotation = rotation;
  }

  public void startListening(VideoSink listener) {
    this.listener = listener;
  }

  public void stopListening() {
    listener = null;
  }

  public void dispose() {
    stopListening();
    surfaceTexture.release();
  }

  private void deliverTextureFrame() {
    if (listener == null) {
      return;
    }
    // Unlike WebRTC, updateTexImage is never called, and the timestamp is System.nanoTime rather
    // than the SurfaceTexture's.
    VideoFrame frame = new VideoFrame(new TextureBufferImpl(textureWidth, textureHeight), frameRotation, System.nanoTime());
    listener.onFrame(frame);
    frame.release();
  }

  private class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private int refCount = 1;

    TextureBufferImpl(int width, int height) {
      this.width = width;
      this.height = height;
      if (frameRefMonitor != null) {
        frameRefMonitor.onNewBuffer(this);
      }
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }

    @Override
    public VideoFrame.I420Buffer toI420() {
      return yuvConverter.convert(this);
    }

    @Override
    public void retain() {
      refCount++;
      if (frameRefMonitor != null) {
        frameRefMonitor.onRetainBuffer(this);
      }
    }

    @Override
    public void release() {
      if (frameRefMonitor != null) {
        frameRefMonitor.onReleaseBuffer(this);
      }
      if (--refCount == 0 && frameRefMonitor != null) {
        frameRefMonitor.onDestroyBuffer(this);
      }
    }
  }
}
