/*
 * Stand-in for the game's native library libcookiefactory (engine and renderer), which is not
 * rebuilt here. Each native call of CookieFactoryLib writes one line with its name and arguments to
 * the Android log (tag "cookiefactory"). The only game state is whether a game screen is open, so
 * that back() can answer both ways: a touch down opens one, back() closes it.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define NATIVE(name) JNICALL Java_com_solnerel_cookiefactory_CookieFactoryLib_##name

static int ingamescreen;

static void logline(JNIEnv *env, const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "cookiefactory"), (*env)->NewStringUTF(env, line));
}

static void logstrings(JNIEnv *env, const char *prefix, jstring first, jstring second)
{
	const char *a = (*env)->GetStringUTFChars(env, first, NULL);
	const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
	logline(env, b ? "%s %s %s" : "%s %s", prefix, a, b);
	(*env)->ReleaseStringUTFChars(env, first, a);
	if (b)
	{
		(*env)->ReleaseStringUTFChars(env, second, b);
	}
}

JNIEXPORT void NATIVE(init)(JNIEnv *env, jclass c) { logline(env, "init"); }
JNIEXPORT void NATIVE(exit)(JNIEnv *env, jclass c) { logline(env, "exit"); }
JNIEXPORT void NATIVE(resume)(JNIEnv *env, jclass c, jboolean contextlost) { logline(env, "resume %s", contextlost ? "true" : "false"); }
JNIEXPORT void NATIVE(pause)(JNIEnv *env, jclass c, jboolean contextlost) { logline(env, "pause %s", contextlost ? "true" : "false"); }
JNIEXPORT void NATIVE(render)(JNIEnv *env, jclass c) { logline(env, "render"); }
JNIEXPORT void NATIVE(renderclear)(JNIEnv *env, jclass c) { logline(env, "renderclear"); }
JNIEXPORT void NATIVE(adshowing)(JNIEnv *env, jclass c, jstring adspace) { logstrings(env, "adshowing", adspace, NULL); }
JNIEXPORT void NATIVE(adnotshowing)(JNIEnv *env, jclass c, jstring adspace) { logstrings(env, "adnotshowing", adspace, NULL); }
JNIEXPORT void NATIVE(initsurface)(JNIEnv *env, jclass c, jint width, jint height) { logline(env, "initsurface %d %d", width, height); }
JNIEXPORT void NATIVE(savepath)(JNIEnv *env, jclass c, jstring path) { logstrings(env, "savepath", path, NULL); }
JNIEXPORT void NATIVE(setaudioframesize)(JNIEnv *env, jclass c, jint frames) { logline(env, "setaudioframesize %d", frames); }

JNIEXPORT void NATIVE(initdevice)(JNIEnv *env, jclass c, jint width, jint height, jstring osver, jstring model)
{
	char prefix[64];
	snprintf(prefix, sizeof prefix, "initdevice %d %d", width, height);
	logstrings(env, prefix, osver, model);
}

JNIEXPORT void NATIVE(touch)(JNIEnv *env, jclass c, jint action, jint pointerid, jfloat x, jfloat y)
{
	if (action == 0)
	{
		ingamescreen = 1;
	}
	logline(env, "touch %d %d %.1f %.1f", action, pointerid, x, y);
}

JNIEXPORT jboolean NATIVE(back)(JNIEnv *env, jclass c)
{
	jboolean exit = !ingamescreen;
	ingamescreen = 0;
	logline(env, "back %s", exit ? "true" : "false");
	return exit;
}
