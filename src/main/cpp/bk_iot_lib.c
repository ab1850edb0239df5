/*
 * bk_iot_lib: the native H264/H265 decoder behind FFmpegDecoder, over FFmpeg's libavcodec.
 * A handle is a pointer to one Decoder; each decode call takes one whole Annex-B access unit and
 * hands back an ARGB_8888 android.graphics.Bitmap, or null when no picture comes out.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

/* CameraFormat codes */
#define FORMAT_H264 1
#define FORMAT_H265 2

typedef struct {
    AVCodecContext *ctx;
    AVPacket *pkt;
    AVFrame *frame;
    struct SwsContext *sws;
    /* Bitmap class, its createBitmap(int[], int, int, Config) and Config.ARGB_8888, taken from
     * the class loader of the FFmpegDecoder that created this decoder. */
    jclass bitmapClass;
    jmethodID createBitmap;
    jobject argb8888;
} Decoder;

/* Hands one line to FFmpegDecoder's static printDFromNative (detail == 0) or printDetailFromNative. */
static void log_line(JNIEnv *env, jobject thiz, int detail, const char *fmt, ...) {
    char buf[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof(buf), fmt, ap);
    va_end(ap);

    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetStaticMethodID(env, cls,
            detail ? "printDetailFromNative" : "printDFromNative", "(Ljava/lang/String;)V");
    jstring msg = (*env)->NewStringUTF(env, buf);
    if (mid != NULL && msg != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, mid, msg);
    }
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, cls);
}

static void free_decoder(JNIEnv *env, Decoder *d) {
    avcodec_free_context(&d->ctx);
    av_packet_free(&d->pkt);
    av_frame_free(&d->frame);
    sws_freeContext(d->sws);
    if (d->bitmapClass != NULL) (*env)->DeleteGlobalRef(env, d->bitmapClass);
    if (d->argb8888 != NULL) (*env)->DeleteGlobalRef(env, d->argb8888);
    free(d);
}

static int find_bitmap(JNIEnv *env, Decoder *d) {
    jclass bitmap = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass config = bitmap == NULL ? NULL : (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    if (config == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    d->createBitmap = (*env)->GetStaticMethodID(env, bitmap, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jfieldID field = d->createBitmap == NULL ? NULL
            : (*env)->GetStaticFieldID(env, config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
    jobject argb = field == NULL ? NULL : (*env)->GetStaticObjectField(env, config, field);
    if (argb == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    d->bitmapClass = (*env)->NewGlobalRef(env, bitmap);
    d->argb8888 = (*env)->NewGlobalRef(env, argb);
    return 1;
}

/* Returns the handle, or 0 when the format is not H264/H265 or the decoder cannot be opened. */
JNIEXPORT jlong JNICALL
Java_com_telrolin_iot_smartsdk_core_decode_FFmpegDecoder_create(JNIEnv *env, jobject thiz, jint type) {
    enum AVCodecID id;
    if (type == FORMAT_H264) {
        id = AV_CODEC_ID_H264;
    } else if (type == FORMAT_H265) {
        id = AV_CODEC_ID_HEVC;
    } else {
        log_line(env, thiz, 0, "create: no decoder for format %d", type);
        return 0;
    }

    const AVCodec *codec = avcodec_find_decoder(id);
    Decoder *d = calloc(1, sizeof(Decoder));
    if (codec == NULL || d == NULL) {
        log_line(env, thiz, 0, "create: decoder for format %d not found", type);
        free(d);
        return 0;
    }
    d->ctx = avcodec_alloc_context3(codec);
    d->pkt = av_packet_alloc();
    d->frame = av_frame_alloc();
    if (d->ctx == NULL || d->pkt == NULL || d->frame == NULL || !find_bitmap(env, d)) {
        log_line(env, thiz, 0, "create: out of memory or android.graphics.Bitmap not found");
        free_decoder(env, d);
        return 0;
    }
    /* One thread: frame threading would hold each picture back by a frame per extra thread. */
    d->ctx->thread_count = 1;
    int ret = avcodec_open2(d->ctx, codec, NULL);
    if (ret < 0) {
        log_line(env, thiz, 0, "create: avcodec_open2 failed %s", av_err2str(ret));
        free_decoder(env, d);
        return 0;
    }
    log_line(env, thiz, 0, "create: %s decoder ready", codec->name);
    return (jlong) (intptr_t) d;
}

/* Converts the decoded frame into a new ARGB_8888 Bitmap of the frame's size. */
static jobject to_bitmap(JNIEnv *env, Decoder *d, AVFrame *f) {
    int w = f->width, h = f->height;
    d->sws = sws_getCachedContext(d->sws, w, h, f->format, w, h, AV_PIX_FMT_RGB32,
            SWS_BILINEAR, NULL, NULL, NULL);
    jintArray colors = d->sws == NULL ? NULL : (*env)->NewIntArray(env, w * h);
    if (colors == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    /* AV_PIX_FMT_RGB32 is 0xAARRGGBB in native byte order: Android's int color. */
    jint *pixels = (*env)->GetPrimitiveArrayCritical(env, colors, NULL);
    if (pixels == NULL) {
        (*env)->DeleteLocalRef(env, colors);
        return NULL;
    }
    uint8_t *dst[4] = {(uint8_t *) pixels, NULL, NULL, NULL};
    int dstStride[4] = {w * 4, 0, 0, 0};
    sws_scale(d->sws, (const uint8_t *const *) f->data, f->linesize, 0, h, dst, dstStride);
    (*env)->ReleasePrimitiveArrayCritical(env, colors, pixels, 0);

    jobject bitmap = (*env)->CallStaticObjectMethod(env, d->bitmapClass, d->createBitmap,
            colors, w, h, d->argb8888);
    (*env)->DeleteLocalRef(env, colors);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return bitmap;
}

JNIEXPORT jobject JNICALL
Java_com_telrolin_iot_smartsdk_core_decode_FFmpegDecoder_decode(JNIEnv *env, jobject thiz, jlong handle,
                                                                 jbyteArray data, jint seq, jboolean detailLog) {
    Decoder *d = (Decoder *) (intptr_t) handle;
    if (d == NULL || data == NULL) {
        return NULL;
    }
    jsize len = (*env)->GetArrayLength(env, data);
    if (len <= 0 || av_new_packet(d->pkt, len) < 0) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) d->pkt->data);
    d->pkt->pts = seq;

    int ret = avcodec_send_packet(d->ctx, d->pkt);
    av_packet_unref(d->pkt);
    if (ret < 0) {
        log_line(env, thiz, 0, "decode seq %d: send_packet failed %s", seq, av_err2str(ret));
        return NULL;
    }

    /* Every picture the decoder has is taken out; the last one becomes the Bitmap. */
    jobject bitmap = NULL;
    while ((ret = avcodec_receive_frame(d->ctx, d->frame)) >= 0) {
        if (bitmap != NULL) {
            (*env)->DeleteLocalRef(env, bitmap);
        }
        bitmap = to_bitmap(env, d, d->frame);
        if (detailLog) {
            log_line(env, thiz, 1, "decode seq %d: %d bytes -> %dx%d picture", seq, len,
                    d->frame->width, d->frame->height);
        }
        av_frame_unref(d->frame);
    }
    if (bitmap == NULL && detailLog) {
        log_line(env, thiz, 1, "decode seq %d: %d bytes, no picture", seq, len);
    }
    return bitmap;
}

JNIEXPORT void JNICALL
Java_com_telrolin_iot_smartsdk_core_decode_FFmpegDecoder_destroy(JNIEnv *env, jobject thiz, jlong handle) {
    Decoder *d = (Decoder *) (intptr_t) handle;
    if (d != NULL) {
        free_decoder(env, d);
    }
}
