/*
 * JNI natives of MD5 and SHA256: each object holds one OpenSSL EVP digest context, passed to
 * Java as a long handle.
 */
#include <jni.h>
#include <stdint.h>
#include <openssl/evp.h>

#define CTX(handle) ((EVP_MD_CTX *) (intptr_t) (handle))

#define DIGEST_NATIVES(CLASS, MD)                                                              \
JNIEXPORT jlong JNICALL Java_com_jalvelio_security_openssl_##CLASS##__1init(JNIEnv *env, jobject self) \
{                                                                                               \
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();                                                         \
    if (ctx == NULL || EVP_DigestInit_ex(ctx, MD(), NULL) != 1) {                               \
        EVP_MD_CTX_free(ctx);                                                                   \
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),        \
                         "OpenSSL digest context could not be created");                        \
        return 0;                                                                               \
    }                                                                                           \
    return (jlong) (intptr_t) ctx;                                                              \
}                                                                                               \
JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_##CLASS##__1release(JNIEnv *env, jobject self, jlong ctx) \
{                                                                                               \
    EVP_MD_CTX_free(CTX(ctx));                                                                  \
}                                                                                               \
JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_##CLASS##__1reset(JNIEnv *env, jobject self, jlong ctx) \
{                                                                                               \
    EVP_DigestInit_ex(CTX(ctx), MD(), NULL);                                                    \
}                                                                                               \
JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_##CLASS##__1digest(JNIEnv *env, jobject self, jlong ctx, jbyteArray digest) \
{                                                                                               \
    unsigned char out[EVP_MAX_MD_SIZE];                                                         \
    unsigned int len = 0;                                                                       \
    EVP_DigestFinal_ex(CTX(ctx), out, &len);                                                    \
    (*env)->SetByteArrayRegion(env, digest, 0, (jsize) len, (const jbyte *) out);               \
    EVP_DigestInit_ex(CTX(ctx), MD(), NULL);                                                    \
}                                                                                               \
JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_##CLASS##__1update__JB(JNIEnv *env, jobject self, jlong ctx, jbyte message) \
{                                                                                               \
    EVP_DigestUpdate(CTX(ctx), &message, 1);                                                    \
}                                                                                               \
JNIEXPORT void JNICALL Java_com_jalvelio_security_openssl_##CLASS##__1update__J_3BII(JNIEnv *env, jobject self, jlong ctx, jbyteArray message, jint offset, jint len) \
{                                                                                               \
    jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, message, NULL);                       \
    if (bytes == NULL) return;                                                                  \
    EVP_DigestUpdate(CTX(ctx), bytes + offset, (size_t) len);                                  \
    (*env)->ReleasePrimitiveArrayCritical(env, message, bytes, JNI_ABORT);                      \
}

DIGEST_NATIVES(MD5, EVP_md5)
DIGEST_NATIVES(SHA256, EVP_sha256)
