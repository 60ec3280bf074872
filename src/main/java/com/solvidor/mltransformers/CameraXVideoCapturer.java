/*
 * Streams the camera preview into WebRTC video frames. A CameraXPreviewHelper renders the camera
 * into the SurfaceTexture owned by a SurfaceTextureHelper, which hands each frame to onFrame, and
 * onFrame passes it on to the listener. A State value gates the calls: startCamera works from
 * CREATED or STOPPED, stopCamera only from STARTED, and dispose stops a started camera before
 * releasing the texture and helper. After dispose, startCamera, stopCamera and a second dispose
 * all return early.
 */
package com.solvidor.mltransformers;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.util.Size;

import com.google.mediapipe.components.CameraHelper;
import com.google.mediapipe.components.CameraXPreviewHelper;
import com.solvidor.webrtc.EglBase;
import com.solvidor.webrtc.SurfaceTextureHelper;
import com.solvidor.webrtc.VideoFrame;
import com.solvidor.webrtc.VideoSink;

public class CameraXVideoCapturer extends VideoCapturer implements CameraHelper.OnCameraStartedListener, VideoSink {
  private static final String LOGTAG = CameraXVideoCapturer.class.getCanonicalName();
  private SurfaceTextureHelper surfaceTextureHelper;
  private SurfaceTexture surfaceTexture;
  private CameraXPreviewHelper cameraXPreviewHelper;
  private EglBase.Context sharedContext;

  private enum State {
    CREATED,
    STARTED,
    STOPPED,
    DISPOSED
  }

  private State state;

  public CameraXVideoCapturer(EglBase.Context sharedContext) {
    Log.d(LOGTAG, "Ctor");
    this.sharedContext = sharedContext;
    cameraXPreviewHelper = new CameraXPreviewHelper();
    // The helper's texture is made on the shared EGL context, so the frames it emits can be used
    // by code holding that same context.
    surfaceTextureHelper = SurfaceTextureHelper.create(LOGTAG, this.sharedContext);
    surfaceTexture = surfaceTextureHelper.getSurfaceTexture();
    state = State.CREATED;
  }

  @Override
  public void startCamera(Activity activity, VideoCapturer.CameraFacing cameraFacing, int width, int height, int rotation) {
    Log.d(LOGTAG, "startCamera");
    if (state == State.STARTED || state == State.DISPOSED) {
      Log.e(LOGTAG, "Wrong current state (either started or disposed");
      return;
    }
    // Sizing the texture and subscribing to it happen before the camera starts, so the first
    // camera frames already reach onFrame at the requested size.
    surfaceTextureHelper.setTextureSize(width, height);
    surfaceTextureHelper.startListening(this);
    CameraHelper.CameraFacing mediapipeCameraFacing = cameraFacing == CameraFacing.FRONT
        ? CameraHelper.CameraFacing.FRONT : CameraHelper.CameraFacing.BACK;
    cameraXPreviewHelper.setOnCameraStartedListener(this);
    cameraXPreviewHelper.startCamera(activity, mediapipeCameraFacing, surfaceTexture, new Size(width, height), rotation);
    state = State.STARTED;
  }

  @Override
  public void stopCamera() {
    Log.d(LOGTAG, "stopCamera");
    if (state == State.CREATED || state == State.STOPPED || state == State.DISPOSED) {
      Log.e(LOGTAG, "Wrong current state (either created or stopped or disposed");
      return;
    }
    // Frame delivery stops first, then the listener hears of the stop, and only then is the camera
    // itself stopped.
    surfaceTextureHelper.stopListening();
    if (videoCapturerListener != null) {
      videoCapturerListener.onCameraStopped();
    }
    cameraXPreviewHelper.stopCamera();
    state = State.STOPPED;
  }

  @Override
  public void onCameraStarted(SurfaceTexture surfaceTexture) {
    Log.d(LOGTAG, "onCameraStarted");
    // The helper reports the texture it actually renders into; keeping it here means dispose
    // releases that one.
    this.surfaceTexture = surfaceTexture;
    if (videoCapturerListener == null) {
      return;
    }
    videoCapturerListener.onCameraStarted();
  }

  @Override
  public void onFrame(VideoFrame videoFrame) {
    if (videoCapturerListener == null) {
      return;
    }
    videoCapturerListener.onFrameCaptured(videoFrame);
  }

  public void dispose() {
    Log.d(LOGTAG, "dispose");
    // stopCamera sets the state to STOPPED, so the disposed check below still lets a started
    // capturer be released.
    if (state == State.STARTED) {
      stopCamera();
    }
    if (state == State.DISPOSED) {
      Log.e(LOGTAG, "Wrong current state (disposed");
      return;
    }
    surfaceTexture.release();
    surfaceTextureHelper.dispose();
    surfaceTexture = null;
    surfaceTextureHelper = null;
    cameraXPreviewHelper = null;
    state = State.DISPOSED;
  }
}
