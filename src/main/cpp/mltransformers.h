/*
 * The native consumer of transformed frames. Native code that makes a callback with
 * MediapipeVideoFrameProcessor.createMediapipeVideoFrameProcessorCallback(nativePointer) passes the
 * address of one of these as nativePointer; it must stay valid while the callback can fire.
 */
#ifndef MLTRANSFORMERS_H
#define MLTRANSFORMERS_H

#include <jni.h>

typedef struct MlTransformersFrameConsumer {
    /* Called with each transformed frame, a com.solvidor.webrtc.VideoFrame, on the caller's thread. */
    void (*on_video_frame_transformed)(struct MlTransformersFrameConsumer *consumer, JNIEnv *env, jobject video_frame);
} MlTransformersFrameConsumer;

#endif
