package com.solvidor.mltransformers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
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

@RunWith(RobolectricTestRunner.class)
public class MlTransformersTest {
  @Test
  public void explore() {
    System.out.println("FP=" + Build.FINGERPRINT + " HW=" + Build.HARDWARE + " HOST=" + Build.HOST + " MODEL=" + Build.MODEL + " BRAND=" + Build.BRAND + " DEV=" + Build.DEVICE + " MAN=" + Build.MANUFACTURER + " PROD=" + Build.PRODUCT);
    ContextUtils.initialize(RuntimeEnvironment.getApplication());
    EglBase egl = EglBase.createEgl14(EglBase.CONFIG_PLAIN);
    CameraXVideoCapturer cap = new CameraXVideoCapturer(egl.getEglBaseContext());
    cap.setVideoCapturerListener(new VideoCapturer.VideoCapturerListener() {
      public void onCameraStarted() { System.out.println("started"); }
      public void onCameraStopped() { System.out.println("stopped"); }
      public void onFrameCaptured(VideoFrame f) { System.out.println("frame " + f.getBuffer().getWidth() + "x" + f.getBuffer().getHeight() + " r" + f.getRotation()); }
    });
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    cap.startCamera(a, VideoCapturer.CameraFacing.FRONT, 640, 480, 90);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    cap.stopCamera();
    cap.dispose();
    MediapipeVideoFrameProcessor p = new MediapipeVideoFrameProcessor();
    System.out.println("init=" + p.init(f -> System.out.println("out " + f.getBuffer().getWidth() + "x" + f.getBuffer().getHeight() + " r" + f.getRotation() + " t" + f.getTimestampNs() + " " + (f.getBuffer() instanceof VideoFrame.I420Buffer)), "identity.binarypb"));
    p.processFrameBuffer(new byte[4 * 4 * 2], 32, 4, 2, 90);
    shadowOf(Looper.getMainLooper()).idle();
    p.processFrameBuffer(new byte[8 * 6 * 4], 32, 8, 6, 0);
    shadowOf(Looper.getMainLooper()).idle();
    p.close();
    System.out.println(new NativeLib().stringFromJNI());
    MediapipeVideoFrameProcessor.createMediapipeVideoFrameProcessorCallback(0).onVideoFrameTransformed(null);
  }
}
