/*
 * Drives CameraXVideoCapturer and MediapipeVideoFrameProcessor under Robolectric, with the main
 * looper as the clock: callbacks and frames appear only when a test idles it. setUp registers the
 * application with ContextUtils, builds an activity and wires the capturer listener to record
 * start, stop and each frame's size. JUnit makes a new instance for each test, so the processor
 * field is fresh every time, and tearDown closes it.
 */
package com.solvidor.mltransformers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.solvidor.webrtc.ContextUtils;
import com.solvidor.webrtc.EglBase;
import com.solvidor.webrtc.VideoFrame;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The caller's part is played here: a WebRTC video app hands in the EGL context and the application context. */
@RunWith(RobolectricTestRunner.class)
public class MlTransformersTest {
  /**
   * An ordered log of capturer callbacks, expected as started, then frames, then stopped.
   */
  private final List<String> events = new ArrayList<>();
  private final List<VideoFrame> transformed = new ArrayList<>();
  private final MediapipeVideoFrameProcessor processor = new MediapipeVideoFrameProcessor();
  private CameraXVideoCapturer capturer;
  private Activity activity;

  @Before
  public void setUp() {
    ContextUtils.initialize(RuntimeEnvironment.getApplication());
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    capturer = new CameraXVideoCapturer(EglBase.createEgl14(EglBase.CONFIG_PLAIN).getEglBaseContext());
    capturer.setVideoCapturerListener(new VideoCapturer.VideoCapturerListener() {
      @Override public void onCameraStarted() { events.add("started"); }
      @Override public void onCameraStopped() { events.add("stopped"); }
      @Override public void onFrameCaptured(VideoFrame frame) {
        events.add("frame " + frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight());
      }
    });
  }

  @After
  public void tearDown() {
    processor.close();
  }

  /**
   * idleFor moves the looper clock forward, so frame posts delayed by up to millis run.
   */
  private static void runFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * Four bytes per pixel, so 4x2 is 32 bytes. Idling afterwards lets the transformed frame reach
   * the callback before the test checks.
   */
  private void process(int width, int height, int rotation) {
    processor.processFrameBuffer(new byte[width * height * 4], width * height * 4, width, height, rotation);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void cameraFramesFlowBetweenStartAndStop() {
    capturer.startCamera(activity, VideoCapturer.CameraFacing.FRONT, 640, 480, 90);
    runFor(100);
    capturer.stopCamera();
    runFor(100);
    capturer.dispose();
    assertEquals("started", events.get(0));
    // At least four events means started, two or more frames, then stopped. CameraXPreviewHelper
    // posts 33 ms apart, so 100 ms holds posts at 33, 66 and 99 ms.
    assertTrue(events.size() >= 4);
    for (String frame : events.subList(1, events.size() - 1)) {
      assertEquals("frame 640x480", frame);
    }
    assertEquals("stopped", events.get(events.size() - 1));
  }

  @Test
  public void wrongStateCallsAreIgnoredAndDisposeStopsAStartedCapturer() {
    // Out-of-order calls are dropped: the stop before any start, the second start, the second
    // dispose and the start after dispose. Dispose stops the started capturer before the looper
    // runs, so no frame is captured.
    capturer.stopCamera();
    capturer.startCamera(activity, VideoCapturer.CameraFacing.BACK, 320, 240, 0);
    capturer.startCamera(activity, VideoCapturer.CameraFacing.BACK, 320, 240, 0);
    capturer.dispose();
    capturer.dispose();
    capturer.startCamera(activity, VideoCapturer.CameraFacing.BACK, 320, 240, 0);
    runFor(100);
    assertEquals(List.of("started", "stopped"), events);
  }

  @Test
  public void processedFramesComeBackAsI420OfTheGivenSizeAndRotation() {
    // Each frame comes back as an I420 buffer with its input width, height and rotation, and a
    // later frame has a later timestamp.
    assertTrue(processor.init(transformed::add, "identity_graph.binarypb"));
    process(4, 2, 90);
    process(8, 6, 180);
    assertEquals(2, transformed.size());
    VideoFrame first = transformed.get(0);
    assertTrue(first.getBuffer() instanceof VideoFrame.I420Buffer);
    assertEquals(List.of(4, 2, 90), List.of(first.getBuffer().getWidth(), first.getBuffer().getHeight(), first.getRotation()));
    VideoFrame second = transformed.get(1);
    assertEquals(List.of(8, 6, 180), List.of(second.getBuffer().getWidth(), second.getBuffer().getHeight(), second.getRotation()));
    assertTrue(second.getTimestampNs() > first.getTimestampNs());
  }

  @Test
  public void initOnAnEmulatorReturnsFalseAndBuildsNothing() {
    // With this hardware name, init returns false and later frames produce nothing.
    ShadowBuild.setHardware("ranchu");
    assertFalse(processor.init(transformed::add, "identity_graph.binarypb"));
    process(4, 2, 0);
    assertTrue(transformed.isEmpty());
  }

  @Test
  public void secondInitKeepsTheFirstCallback() {
    List<VideoFrame> second = new ArrayList<>();
    assertTrue(processor.init(transformed::add, "first.binarypb"));
    // A second init still reports true, but frames keep going to the first callback.
    assertTrue(processor.init(second::add, "second.binarypb"));
    process(4, 2, 0);
    assertEquals(1, transformed.size());
    assertTrue(second.isEmpty());
  }

  @Test
  public void framesBeforeInitOrNullAreDroppedAndCloseReleases() {
    // Of the four inputs, only the one between init and close comes back; those before init, the
    // null buffer and those after close are dropped.
    process(4, 2, 0);
    processor.init(transformed::add, "identity_graph.binarypb");
    processor.processFrameBuffer(null, 0, 4, 2, 0);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(transformed.isEmpty());
    process(4, 2, 0);
    processor.close();
    process(4, 2, 0);
    assertEquals(1, transformed.size());
  }

  @Test
  public void unmappedRotationLeavesTheConverterRotationWhileFramesCarryIt() throws Exception {
    processor.init(transformed::add, "identity_graph.binarypb");
    // 270 reaches the converter as 3. 45 has no such value, so the converter keeps 3 while the
    // frame still reports 45.
    process(4, 2, 270);
    process(4, 2, 45);
    assertEquals(List.of(270, 45), List.of(transformed.get(0).getRotation(), transformed.get(1).getRotation()));
    java.lang.reflect.Field converter = MediapipeVideoFrameProcessor.class.getDeclaredField("converter");
    converter.setAccessible(true);
    java.lang.reflect.Field rotation = converter.getType().getDeclaredField("rotation");
    rotation.setAccessible(true);
    assertEquals(3, rotation.get(converter.get(processor)));
  }

  @Test
  public void nativeLibraryAnswersAString() {
    assertFalse(new NativeLib().stringFromJNI().isEmpty());
  }

  @Test
  public void aZeroPointerCallbackTakesAFrameInNativeCode() {
    // A callback made for native pointer 0 takes a frame without throwing, and the frame still
    // reaches the list.
    MediapipeVideoFrameProcessor.Callback toNative = MediapipeVideoFrameProcessor.createMediapipeVideoFrameProcessorCallback(0);
    processor.init(frame -> {
      toNative.onVideoFrameTransformed(frame);
      transformed.add(frame);
    }, "identity_graph.binarypb");
    process(4, 2, 0);
    assertEquals(1, transformed.size());
  }
}
