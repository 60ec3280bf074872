/*
 * Pushes raw four-byte-per-pixel frames through a MediaPipe graph and returns the results as
 * WebRTC I420 frames. init builds a private EGL context, a FrameProcessor for the named graph, an
 * ExternalTextureConverter feeding it, and two SurfaceTextureHelpers. processFrameBuffer draws
 * each frame onto the input helper's surface, the converter reads that texture into the graph, the
 * graph renders into the output helper's surface, and the output helper's sink converts to I420
 * and hands the frame to the Callback. init must succeed before processFrameBuffer or close do
 * anything, and close tears the chain down with the EGL context last.
 */
package com.solvidor.mltransformers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.EGLContext;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.google.mediapipe.components.ExternalTextureConverter;
import com.google.mediapipe.components.FrameProcessor;
import com.google.mediapipe.framework.AndroidAssetUtil;
import com.google.mediapipe.glutil.EglManager;
import com.solvidor.webrtc.ContextUtils;
import com.solvidor.webrtc.EglBase;
import com.solvidor.webrtc.EglBase14;
import com.solvidor.webrtc.SurfaceTextureHelper;
import com.solvidor.webrtc.VideoFrame;
import com.solvidor.webrtc.VideoSink;
import com.solvidor.webrtc.YuvConverter;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MediapipeVideoFrameProcessor {
  private static final String LOGTAG = MediapipeVideoFrameProcessor.class.getCanonicalName();
  // Whether the processed output frames are flipped vertically.
  private static final boolean FLIP_FRAMES_VERTICALLY = false;

  /**
   * These names must match the input and output stream names declared in the graph passed to init.
   */
  private static final String INPUT_STREAM = "input_video";
  private static final String OUTPUT_STREAM = "output_video";
  /**
   * Buffer count given to the converter for the frames it produces.
   */
  private static final int NUM_BUFFERS = 2;

  // Maps WebRTC rotation degrees to the converter's rotation index.
  private static final Map<Integer, Integer> WEBRTC_MEDIAPIPE_ROTATION_MAP = Collections.unmodifiableMap(new HashMap<Integer, Integer>() {{
    // 0 maps to 0 and each further quarter turn adds one; any other degree value has no entry and
    // leaves the converter's rotation unchanged.
    put(0, 0);
    put(90, 1);
    put(180, 2);
    put(270, 3);
  }});

  private ExternalTextureConverter converter;
  private FrameProcessor frameProcessor;
  private SurfaceTextureHelper videoSurfaceInputSurfaceTextureHelper;
  private SurfaceTextureHelper videoSurfaceOutputSurfaceTextureHelper;
  private Surface inputSurface;
  private Surface outputSurface;
  private EglBase14 eglBase;
  /**
   * Set only once init completes; init, processFrameBuffer and close all check it.
   */
  private boolean initialized = false;
  private Callback callback;
  /**
   * Last frame size applied; 0 means none yet, so the first frame always resizes the textures and
   * attaches the converter.
   */
  private int width = 0;
  private int height = 0;
  /**
   * -1 never matches a WebRTC rotation, so the first frame always applies its rotation.
   */
  private int rotation = -1;

  public MediapipeVideoFrameProcessor() {
    Log.d(LOGTAG, "MediapipeVideoFrameProcessor()");
  }

  /**
   * Returns true when any of several Build properties match a known emulator signature, such as
   * the goldfish or ranchu hardware names or fingerprints starting with generic; every checked
   * value is logged first.
   */
  private static boolean isEmulator() {
    Log.i(LOGTAG, "isEmulator() Build.BOARD: " + Build.BOARD);
    Log.i(LOGTAG, "isEmulator() Build.BRAND: " + Build.BRAND);
    Log.i(LOGTAG, "isEmulator() Build.DEVICE: " + Build.DEVICE);
    Log.i(LOGTAG, "isEmulator() Build.FINGERPRINT: " + Build.FINGERPRINT);
    Log.i(LOGTAG, "isEmulator() Build.HARDWARE: " + Build.HARDWARE);
    Log.i(LOGTAG, "isEmulator() Build.MANUFACTURER: " + Build.MANUFACTURER);
    Log.i(LOGTAG, "isEmulator() Build.MODEL: " + Build.MODEL);
    Log.i(LOGTAG, "isEmulator() Build.PRODUCT: " + Build.PRODUCT);
    return  (Build.MANUFACTURER.equals("Google") && Build.BRAND.equals("google") &&
              ((Build.FINGERPRINT.startsWith("google/sdk_gphone_") && Build.FINGERPRINT.endsWith(":user/release-keys")
                && Build.PRODUCT.startsWith("sdk_gphone_") && Build.MODEL.startsWith("sdk_gphone_"))
                  || (Build.FINGERPRINT.startsWith("google/sdk_gphone64_") && (Build.FINGERPRINT.endsWith(":user/release-keys")
                    || Build.FINGERPRINT.endsWith(":userdebug/dev-keys")) && Build.PRODUCT.startsWith("sdk_gphone64_")
                    && Build.MODEL.startsWith("sdk_gphone64_"))))
              || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("vbox86")
              || Build.HARDWARE.equals("ranchu")
              || Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
              || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
              || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion")
              || (Build.HOST.startsWith("Build")) || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
              || Build.PRODUCT.equals("google_sdk");
  }

  /**
   * Returns false on an emulator without building anything, and true once the pipeline exists; a
   * second call returns true without replacing the callback or the graph.
   */
  public boolean init(Callback callback, String binaryGraphName) {
    Log.d(LOGTAG, "init()");
    if (isEmulator()) {
      Log.w(LOGTAG, "init(): Running on emulator");
      return false;
    }
    Log.i(LOGTAG, "init(): Running on device");
    if (initialized) {
      Log.w(LOGTAG, "init(): Already initialized");
      return true;
    }
    this.callback = callback;
    Context context = ContextUtils.getApplicationContext();
    // The native asset manager is set up before the graph is created so native graph code can read
    // files from the app's assets.
    AndroidAssetUtil.initializeNativeAssetManager(context);
    this.eglBase = EglBase.createEgl14(EglBase.CONFIG_PLAIN);
    EGLContext eglContext = ((EglBase14.Context)this.eglBase.getEglBaseContext()).getRawContext();
    // The EglManager is built on eglBase's raw EGL14 context, so textures from the WebRTC helpers
    // and from MediaPipe live in contexts that share with each other.
    EglManager eglManager = new EglManager(eglContext);
    frameProcessor =
            new FrameProcessor(
                    binaryGraphName,
                    context,
                    eglManager.getNativeContext(),
                    INPUT_STREAM,
                    OUTPUT_STREAM);
    Log.d(LOGTAG, "FrameProcessor created for graph:");
    Log.d(LOGTAG, binaryGraphName);

    // Graph errors raised on MediaPipe threads are only logged; init still reports success.
    frameProcessor.setAsynchronousErrorListener(e -> Log.e(LOGTAG, "FrameProcessor.AsynchronousErrorListener.onError(): " + e.toString()));
    Log.d(LOGTAG, "FrameProcessor error listener set");

    this.converter = new ExternalTextureConverter(eglManager.getContext(), NUM_BUFFERS);
    Log.d(LOGTAG, "TextureFrameProducer created");
    // Frames read by the converter go straight into the graph's input stream.
    this.converter.setConsumer(this.frameProcessor);
    Log.d(LOGTAG, "TextureFrameProducer sets FrameProcessor as its consumer");

    // The input helper is never subscribed to; processFrameBuffer hands its SurfaceTexture to the
    // converter, which consumes whatever is drawn onto inputSurface.
    videoSurfaceInputSurfaceTextureHelper = SurfaceTextureHelper.create("inputSurfaceTextureHelper",
      this.eglBase.getEglBaseContext(), false, new YuvConverter(), new SurfaceTextureHelper.FrameRefMonitor() {
        @Override
        public void onNewBuffer(VideoFrame.TextureBuffer textureBuffer) { }

        @Override
        public void onRetainBuffer(VideoFrame.TextureBuffer textureBuffer) { }

        @Override
        public void onReleaseBuffer(VideoFrame.TextureBuffer textureBuffer) { }

        @Override
        public void onDestroyBuffer(VideoFrame.TextureBuffer textureBuffer) {
          // Requests a garbage collection each time a texture buffer is destroyed; the other hooks
          // do nothing.
          System.gc();
        }
      });
    inputSurface = new Surface(videoSurfaceInputSurfaceTextureHelper.getSurfaceTexture());

    videoSurfaceOutputSurfaceTextureHelper = SurfaceTextureHelper.create("outputSurfaceTextureHelper",
              this.eglBase.getEglBaseContext(), false, new YuvConverter(), new SurfaceTextureHelper.FrameRefMonitor() {
                @Override
                public void onNewBuffer(VideoFrame.TextureBuffer textureBuffer) { }

                @Override
                public void onRetainBuffer(VideoFrame.TextureBuffer textureBuffer) { }

                @Override
                public void onReleaseBuffer(VideoFrame.TextureBuffer textureBuffer) { }

                @Override
                public void onDestroyBuffer(VideoFrame.TextureBuffer textureBuffer) {
                  System.gc();
                }
              });
    outputSurface = new Surface(videoSurfaceOutputSurfaceTextureHelper.getSurfaceTexture());
    // Only the output helper delivers frames here: each rendered graph frame becomes an I420 copy
    // sent to the callback with the last rotation given to processFrameBuffer and the source
    // frame's timestamp.
    videoSurfaceOutputSurfaceTextureHelper.startListening(
            new VideoSink() {
              @Override
              public void onFrame(VideoFrame videoFrame) {
                if (MediapipeVideoFrameProcessor.this.callback == null) {
                  return;
                }
                VideoFrame.I420Buffer outputI420Buffer = videoFrame.getBuffer().toI420();
                if (outputI420Buffer != null) {
                  // toI420 hands over the buffer's only reference; it is freed once the callback returns.
                  MediapipeVideoFrameProcessor.this.callback.onVideoFrameTransformed(new VideoFrame(outputI420Buffer, rotation, videoFrame.getTimestampNs()));
                  outputI420Buffer.release();
                }
                System.gc();
              }
            });
    // The graph's video output draws into outputSurface, whose texture feeds the output helper
    // subscribed above.
    this.frameProcessor.getVideoSurfaceOutput().setFlipY(FLIP_FRAMES_VERTICALLY);
    this.frameProcessor.getVideoSurfaceOutput().setSurface(this.outputSurface);
    initialized = true;
    return true;
  }

  /**
   * Expects videoFrame to hold tightly packed four-byte pixels for width by height;
   * copyPixelsFromBuffer throws if the array is shorter than width*height*4. The frame is dropped
   * when init has not succeeded or the array is null.
   */
  void processFrameBuffer(byte[] videoFrame, int videoFrameLength, int width, int height, int orientation) {
    if (!initialized) {
      Log.w(LOGTAG, "processFrameBuffer(): Not initialized");
      return;
    }
    if (videoFrame == null) {
      Log.w(LOGTAG, "processFrameBuffer(): videoFrame is null");
      return;
    }
    // Example: the first call at 640x480 finds both fields still 0, so both helpers are resized
    // and the converter is attached; later 640x480 frames skip this block.
    if (this.width != width || this.height != height) {
      this.width = width;
      this.height = height;
      if (this.videoSurfaceOutputSurfaceTextureHelper != null) {
        videoSurfaceOutputSurfaceTextureHelper.setTextureSize(width, height);
      }
      if (this.videoSurfaceInputSurfaceTextureHelper != null) {
        videoSurfaceInputSurfaceTextureHelper.setTextureSize(this.width, this.height);
      }
      // Attaching the converter also tells it the frame size, so this runs on every size change,
      // not only the first.
      converter.setSurfaceTexture(videoSurfaceInputSurfaceTextureHelper.getSurfaceTexture(), this.width, this.height);
      Log.d(LOGTAG, "processFrameBuffer(): texture is " + this.width + "x" + this.height);
    }
    if (this.rotation != orientation) {
      this.rotation = orientation;
      if (this.videoSurfaceOutputSurfaceTextureHelper != null) {
        videoSurfaceOutputSurfaceTextureHelper.setFrameRotation(this.rotation);
      }
      if (this.videoSurfaceInputSurfaceTextureHelper != null) {
        videoSurfaceInputSurfaceTextureHelper.setFrameRotation(this.rotation);
      }
      Log.d(LOGTAG, "processFrameBuffer(): rotation is " + this.rotation);
      // Set webrtc input image rotation to mediapipe converter
      Integer mediapipeRotation = WEBRTC_MEDIAPIPE_ROTATION_MAP.get(this.rotation);
      if (mediapipeRotation != null) {
        converter.setRotation(mediapipeRotation);
      }
    }
    if (inputSurface != null) {
      // A new bitmap is allocated for every frame; drawing it onto inputSurface queues a new image
      // on the input texture for the converter.
      Bitmap inputBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
      inputBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(videoFrame));
      // lockCanvas(null) locks the whole surface, and unlockCanvasAndPost publishes the drawing.
      Canvas canvas = inputSurface.lockCanvas(null);
      canvas.drawBitmap(inputBitmap, 0, 0, null);
      inputSurface.unlockCanvasAndPost(canvas);
    }
  }

  /**
   * Releases in pipeline order: the output helper first so no more frames reach the callback, then
   * the input helper, converter and graph, then both surfaces, and eglBase last because the other
   * objects were created on its context. Returns early when init never succeeded.
   */
  public void close() {
    Log.d(LOGTAG, "close()");
    if (!initialized) {
      Log.w(LOGTAG, "close(): Not initialized");
      return;
    }
    if (videoSurfaceOutputSurfaceTextureHelper != null) {
      videoSurfaceOutputSurfaceTextureHelper.stopListening();
      videoSurfaceOutputSurfaceTextureHelper.dispose();
      videoSurfaceOutputSurfaceTextureHelper = null;
    }
    if (videoSurfaceInputSurfaceTextureHelper != null) {
      videoSurfaceInputSurfaceTextureHelper.stopListening();
      videoSurfaceInputSurfaceTextureHelper.dispose();
      videoSurfaceInputSurfaceTextureHelper = null;
    }
    this.converter.close();
    this.frameProcessor.close();
    if (inputSurface != null) {
      inputSurface.release();
      inputSurface = null;
    }
    if (outputSurface != null) {
      outputSurface.release();
      outputSurface = null;
    }

    if (this.eglBase != null) {
      this.eglBase.release();
      this.eglBase = null;
    }
  }

  public interface Callback {
    void onVideoFrameTransformed(VideoFrame videoFrame);
  }

  /**
   * Each transformed frame is passed to the native method together with the pointer captured here;
   * the Java side never checks or changes that pointer.
   */
  public static Callback createMediapipeVideoFrameProcessorCallback(final long nativePointer) {
    Log.d(LOGTAG, "MediapipeVideoFrameProcessor.createMediapipeVideoFrameProcessorCallback()");
    return videoFrame -> nativeOnVideoFrameTransformed(nativePointer, videoFrame);
  }

  /**
   * Implemented in native code; receives the pointer given to
   * createMediapipeVideoFrameProcessorCallback along with each frame.
   */
  private static native void nativeOnVideoFrameTransformed(long nativePointer, VideoFrame videoFrame);
}
