/*
 * Stand-in for libfish, the game's native engine, which is not part of this project.
 * It implements every native method of FishingKing, DemoGLSurfaceView, DemoRenderer and
 * GLMediaPlayer and draws nothing: each call is appended, with its arguments, as one line to the
 * file named by the FISH_CALLS environment variable (fish-calls.log by default), so a run can see
 * what the engine received. Pause is always allowed (nativeCanInterrupt answers 1), and the sound
 * count is the number of raw_NNN.ogg files in the game's sound folder.
 */
#include <jni.h>
#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PKG(cls, name) Java_com_solsatra_android_ANMP_GloftFSKG_ML_##cls##_##name
#define SOUND_DIR "/sdcard/solsatra/games/FishingKing/data/sound/"

static void record(const char *fmt, ...)
{
    const char *path = getenv("FISH_CALLS");
    FILE *f = fopen(path ? path : "fish-calls.log", "a");
    va_list ap;
    if (!f)
        return;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

/* FishingKing */
JNIEXPORT void JNICALL PKG(FishingKing, nativeAccelerator)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z)
{ record("nativeAccelerator %g %g %g", x, y, z); }

JNIEXPORT jint JNICALL PKG(FishingKing, nativeCanInterrupt)(JNIEnv *env, jclass c)
{ record("nativeCanInterrupt"); return 1; }

JNIEXPORT void JNICALL PKG(FishingKing, nativeOnKeyDown)(JNIEnv *env, jclass c, jint key)
{ record("nativeOnKeyDown %d", key); }

JNIEXPORT void JNICALL PKG(FishingKing, nativeOnKeyUp)(JNIEnv *env, jclass c, jint key)
{ record("nativeOnKeyUp %d", key); }

JNIEXPORT void JNICALL PKG(FishingKing, nativeOrientation)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z)
{ record("nativeOrientation %g %g %g", x, y, z); }

JNIEXPORT void JNICALL PKG(FishingKing, nativeGetInfo)(JNIEnv *env, jclass c, jstring country, jstring id, jstring model, jstring os)
{
    jstring args[4] = { country, id, model, os };
    const char *s[4];
    int i;
    for (i = 0; i < 4; i++)
        s[i] = args[i] ? (*env)->GetStringUTFChars(env, args[i], NULL) : "null";
    record("nativeGetInfo %s %s %s %s", s[0], s[1], s[2], s[3]);
    for (i = 0; i < 4; i++)
        if (args[i])
            (*env)->ReleaseStringUTFChars(env, args[i], s[i]);
}

/* DemoRenderer */
JNIEXPORT void JNICALL PKG(DemoRenderer, nativeInit)(JNIEnv *env, jclass c, jint w, jint h, jint res)
{ record("nativeInit %d %d %d", w, h, res); }

JNIEXPORT void JNICALL PKG(DemoRenderer, nativeResize)(JNIEnv *env, jclass c, jint w, jint h)
{ record("nativeResize %d %d", w, h); }

JNIEXPORT void JNICALL PKG(DemoRenderer, nativeRender)(JNIEnv *env, jclass c)
{ record("nativeRender"); }

JNIEXPORT void JNICALL PKG(DemoRenderer, nativeDone)(JNIEnv *env, jclass c)
{ record("nativeDone"); }

/* DemoGLSurfaceView */
JNIEXPORT void JNICALL PKG(DemoGLSurfaceView, nativeOnTouch)(JNIEnv *env, jclass c, jint ev, jint x, jint y, jint id)
{ record("nativeOnTouch %d %d %d %d", ev, x, y, id); }

JNIEXPORT void JNICALL PKG(DemoGLSurfaceView, nativePause)(JNIEnv *env, jclass c)
{ record("nativePause"); }

JNIEXPORT void JNICALL PKG(DemoGLSurfaceView, nativeResume)(JNIEnv *env, jclass c)
{ record("nativeResume"); }

/* GLMediaPlayer */
JNIEXPORT jint JNICALL PKG(GLMediaPlayer, nativeGetTotalSounds)(JNIEnv *env, jclass c)
{
    DIR *dir = opendir(SOUND_DIR);
    struct dirent *e;
    int n = 0, idx;
    char tail;
    if (dir) {
        while ((e = readdir(dir)) != NULL)
            if (strlen(e->d_name) == 11 && sscanf(e->d_name, "raw_%3d.og%c", &idx, &tail) == 2 && tail == 'g')
                n++;
        closedir(dir);
    }
    record("nativeGetTotalSounds %d", n);
    return n;
}

JNIEXPORT jint JNICALL PKG(GLMediaPlayer, nativeGetTotalSoundsOfSameInstance)(JNIEnv *env, jclass c)
{ record("nativeGetTotalSoundsOfSameInstance"); return 1; }

JNIEXPORT void JNICALL PKG(GLMediaPlayer, nativeInit)(JNIEnv *env, jclass c, jint path)
{ record("nativeInit %d", path); }

JNIEXPORT void JNICALL PKG(GLMediaPlayer, nativeSetStopOnMusic)(JNIEnv *env, jclass c, jint index)
{ record("nativeSetStopOnMusic %d", index); }
