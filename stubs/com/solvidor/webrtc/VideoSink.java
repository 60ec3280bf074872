// Stand-in for the maker's WebRTC build (not served): what takes each VideoFrame.
package com.solvidor.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
