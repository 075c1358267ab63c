/*
 * liblogdog: the native side of com.rentatro.kms.logdog.NativeLib.
 * initCrashListener installs SIGSEGV and SIGABRT handlers that only record the signal number;
 * checkSignalAndHandle (polled every second from Java) hands a recorded signal to the static
 * NativeLib.handleSignal(int, String), which reports it and ends the process.
 * Faults that belong to the VM are passed on to the handler that was there before (the VM keeps
 * its own handlers only when libjsig.so is preloaded; then faults reach this handler only after
 * the VM has declined them).
 */
#include <jni.h>
#include <signal.h>
#include <unistd.h>

#define ALT_STACK_SIZE (64 * 1024)
#define HOLD_SECONDS 10

static volatile sig_atomic_t caught_signal = 0;
static struct sigaction old_segv, old_abrt;
static char alt_stack[ALT_STACK_SIZE];
static int installed = 0;

static void on_signal(int sig, siginfo_t *info, void *context) {
    struct sigaction *old = sig == SIGSEGV ? &old_segv : &old_abrt;
    int sent = info->si_code == SI_USER || info->si_code == SI_TKILL;
    int i;

    if (!sent && old->sa_handler != SIG_DFL && old->sa_handler != SIG_IGN) {
        /* a fault that is not ours: let the previous handler deal with it */
        if (old->sa_flags & SA_SIGINFO) {
            old->sa_sigaction(sig, info, context);
        } else {
            old->sa_handler(sig);
        }
        return;
    }
    caught_signal = sig;
    if (sent && info->si_pid != getpid()) {
        return; /* kill from another process: nothing faults again, so carry on */
    }
    /* A fault repeats, and abort() raises again, once this returns: hold the thread while Java
       reports the signal and ends the process. Should that not happen in time (the VM may be
       waiting for this very thread), put the old handlers back and let the signal take its course. */
    for (i = 0; i < HOLD_SECONDS; i++) {
        sleep(1);
    }
    sigaction(SIGSEGV, &old_segv, NULL);
    sigaction(SIGABRT, &old_abrt, NULL);
}

JNIEXPORT void JNICALL Java_com_rentatro_kms_logdog_NativeLib_initCrashListener(JNIEnv *env, jobject thiz) {
    stack_t stack;
    struct sigaction action;

    if (installed) {
        return;
    }
    installed = 1;
    stack.ss_sp = alt_stack;
    stack.ss_size = ALT_STACK_SIZE;
    stack.ss_flags = 0;
    sigaltstack(&stack, NULL);

    action.sa_sigaction = on_signal;
    action.sa_flags = SA_SIGINFO | SA_ONSTACK;
    sigemptyset(&action.sa_mask);
    sigaction(SIGSEGV, &action, &old_segv);
    sigaction(SIGABRT, &action, &old_abrt);
}

JNIEXPORT void JNICALL Java_com_rentatro_kms_logdog_NativeLib_checkSignalAndHandle(JNIEnv *env, jobject thiz) {
    int sig = caught_signal;
    jclass cls;
    jmethodID handleSignal;

    if (sig == 0) {
        return;
    }
    caught_signal = 0;
    /* the instance's own class, so the call stays in the class loader that loaded this library */
    cls = (*env)->GetObjectClass(env, thiz);
    handleSignal = (*env)->GetStaticMethodID(env, cls, "handleSignal", "(ILjava/lang/String;)V");
    if (handleSignal == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, cls, handleSignal, sig,
                                 (*env)->NewStringUTF(env, sig == SIGSEGV ? "SIGSEGV" : "SIGABRT"));
}
