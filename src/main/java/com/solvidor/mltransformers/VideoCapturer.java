/*
 * Base for camera sources: subclasses start and stop a camera and report starts, stops and each
 * captured frame to the listener set here.
 */
package com.solvidor.mltransformers;

import android.app.Activity;

import com.solvidor.webrtc.VideoFrame;

abstract public class VideoCapturer {
  public interface VideoCapturerListener {
    void onCameraStarted();
    void onCameraStopped();
    void onFrameCaptured(VideoFrame videoFrame);
  }

  public void setVideoCapturerListener(VideoCapturerListener videoCapturerListener) {
    this.videoCapturerListener = videoCapturerListener;
  }

  public enum CameraFacing {
    FRONT,
    BACK
  }

  /**
   * Null until setVideoCapturerListener is called, so subclasses check it before each use.
   */
  protected VideoCapturerListener videoCapturerListener;
  protected VideoCapturer.CameraFacing cameraFacing;

  abstract public void startCamera(Activity activity, VideoCapturer.CameraFacing cameraFacing, int width, int height, int rotation);
  abstract public void stopCamera();
}
