// Stand-in for the maker's WebRTC build (not served): a buffer with its rotation and timestamp.
package com.solvidor.webrtc;

/**
 * Pairs a buffer, rotation and timestamp; unlike WebRTC, a null buffer or a rotation not a
 * multiple of 90 passes unchecked.
 */
public class VideoFrame {
  public interface Buffer {
    int getWidth();
    int getHeight();
    I420Buffer toI420();
    void retain();
    void release();
  }

  public interface I420Buffer extends Buffer {}

  public interface TextureBuffer extends Buffer {}

  private final Buffer buffer;
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() {
    return buffer;
  }

  public int getRotation() {
    return rotation;
  }

  public long getTimestampNs() {
    return timestampNs;
  }

  public void release() {
    buffer.release();
  }
}
