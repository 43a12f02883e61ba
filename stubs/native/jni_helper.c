/*
 * Stand-in for Unity's native jni-helper library (libjni-helper.so): it keeps the game dll folder
 * that BaseGameActivity hands over, where the Mono runtime would load the game's dlls from, and
 * returns it.
 */
#include <jni.h>
#include <string.h>

static char game_dll_dir[4096];

JNIEXPORT jstring JNICALL
Java_com_zenvorio_game_BaseGameActivity_SetGameDllDirPathJNI(JNIEnv *env, jobject self, jstring path)
{
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	if (s == NULL)
		return NULL;
	strncpy(game_dll_dir, s, sizeof(game_dll_dir) - 1);
	(*env)->ReleaseStringUTFChars(env, path, s);
	return (*env)->NewStringUTF(env, game_dll_dir);
}
