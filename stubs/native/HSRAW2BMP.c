/*
 * STAND-IN for libHSRAW2BMP.so, the ID-card photo decoder behind
 * com.example.libdecodewlt.RAW2BMP.HS_RAW2BMP. The WLT photo format can't be decoded here, so the
 * picture is a plain placeholder: HS_RAW2BMP ignores the WLT data and `gl`, fills the first
 * 102 x 126 x 3 = 38556 bytes of bmp with one flat colour as B,G,R triples (the buffer
 * RAW2BMP.BGR2BMP turns into a BMP), and returns 1. A null or shorter bmp buffer gives -1.
 */
#include <jni.h>

#define PIXELS (102 * 126)

JNIEXPORT jint JNICALL
Java_com_example_libdecodewlt_RAW2BMP_HS_1RAW2BMP(JNIEnv *env, jclass clazz, jbyteArray wlt,
                                                  jbyteArray bmp, jint gl)
{
    static jbyte frame[PIXELS * 3];
    (void) clazz; (void) wlt; (void) gl;
    if (bmp == NULL || (*env)->GetArrayLength(env, bmp) < PIXELS * 3)
        return -1;
    for (int i = 0; i < PIXELS * 3; i += 3) {
        frame[i] = (jbyte) 0xE0;        /* B */
        frame[i + 1] = (jbyte) 0xD0;    /* G */
        frame[i + 2] = (jbyte) 0xC0;    /* R: a light grey-blue */
    }
    (*env)->SetByteArrayRegion(env, bmp, 0, PIXELS * 3, frame);
    return 1;
}
