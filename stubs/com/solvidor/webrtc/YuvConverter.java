// Stand-in for the maker's WebRTC build (not served): GL is a renderer that is not here, so a texture
// converts to an I420 buffer of its size with no pixels read back.
package com.solvidor.webrtc;

public class YuvConverter {
  public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer textureBuffer) {
    final int width = textureBuffer.getWidth();
    final int height = textureBuffer.getHeight();
    // The buffer holds no pixels, so retain and release have nothing to keep or free.
    return new VideoFrame.I420Buffer() {
      @Override public int getWidth() { return width; }
      @Override public int getHeight() { return height; }
      @Override public VideoFrame.I420Buffer toI420() { return this; }
      @Override public void retain() {}
      @Override public void release() {}
    };
  }
}
