/*
 * Stand-in for libcomiclab_superresolution, the app's native neural upscaler (its model and engine
 * cannot be had here). It exports the same JNI functions that
 * com.example.comiclab.core.reader.enhance.NativeSuperResolution declares and upscales each tile
 * with plain bilinear interpolation instead of a network:
 *   create(assets, gpu, threads, scale) -> handle; 0 for a GPU request (no GPU here, so the
 *     caller falls back to the CPU) or a scale outside 2..4;
 *   release(handle);
 *   infer(handle, bitmap, left, top, width, height) -> RGB bytes of the tile at width*scale by
 *     height*scale, row-major, 3 bytes per pixel. The bitmap holds the tile plus its context
 *     margin; samples near the tile's edge read the context. Alpha is composed on white.
 * Built by the Maven build (gcc against the JDK's jni.h) into target/native.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    int scale;
    int threads;
} Engine;

static void throw_state(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (type != NULL) (*env)->ThrowNew(env, type, message);
}

JNIEXPORT jlong JNICALL
Java_com_example_comiclab_core_reader_enhance_NativeSuperResolution_create(
    JNIEnv *env, jobject self, jobject assets, jboolean gpu, jint threads, jint scale) {
    (void) env; (void) self; (void) assets;
    if (gpu || scale < 2 || scale > 4) return 0;
    Engine *engine = malloc(sizeof(Engine));
    if (engine == NULL) return 0;
    engine->scale = scale;
    engine->threads = threads;
    return (jlong) (intptr_t) engine;
}

JNIEXPORT void JNICALL
Java_com_example_comiclab_core_reader_enhance_NativeSuperResolution_release(
    JNIEnv *env, jobject self, jlong handle) {
    (void) env; (void) self;
    free((Engine *) (intptr_t) handle);
}

static double clampd(double value, double low, double high) {
    return value < low ? low : (value > high ? high : value);
}

JNIEXPORT jbyteArray JNICALL
Java_com_example_comiclab_core_reader_enhance_NativeSuperResolution_infer(
    JNIEnv *env, jobject self, jlong handle, jobject bitmap,
    jint left, jint top, jint width, jint height) {
    (void) self;
    Engine *engine = (Engine *) (intptr_t) handle;
    if (engine == NULL) { throw_state(env, "No engine"); return NULL; }
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    if (getWidth == NULL || getHeight == NULL || getPixels == NULL) return NULL;
    jint bw = (*env)->CallIntMethod(env, bitmap, getWidth);
    jint bh = (*env)->CallIntMethod(env, bitmap, getHeight);
    if (width <= 0 || height <= 0 || left < 0 || top < 0 ||
        left + width > bw || top + height > bh) {
        throw_state(env, "Tile outside bitmap");
        return NULL;
    }
    jintArray pixelArray = (*env)->NewIntArray(env, bw * bh);
    if (pixelArray == NULL) return NULL;
    (*env)->CallVoidMethod(env, bitmap, getPixels, pixelArray, 0, bw, 0, 0, bw, bh);
    if ((*env)->ExceptionCheck(env)) return NULL;

    int scale = engine->scale;
    int ow = width * scale, oh = height * scale;
    size_t size = (size_t) ow * oh * 3;
    unsigned char *out = malloc(size);
    if (out == NULL) { throw_state(env, "Out of memory"); return NULL; }
    jint *pixels = (*env)->GetIntArrayElements(env, pixelArray, NULL);
    for (int oy = 0; oy < oh; oy++) {
        /* Output pixel centres mapped back into source coordinates. */
        double sy = clampd(top + (oy + 0.5) / scale - 0.5, 0, bh - 1);
        int y0 = (int) sy, y1 = y0 + 1 < bh ? y0 + 1 : y0;
        double fy = sy - y0;
        for (int ox = 0; ox < ow; ox++) {
            double sx = clampd(left + (ox + 0.5) / scale - 0.5, 0, bw - 1);
            int x0 = (int) sx, x1 = x0 + 1 < bw ? x0 + 1 : x0;
            double fx = sx - x0;
            uint32_t p[4] = {
                (uint32_t) pixels[y0 * bw + x0], (uint32_t) pixels[y0 * bw + x1],
                (uint32_t) pixels[y1 * bw + x0], (uint32_t) pixels[y1 * bw + x1],
            };
            double w[4] = { (1 - fx) * (1 - fy), fx * (1 - fy), (1 - fx) * fy, fx * fy };
            unsigned char *dst = out + ((size_t) oy * ow + ox) * 3;
            for (int c = 0; c < 3; c++) {
                int shift = 16 - 8 * c;
                double sum = 0;
                for (int k = 0; k < 4; k++) {
                    double alpha = (p[k] >> 24) / 255.0;
                    double value = (p[k] >> shift) & 0xff;
                    sum += w[k] * (value * alpha + 255.0 * (1 - alpha));
                }
                dst[c] = (unsigned char) (sum + 0.5);
            }
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixelArray, pixels, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, (jsize) size);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) size, (const jbyte *) out);
    free(out);
    return result;
}
