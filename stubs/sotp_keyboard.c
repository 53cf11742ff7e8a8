/*
 * Stand-in for the vendor's native library behind com.jallanex.sotp.KeyBoard (on a phone the
 * vendor's takes its place). getEncPassword gives Base64 of the digits shifted by a random key map.
 */
#include <jni.h>
#include <stdio.h>

#define MAX_DIGITS 64
#define MAP_LENGTH 16

static unsigned char digits[MAX_DIGITS];
static int count;
static unsigned char keyMap[MAP_LENGTH];

JNIEXPORT void JNICALL Java_com_jallanex_sotp_KeyBoard_inputNum(JNIEnv *env, jclass cls, jint keyValue) {
    if (count < MAX_DIGITS) {
        digits[count++] = (unsigned char) keyValue;
    }
}

JNIEXPORT void JNICALL Java_com_jallanex_sotp_KeyBoard_deletNum(JNIEnv *env, jclass cls) {
    if (count > 0) {
        digits[--count] = 0;
    }
}

JNIEXPORT void JNICALL Java_com_jallanex_sotp_KeyBoard_FreshKeyMap(JNIEnv *env, jclass cls) {
    FILE *random = fopen("/dev/urandom", "rb");
    if (random != NULL) {
        fread(keyMap, 1, MAP_LENGTH, random);
        fclose(random);
    }
    for (int i = 0; i < MAX_DIGITS; i++) {
        digits[i] = 0;
    }
    count = 0;
}

JNIEXPORT jstring JNICALL Java_com_jallanex_sotp_KeyBoard_getEncPassword(JNIEnv *env, jclass cls, jint length) {
    static const char alphabet[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    unsigned char sealed[MAX_DIGITS];
    char text[(MAX_DIGITS + 2) / 3 * 4 + 1];
    int n = length < 0 ? 0 : length > count ? count : length;
    int out = 0;
    for (int i = 0; i < n; i++) {
        sealed[i] = (unsigned char) (digits[i] + keyMap[i % MAP_LENGTH]);
    }
    for (int i = 0; i < n; i += 3) {
        unsigned int block = sealed[i] << 16 | (i + 1 < n ? sealed[i + 1] << 8 : 0) | (i + 2 < n ? sealed[i + 2] : 0);
        text[out++] = alphabet[block >> 18 & 63];
        text[out++] = alphabet[block >> 12 & 63];
        text[out++] = i + 1 < n ? alphabet[block >> 6 & 63] : '=';
        text[out++] = i + 2 < n ? alphabet[block & 63] : '=';
    }
    text[out] = '\0';
    return (*env)->NewStringUTF(env, text);
}
