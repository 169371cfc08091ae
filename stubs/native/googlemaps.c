/*
 * STAND-IN for the native key library libgooglemaps (not the real one).
 *
 * UrlSigner.arg0() and arg1() return the masked client id and signing key; UrlSigner then
 * restores every second character itself. These are placeholder strings of the lengths that
 * UrlSigner needs (at least 15 and 27 characters), plainly no real id or key. Once restored, the
 * key is valid URL-safe Base64, so the request can be signed.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_almero_app_lbs_platform_GoogleMapsPremier_UrlSigner_arg0(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "stand-in-client-id");
}

JNIEXPORT jstring JNICALL
Java_com_almero_app_lbs_platform_GoogleMapsPremier_UrlSigner_arg1(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "stand-in-key-not-a-real-one");
}
