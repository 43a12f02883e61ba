/*
 * Stand-in for the native "applypatch" library (libapplypatch.so) that
 * DownloadComponentService.upgradeByPatch calls and ExtractTask loads; the real one can't be had.
 * It applies a bsdiff patch file (patch type 0, the one the caller uses) to the source file into
 * the target file, handing the patching to Debian's bsdiff package (bspatch) and the md5 sums to
 * coreutils' md5sum. It checks the source against the md5 its caller passes before patching and
 * the target after; a failed step returns false and leaves no target behind.
 * Called as upgradeByPatch(source, sourceMd5, target, targetMd5, patchFile, type).
 */
#include <jni.h>
#include <spawn.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include <sys/wait.h>

extern char **environ;

/* Runs argv and waits for it; with out != NULL up to outlen-1 bytes of its stdout land in out. */
static int run(char *const argv[], char *out, size_t outlen) {
    int fds[2] = {-1, -1};
    posix_spawn_file_actions_t fa;
    pid_t pid;
    int status = -1;
    size_t n = 0;
    ssize_t r;
    if (out && pipe(fds) != 0) return -1;
    posix_spawn_file_actions_init(&fa);
    if (out) {
        posix_spawn_file_actions_adddup2(&fa, fds[1], 1);
        posix_spawn_file_actions_addclose(&fa, fds[0]);
    }
    if (posix_spawnp(&pid, argv[0], &fa, NULL, argv, environ) != 0) pid = -1;
    posix_spawn_file_actions_destroy(&fa);
    if (out) {
        close(fds[1]);
        while (n < outlen - 1 && (r = read(fds[0], out + n, outlen - 1 - n)) > 0) n += (size_t) r;
        out[n] = 0;
        close(fds[0]);
    }
    if (pid < 0 || waitpid(pid, &status, 0) < 0) return -1;
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

/* True when no md5 is asked for or the file's md5 is the one asked for. */
static int md5_matches(const char *path, const char *md5) {
    char out[256];
    char *argv[] = {"md5sum", "-b", (char *) path, NULL};
    if (md5 == NULL || md5[0] == 0) return 1;
    if (run(argv, out, sizeof out) != 0) return 0;
    return strlen(out) >= 32 && strlen(md5) == 32 && strncasecmp(out, md5, 32) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_galtenor_open_DownloadComponentService_upgradeByPatch(
        JNIEnv *env, jobject self, jstring jsource, jstring jsourceMd5, jstring jtarget,
        jstring jtargetMd5, jstring jpatch, jint type) {
    const char *source, *sourceMd5, *target, *targetMd5, *patch;
    jboolean ok = JNI_FALSE;
    (void) self;
    (void) type;
    if (jsource == NULL || jtarget == NULL || jpatch == NULL) return JNI_FALSE;
    source = (*env)->GetStringUTFChars(env, jsource, NULL);
    target = (*env)->GetStringUTFChars(env, jtarget, NULL);
    patch = (*env)->GetStringUTFChars(env, jpatch, NULL);
    sourceMd5 = jsourceMd5 ? (*env)->GetStringUTFChars(env, jsourceMd5, NULL) : NULL;
    targetMd5 = jtargetMd5 ? (*env)->GetStringUTFChars(env, jtargetMd5, NULL) : NULL;
    if (md5_matches(source, sourceMd5)) {
        char *argv[] = {"bspatch", (char *) source, (char *) target, (char *) patch, NULL};
        ok = run(argv, NULL, 0) == 0 && md5_matches(target, targetMd5);
        if (!ok) unlink(target);
    }
    if (targetMd5) (*env)->ReleaseStringUTFChars(env, jtargetMd5, targetMd5);
    if (sourceMd5) (*env)->ReleaseStringUTFChars(env, jsourceMd5, sourceMd5);
    (*env)->ReleaseStringUTFChars(env, jpatch, patch);
    (*env)->ReleaseStringUTFChars(env, jtarget, target);
    (*env)->ReleaseStringUTFChars(env, jsource, source);
    return ok;
}
