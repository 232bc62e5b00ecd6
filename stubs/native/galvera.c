/*
 * Stand-in for libgalvera.so, the SDK's native screen recorder, which GalveraSdkImpl loads with
 * System.loadLibrary("galvera"). The real library captures the game's frames from its GL thread;
 * this one records plain frames, so the Java side (sessions, MediaCodec encoders, muxer) can run
 * on a host JVM. Written from the Java callers only (GalveraNativeBridge and its users).
 *
 * What it does:
 * - On load it sets, through the Java key store, the keys Java reads from the recorder: device
 *   facts (emulator, ndkIsSupported, ndkArch, ndkDriverCached) and the encoder settings (width,
 *   height, color-format, bitrate, frame-rate, i-frame-interval, sample-rate, channel-count, ...).
 * - It keeps every key Java reports (storeKeyChangedEventNative). When "initialized" turns true it
 *   reports its renderer strings (GL_*, EGL_*: none, it has no GL), sets "failsafe" and reports
 *   itself ready for recording.
 * - It answers the callStatic*MethodNative names: startRecording opens a session and starts it
 *   through the Java callbacks and links to the Choreographer (createLink); every markFrameNative
 *   then fills the video input buffer with a plain frame and the audio one with silence, and marks
 *   them (nextFrame/markFrame). stopRecording, pause/resume, isRecording, isPaused, takeThumbnail
 *   and the activity lifecycle names are answered as well.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libgalvera.so stubs/native/galvera.c
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define BRIDGE_CLASS "com/galvera/Galvera/communication/GalveraNativeBridge"

#if defined(__x86_64__)
#define NDK_ARCH "x86_64"
#elif defined(__i386__)
#define NDK_ARCH "x86"
#elif defined(__aarch64__)
#define NDK_ARCH "arm64-v8a"
#elif defined(__arm__)
#define NDK_ARCH "armeabi-v7a"
#else
#define NDK_ARCH "unknown"
#endif

/* Encoder settings the recorder publishes at load. */
#define FRAME_WIDTH 320
#define FRAME_HEIGHT 240
#define FRAME_RATE 30
#define BIT_RATE 1000000
#define SAMPLE_RATE 44100
#define CHANNEL_COUNT 2
/* MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar; CodecSupport.verify replaces
 * it when the encoder lacks it. */
#define COLOR_FORMAT 21
/* EGL14.EGL_OPENGL_ES2_BIT */
#define EGL_RENDERABLE_TYPE 4
/* Samples per audio buffer: one AAC frame. */
#define AUDIO_FRAME_SAMPLES 1024
/* At most this many audio buffers are fed per video frame. */
#define AUDIO_BUFFERS_PER_FRAME 8

static jclass bridge = NULL;

/* ---- keys reported by Java ---- */

typedef struct {
    char *name;
    jobject value; /* global reference, or NULL */
} Key;

static Key *keys = NULL;
static int key_count = 0;
static int key_capacity = 0;
static pthread_mutex_t keys_lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- recorder state; the lock serialises start, stop and frames, and is recursive because Java
 * calls back into the recorder ---- */

static pthread_mutex_t recorder_lock; /* recursive, made in JNI_OnLoad */
static volatile int ready = 0;
static volatile int recording = 0;
static volatile int paused = 0;
static jlong start_ns = -1;      /* frame time of the first frame */
static jlong paused_ns = 0;      /* total time spent paused */
static jlong pause_begin_ns = -1;
static jlong last_video_us = -1;
static jlong audio_samples = 0;
static int frame_index = 0;

static void warn(const char *message, const char *name) {
    fprintf(stderr, "galvera stand-in: %s %s\n", message, name);
}

/* Returns a new local reference to the value of a key, or NULL. */
static jobject key_value(JNIEnv *env, const char *name) {
    jobject value = NULL;
    pthread_mutex_lock(&keys_lock);
    for (int i = 0; i < key_count; i++) {
        if (strcmp(keys[i].name, name) == 0) {
            if (keys[i].value != NULL) {
                value = (*env)->NewLocalRef(env, keys[i].value);
            }
            break;
        }
    }
    pthread_mutex_unlock(&keys_lock);
    return value;
}

static int key_int(JNIEnv *env, const char *name, int default_value) {
    int result = default_value;
    jobject value = key_value(env, name);
    if (value != NULL) {
        jclass number = (*env)->FindClass(env, "java/lang/Number");
        if ((*env)->IsInstanceOf(env, value, number)) {
            jmethodID int_value = (*env)->GetMethodID(env, number, "intValue", "()I");
            result = (*env)->CallIntMethod(env, value, int_value);
            if ((*env)->ExceptionCheck(env)) {
                result = default_value;
            }
        }
        (*env)->DeleteLocalRef(env, number);
        (*env)->DeleteLocalRef(env, value);
    }
    return result;
}

static int is_true(JNIEnv *env, jobject value) {
    int result = 0;
    if (value != NULL) {
        jclass boolean_class = (*env)->FindClass(env, "java/lang/Boolean");
        if ((*env)->IsInstanceOf(env, value, boolean_class)) {
            jmethodID boolean_value = (*env)->GetMethodID(env, boolean_class, "booleanValue", "()Z");
            result = (*env)->CallBooleanMethod(env, value, boolean_value) && !(*env)->ExceptionCheck(env);
        }
        (*env)->DeleteLocalRef(env, boolean_class);
    }
    return result;
}

static void store_key(JNIEnv *env, const char *name, jobject value) {
    pthread_mutex_lock(&keys_lock);
    int i;
    for (i = 0; i < key_count; i++) {
        if (strcmp(keys[i].name, name) == 0) {
            break;
        }
    }
    if (i == key_count) {
        if (key_count == key_capacity) {
            key_capacity = key_capacity == 0 ? 64 : key_capacity * 2;
            keys = realloc(keys, sizeof(Key) * key_capacity);
        }
        keys[i].name = strdup(name);
        keys[i].value = NULL;
        key_count++;
    }
    if (keys[i].value != NULL) {
        (*env)->DeleteGlobalRef(env, keys[i].value);
    }
    keys[i].value = value != NULL ? (*env)->NewGlobalRef(env, value) : NULL;
    pthread_mutex_unlock(&keys_lock);
}

/* ---- calls into GalveraNativeBridge; each returns 0 when a Java exception is pending ---- */

static int call_void(JNIEnv *env, const char *name, const char *signature, ...) {
    jmethodID method = (*env)->GetStaticMethodID(env, bridge, name, signature);
    if (method == NULL) {
        return 0;
    }
    va_list args;
    va_start(args, signature);
    (*env)->CallStaticVoidMethodV(env, bridge, method, args);
    va_end(args);
    return !(*env)->ExceptionCheck(env);
}

static int set_boolean(JNIEnv *env, const char *key, int value) {
    jstring name = (*env)->NewStringUTF(env, key);
    int ok = call_void(env, "setBoolean", "(Ljava/lang/String;Z)V", name, (jboolean) (value ? JNI_TRUE : JNI_FALSE));
    (*env)->DeleteLocalRef(env, name);
    return ok;
}

static int set_int(JNIEnv *env, const char *key, int value) {
    jstring name = (*env)->NewStringUTF(env, key);
    int ok = call_void(env, "setInt", "(Ljava/lang/String;I)V", name, (jint) value);
    (*env)->DeleteLocalRef(env, name);
    return ok;
}

static int set_string(JNIEnv *env, const char *key, const char *value) {
    jstring name = (*env)->NewStringUTF(env, key);
    jstring text = (*env)->NewStringUTF(env, value);
    int ok = call_void(env, "setString", "(Ljava/lang/String;Ljava/lang/String;)V", name, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, name);
    return ok;
}

/* GalveraNativeBridge.nextFrame(track): the input buffer to fill, or NULL. */
static jobject next_frame(JNIEnv *env, int track) {
    jmethodID method = (*env)->GetStaticMethodID(env, bridge, "nextFrame", "(I)Ljava/nio/ByteBuffer;");
    if (method == NULL) {
        return NULL;
    }
    jobject buffer = (*env)->CallStaticObjectMethod(env, bridge, method, (jint) track);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    return buffer;
}

/* ---- recording ---- */

static void report_ready(JNIEnv *env) {
    ready = 1;
    call_void(env, "onGalveraReadyForRecording", "(I)V", (jint) 1);
}

static void start_recording(JNIEnv *env) {
    pthread_mutex_lock(&recorder_lock);
    if (!recording) {
        if (!ready) {
            report_ready(env);
        }
        if (!(*env)->ExceptionCheck(env) && call_void(env, "openSession", "()V")
                && call_void(env, "onGalveraRecordingStarted", "()V")) {
            recording = 1;
            paused = 0;
            start_ns = -1;
            paused_ns = 0;
            pause_begin_ns = -1;
            last_video_us = -1;
            audio_samples = 0;
            frame_index = 0;
            if (call_void(env, "createLink", "()V")) {
                call_void(env, "faceCamStartRecording", "()V");
            }
        }
    }
    pthread_mutex_unlock(&recorder_lock);
}

static void stop_recording(JNIEnv *env) {
    pthread_mutex_lock(&recorder_lock);
    if (recording) {
        recording = 0;
        paused = 0;
        if (call_void(env, "faceCamStopRecording", "()V") && call_void(env, "releaseLink", "()V")
                && call_void(env, "onGalveraRecordingStopped", "()V")) {
            call_void(env, "closeSession", "()V");
        }
    }
    pthread_mutex_unlock(&recorder_lock);
}

/*
 * Fills the buffer with `size` bytes: the first `luma_size` bytes with `luma`, the rest with
 * `rest`. Returns the number of bytes written (limited by the buffer's capacity).
 */
static int fill_buffer(JNIEnv *env, jobject buffer, int size, int luma_size, int luma, int rest) {
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    unsigned char *address = (*env)->GetDirectBufferAddress(env, buffer);
    if (address != NULL && capacity >= 0) {
        if (size > capacity) {
            size = (int) capacity;
        }
        int first = luma_size < size ? luma_size : size;
        memset(address, luma, first);
        memset(address + first, rest, size - first);
        return size;
    }
    /* A heap buffer: written from its position through ByteBuffer.put(byte[], int, int). */
    jclass buffer_class = (*env)->GetObjectClass(env, buffer);
    jmethodID remaining_method = (*env)->GetMethodID(env, buffer_class, "remaining", "()I");
    jmethodID put_method = (*env)->GetMethodID(env, buffer_class, "put", "([BII)Ljava/nio/ByteBuffer;");
    (*env)->DeleteLocalRef(env, buffer_class);
    if (remaining_method == NULL || put_method == NULL) {
        return 0;
    }
    int remaining = (*env)->CallIntMethod(env, buffer, remaining_method);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    if (size > remaining) {
        size = remaining;
    }
    unsigned char *bytes = malloc(size > 0 ? size : 1);
    int first = luma_size < size ? luma_size : size;
    memset(bytes, luma, first);
    memset(bytes + first, rest, size - first);
    jbyteArray array = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *) bytes);
    free(bytes);
    jobject result = (*env)->CallObjectMethod(env, buffer, put_method, array, 0, size);
    (*env)->DeleteLocalRef(env, result);
    (*env)->DeleteLocalRef(env, array);
    return (*env)->ExceptionCheck(env) ? 0 : size;
}

/* One plain YUV 4:2:0 frame: grey whose brightness steps with every frame, neutral colour. */
static void feed_video(JNIEnv *env, jlong timestamp_us) {
    jobject buffer = next_frame(env, 0);
    if (buffer == NULL) {
        return;
    }
    int width = key_int(env, "width", FRAME_WIDTH);
    int height = key_int(env, "height", FRAME_HEIGHT);
    int luma = 16 + (frame_index * 4) % 220;
    int size = fill_buffer(env, buffer, width * height * 3 / 2, width * height, luma, 128);
    (*env)->DeleteLocalRef(env, buffer);
    if (size > 0 && call_void(env, "markFrame", "(IJI)V", (jint) 0, timestamp_us, (jint) size)) {
        last_video_us = timestamp_us;
        frame_index++;
    }
}

/* 16-bit PCM silence up to the video time. */
static void feed_audio(JNIEnv *env, jlong timestamp_us) {
    int rate = key_int(env, "sample-rate", SAMPLE_RATE);
    int channels = key_int(env, "channel-count", CHANNEL_COUNT);
    for (int i = 0; i < AUDIO_BUFFERS_PER_FRAME; i++) {
        jlong audio_us = audio_samples * 1000000LL / rate;
        if (audio_us > timestamp_us) {
            return;
        }
        jobject buffer = next_frame(env, 1);
        if (buffer == NULL) {
            return;
        }
        int size = fill_buffer(env, buffer, AUDIO_FRAME_SAMPLES * channels * 2, 0, 0, 0);
        (*env)->DeleteLocalRef(env, buffer);
        if (size <= 0 || !call_void(env, "markFrame", "(IJI)V", (jint) 1, audio_us, (jint) size)) {
            return;
        }
        audio_samples += size / (channels * 2);
    }
}

static void mark_frame(JNIEnv *env, jlong frame_time_ns) {
    pthread_mutex_lock(&recorder_lock);
    if (recording) {
        if (paused) {
            if (pause_begin_ns < 0) {
                pause_begin_ns = frame_time_ns;
            }
        } else {
            if (pause_begin_ns >= 0) {
                paused_ns += frame_time_ns - pause_begin_ns;
                pause_begin_ns = -1;
            }
            if (start_ns < 0) {
                start_ns = frame_time_ns;
            }
            jlong timestamp_us = (frame_time_ns - start_ns - paused_ns) / 1000;
            int max_seconds = key_int(env, "maxRecordingSecondsLength", 0);
            int target_fps = key_int(env, "targetFPS", 0);
            if (max_seconds > 0 && timestamp_us >= (jlong) max_seconds * 1000000LL) {
                stop_recording(env);
            } else if (target_fps <= 0 || last_video_us < 0
                    || timestamp_us - last_video_us >= 1000000LL / target_fps - 2000) {
                feed_video(env, timestamp_us);
                if (!(*env)->ExceptionCheck(env)) {
                    feed_audio(env, timestamp_us);
                }
            }
        }
    }
    pthread_mutex_unlock(&recorder_lock);
}

/* ---- native methods of GalveraNativeBridge ---- */

static jboolean boolean_method(JNIEnv *env, jclass clazz, jstring name, jobjectArray args) {
    const char *method = (*env)->GetStringUTFChars(env, name, NULL);
    jboolean result = JNI_FALSE;
    if (strcmp(method, "isRecordingSupported") == 0) {
        result = ready ? JNI_TRUE : JNI_FALSE;
    } else if (strcmp(method, "isRecording") == 0) {
        result = recording ? JNI_TRUE : JNI_FALSE;
    } else if (strcmp(method, "isPaused") == 0) {
        result = recording && paused ? JNI_TRUE : JNI_FALSE;
    } else if (strcmp(method, "snapshotRenderbuffer") == 0) {
        /* The stand-in renders nothing, so there is no renderbuffer to snapshot. */
        result = JNI_FALSE;
    } else if (strcmp(method, "isSingleCoreDevice") == 0) {
        result = sysconf(_SC_NPROCESSORS_ONLN) == 1 ? JNI_TRUE : JNI_FALSE;
    } else {
        warn("unknown boolean method", method);
    }
    (*env)->ReleaseStringUTFChars(env, name, method);
    return result;
}

static void void_method(JNIEnv *env, jclass clazz, jstring name, jobjectArray args) {
    const char *method = (*env)->GetStringUTFChars(env, name, NULL);
    if (strcmp(method, "startRecording") == 0) {
        start_recording(env);
    } else if (strcmp(method, "stopRecording") == 0) {
        stop_recording(env);
    } else if (strcmp(method, "pauseRecording") == 0) {
        paused = recording;
    } else if (strcmp(method, "resumeRecording") == 0) {
        paused = 0;
    } else if (strcmp(method, "takeThumbnail") == 0) {
        /* Nothing is drawn into the texture (the stand-in has no GL), so wasUpdated is 0. */
        call_void(env, "onGalveraThumbnailReadyAtTextureId", "(II)V",
                (jint) key_int(env, "thumbnailTargetTextureId", 0), (jint) 0);
    } else if (strcmp(method, "onActivityCreated") == 0 || strcmp(method, "onActivityStarted") == 0
            || strcmp(method, "onActivityResumed") == 0 || strcmp(method, "onActivityPaused") == 0
            || strcmp(method, "onActivityDestroyed") == 0) {
        /* The recorder follows no activity: the frames come from the Choreographer link. */
    } else {
        warn("unknown void method", method);
    }
    (*env)->ReleaseStringUTFChars(env, name, method);
}

static void unknown_method(JNIEnv *env, const char *kind, jstring name) {
    const char *method = (*env)->GetStringUTFChars(env, name, NULL);
    warn(kind, method);
    (*env)->ReleaseStringUTFChars(env, name, method);
}

static jfloat float_method(JNIEnv *env, jclass clazz, jstring name, jobjectArray args) {
    unknown_method(env, "unknown float method", name);
    return 0.0f;
}

static jint int_method(JNIEnv *env, jclass clazz, jstring name, jobjectArray args) {
    unknown_method(env, "unknown int method", name);
    return 0;
}

static jlong long_method(JNIEnv *env, jclass clazz, jstring name, jobjectArray args) {
    unknown_method(env, "unknown long method", name);
    return 0;
}

static jobject object_method(JNIEnv *env, jclass clazz, jstring name, jobjectArray args) {
    unknown_method(env, "unknown object method", name);
    return NULL;
}

static jstring string_method(JNIEnv *env, jclass clazz, jstring name, jobjectArray args) {
    unknown_method(env, "unknown string method", name);
    return NULL;
}

static void mark_frame_native(JNIEnv *env, jclass clazz, jlong frame_time_ns) {
    mark_frame(env, frame_time_ns);
}

static void store_key_changed_event_native(JNIEnv *env, jclass clazz, jstring key, jobject value) {
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    store_key(env, name, value);
    /*
     * Native init is complete: the renderer's strings are reported (this stand-in has no GL, and
     * says so), the failsafe count is reset and recording can start.
     */
    if (strcmp(name, "initialized") == 0 && is_true(env, value)) {
        if (set_string(env, "GL_VENDOR", "native stand-in, no GL")
                && set_string(env, "GL_VERSION", "none")
                && set_string(env, "GL_EXTENSIONS", "")
                && set_string(env, "EGL_VENDOR", "native stand-in, no EGL")
                && set_string(env, "EGL_VERSION", "none")
                && set_string(env, "EGL_CLIENT_APIS", "")
                && set_string(env, "EGL_EXTENSIONS", "")
                && set_boolean(env, "failsafe", 1)) {
            report_ready(env);
        }
    }
    (*env)->ReleaseStringUTFChars(env, key, name);
}

static JNINativeMethod methods[] = {
    {"callStaticBooleanMethodNative", "(Ljava/lang/String;[Ljava/lang/Object;)Z", (void *) boolean_method},
    {"callStaticFloatMethodNative", "(Ljava/lang/String;[Ljava/lang/Object;)F", (void *) float_method},
    {"callStaticIntMethodNative", "(Ljava/lang/String;[Ljava/lang/Object;)I", (void *) int_method},
    {"callStaticLongMethodNative", "(Ljava/lang/String;[Ljava/lang/Object;)J", (void *) long_method},
    {"callStaticObjectMethodNative", "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;", (void *) object_method},
    {"callStaticStringMethodNative", "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/String;", (void *) string_method},
    {"callStaticVoidMethodNative", "(Ljava/lang/String;[Ljava/lang/Object;)V", (void *) void_method},
    {"markFrameNative", "(J)V", (void *) mark_frame_native},
    {"storeKeyChangedEventNative", "(Ljava/lang/String;Ljava/lang/Object;)V", (void *) store_key_changed_event_native},
};

/*
 * Binds the native methods (so they work while the library is still loading) and publishes the
 * recorder's keys.
 */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    pthread_mutexattr_t attributes;
    pthread_mutexattr_init(&attributes);
    pthread_mutexattr_settype(&attributes, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&recorder_lock, &attributes);
    pthread_mutexattr_destroy(&attributes);
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass clazz = (*env)->FindClass(env, BRIDGE_CLASS);
    if (clazz == NULL) {
        return JNI_ERR;
    }
    bridge = (*env)->NewGlobalRef(env, clazz);
    (*env)->DeleteLocalRef(env, clazz);
    if ((*env)->RegisterNatives(env, bridge, methods, sizeof(methods) / sizeof(methods[0])) != 0) {
        return JNI_ERR;
    }
    int ok = set_boolean(env, "emulator", 0)
            && set_boolean(env, "ndkIsSupported", 1)
            && set_string(env, "ndkArch", NDK_ARCH)
            && set_boolean(env, "ndkDriverCached", 0)
            && set_boolean(env, "encoder-has-surface", 0)
            && set_int(env, "width", FRAME_WIDTH)
            && set_int(env, "height", FRAME_HEIGHT)
            && set_int(env, "color-format", COLOR_FORMAT)
            && set_int(env, "bitrate", BIT_RATE)
            && set_int(env, "frame-rate", FRAME_RATE)
            && set_int(env, "i-frame-interval", 1)
            && set_int(env, "sample-rate", SAMPLE_RATE)
            && set_int(env, "channel-count", CHANNEL_COUNT)
            && set_int(env, "egl-renderable-type", EGL_RENDERABLE_TYPE)
            && set_int(env, "egl-client-version", 2);
    return ok ? JNI_VERSION_1_6 : JNI_ERR;
}
