/*
 * Runs the capture path and then the processing path once under Robolectric, printing what arrives
 * at each listener. A CameraXVideoCapturer runs with the front camera at 640x480 and rotation 90
 * for 120 ms of main-looper time, and is then stopped and disposed. After that, a
 * MediapipeVideoFrameProcessor gets three ARGB buffers, and its callback prints each transformed
 * frame.
 */
package com.solvidor.mltransformers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.solvidor.webrtc.ContextUtils;
import com.solvidor.webrtc.EglBase;
import com.solvidor.webrtc.VideoFrame;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The transformers as a WebRTC video app uses them, under Robolectric:
 * `mvn -q test -Dtest=MlTransformersExample`. Camera, GL and the MediaPipe graph are the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class MlTransformersExample {
  private static void print(String what, VideoFrame frame) {
    System.out.println(what + " " + frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight()
        + " rotation " + frame.getRotation() + " at " + frame.getTimestampNs() + " ns");
  }

  @Test
  public void run() {
    ContextUtils.initialize(RuntimeEnvironment.getApplication());
    EglBase eglBase = EglBase.createEgl14(EglBase.CONFIG_PLAIN);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    CameraXVideoCapturer capturer = new CameraXVideoCapturer(eglBase.getEglBaseContext());
    capturer.setVideoCapturerListener(new VideoCapturer.VideoCapturerListener() {
      @Override public void onCameraStarted() { System.out.println("camera started"); }
      @Override public void onCameraStopped() { System.out.println("camera stopped"); }
      @Override public void onFrameCaptured(VideoFrame frame) { print("captured", frame); }
    });
    capturer.startCamera(activity, VideoCapturer.CameraFacing.FRONT, 640, 480, 90);
    // idleFor moves the looper clock forward, so delayed frame posts due within 120 ms run; idle()
    // would run only tasks already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
    capturer.stopCamera();
    capturer.dispose();

    MediapipeVideoFrameProcessor processor = new MediapipeVideoFrameProcessor();
    System.out.println("initialized: " + processor.init(frame -> print("transformed", frame), "face_effect_gpu.binarypb"));
    int[][] inputs = {{640, 480, 90}, {640, 480, 90}, {320, 240, 270}};
    for (int[] input : inputs) {
      // Four bytes per pixel: 640x480 gives 1,228,800 bytes. The bytes stay zero because only
      // size, rotation and timestamp are printed.
      byte[] argb = new byte[input[0] * input[1] * 4];
      processor.processFrameBuffer(argb, argb.length, input[0], input[1], input[2]);
      // Draining the looper after each buffer lets its transformed frame print before the next one
      // goes in.
      shadowOf(Looper.getMainLooper()).idle();
    }
    processor.close();
    eglBase.release();
  }
}
