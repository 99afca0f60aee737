/*
 * Replacement for the maker's native SIP library "tssip", which can't be had: the natives of
 * jp.co.bramefen.talkspace.tssipJNI that the Java code reaches, handing the SIP work to
 * Sofia-SIP's nua. The stack runs on a thread of its own, bound to the loopback address; every
 * nua call is made on that thread (su_task_execute), and the call's state changes reach the
 * delegate given to Initialize through tssipJNI's SwigDirector callbacks.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <sofia-sip/nua.h>
#include <sofia-sip/nua_tag.h>
#include <sofia-sip/sip_header.h>
#include <sofia-sip/soa_tag.h>
#include <sofia-sip/su_wait.h>

#define LOCAL_URL "sip:127.0.0.1:*"
#define SDP_OFFER "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n" \
  "m=audio 40000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n"
#define MAX_AUTH_TRIES 3

/* The native side of a SIPControllerDelegate: a global reference to its Java object. */
typedef struct {
  jobject self;
  jboolean weak;
} delegate_t;

static JavaVM *jvm;
static jclass jni_class;
static jmethodID on_call_state_mid, on_call_media_state_mid;

/* Set once by Initialize; everything below them is touched on the stack's thread alone. */
static pthread_mutex_t start_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t started = PTHREAD_COND_INITIALIZER;
static int stack_started, stack_ready;
static su_root_t *root;
static nua_t *nua;

static JNIEnv *stack_env;
static delegate_t *current;
static nua_handle_t *call_nh, *reg_nh;
static int call_id, call_state, call_audio;
static char *auth_realm, *auth_user, *auth_passwd;
static int auth_tries;

static const char *audio_name(int active) {
  switch (active) {
  case SOA_ACTIVE_REJECTED: return "rejected";
  case SOA_ACTIVE_INACTIVE: return "inactive";
  case SOA_ACTIVE_SENDONLY: return "sendonly";
  case SOA_ACTIVE_RECVONLY: return "recvonly";
  case SOA_ACTIVE_SENDRECV: return "sendrecv";
  default: return "disabled";
  }
}

static void report(jmethodID mid, int state, const char *name) {
  jobject self;
  jstring text;
  if (current == NULL || (self = (*stack_env)->NewLocalRef(stack_env, current->self)) == NULL) {
    return;
  }
  text = (*stack_env)->NewStringUTF(stack_env, name);
  (*stack_env)->CallStaticVoidMethod(stack_env, jni_class, mid, self, call_id, state, text);
  if ((*stack_env)->ExceptionCheck(stack_env)) {
    (*stack_env)->ExceptionDescribe(stack_env);
    (*stack_env)->ExceptionClear(stack_env);
  }
  (*stack_env)->DeleteLocalRef(stack_env, text);
  (*stack_env)->DeleteLocalRef(stack_env, self);
}

/* Answers a digest challenge with the registration's credentials; realm "*" takes the challenge's. */
static void authenticate(nua_handle_t *nh, sip_t const *sip) {
  msg_auth_t const *au = sip->sip_www_authenticate ? sip->sip_www_authenticate : sip->sip_proxy_authenticate;
  char const *realm = au ? msg_params_find(au->au_params, "realm=") : NULL;
  char *auth;
  if (strcmp(auth_realm, "*") != 0 || realm == NULL) {
    auth = su_sprintf(NULL, "Digest:\"%s\":%s:%s", auth_realm, auth_user, auth_passwd);
  } else {
    auth = su_sprintf(NULL, "Digest:%s:%s:%s", realm, auth_user, auth_passwd);
  }
  nua_authenticate(nh, NUTAG_AUTH(auth), TAG_END());
  su_free(NULL, auth);
}

static void on_event(nua_event_t event, int status, char const *phrase, nua_t *n, nua_magic_t *magic,
                     nua_handle_t *nh, nua_hmagic_t *hmagic, sip_t const *sip, tagi_t tags[]) {
  int state, audio;
  switch (event) {
  case nua_r_register:
    if ((status == 401 || status == 407) && sip != NULL && auth_tries++ < MAX_AUTH_TRIES) {
      authenticate(nh, sip);
    } else if (status >= 200) {
      fprintf(stderr, "tssip: REGISTER %03d %s\n", status, phrase);
    }
    break;
  case nua_i_state:
    if (nh != call_nh) {
      break;
    }
    state = call_state;
    audio = call_audio;
    tl_gets(tags, NUTAG_CALLSTATE_REF(state), SOATAG_ACTIVE_AUDIO_REF(audio), TAG_END());
    if (state != call_state) {
      call_state = state;
      report(on_call_state_mid, state, nua_callstate_name(state));
    }
    if (audio != call_audio) {
      call_audio = audio;
      report(on_call_media_state_mid, audio, audio_name(audio));
    }
    break;
  case nua_i_terminated:
    if (nh == call_nh) {
      call_nh = NULL;
    }
    nua_handle_destroy(nh);
    break;
  default:
    break;
  }
}

static void *run_stack(void *arg) {
  su_root_t *r;
  (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&stack_env, NULL);
  su_init();
  r = su_root_create(NULL);
  pthread_mutex_lock(&start_lock);
  nua = r ? nua_create(r, on_event, NULL, NUTAG_URL(LOCAL_URL), TAG_END()) : NULL;
  root = r;
  stack_ready = 1;
  pthread_cond_signal(&started);
  pthread_mutex_unlock(&start_lock);
  if (nua != NULL) {
    su_root_run(r);
  }
  return NULL;
}

/* Runs fn(arg) on the stack's thread and gives its result; -1 where there is no stack. */
static int on_stack(int (*fn)(void *), void *arg) {
  int rv = -1;
  if (nua == NULL || su_task_execute(su_root_task(root), fn, arg, &rv) != 0) {
    return -1;
  }
  return rv;
}

static char *dup_string(JNIEnv *env, jstring s) {
  const char *utf;
  char *copy;
  if (s == NULL) {
    return strdup("");
  }
  utf = (*env)->GetStringUTFChars(env, s, NULL);
  copy = strdup(utf);
  (*env)->ReleaseStringUTFChars(env, s, utf);
  return copy;
}

JNIEXPORT void JNICALL Java_jp_co_bramefen_talkspace_tssipJNI_swig_1module_1init(JNIEnv *env, jclass cls) {
  (*env)->GetJavaVM(env, &jvm);
  jni_class = (*env)->NewGlobalRef(env, cls);
  on_call_state_mid = (*env)->GetStaticMethodID(env, cls, "SwigDirector_SIPControllerDelegate_on_call_state",
      "(Ljp/co/bramefen/talkspace/SIPControllerDelegate;IILjava/lang/String;)V");
  on_call_media_state_mid = (*env)->GetStaticMethodID(env, cls, "SwigDirector_SIPControllerDelegate_on_call_media_state",
      "(Ljp/co/bramefen/talkspace/SIPControllerDelegate;IILjava/lang/String;)V");
}

JNIEXPORT jlong JNICALL Java_jp_co_bramefen_talkspace_tssipJNI_new_1SIPControllerDelegate(JNIEnv *env, jclass cls) {
  return (jlong)(intptr_t)calloc(1, sizeof(delegate_t));
}

static void drop_self(JNIEnv *env, delegate_t *d) {
  if (d->self == NULL) {
    return;
  }
  if (d->weak) {
    (*env)->DeleteWeakGlobalRef(env, d->self);
  } else {
    (*env)->DeleteGlobalRef(env, d->self);
  }
  d->self = NULL;
}

static void set_self(JNIEnv *env, delegate_t *d, jobject obj, jboolean weak) {
  jobject self = weak ? (*env)->NewWeakGlobalRef(env, obj) : (*env)->NewGlobalRef(env, obj);
  drop_self(env, d);
  d->self = self;
  d->weak = weak;
}

static int forget_delegate(void *d) {
  if (current == d) {
    current = NULL;
  }
  return 0;
}

JNIEXPORT void JNICALL Java_jp_co_bramefen_talkspace_tssipJNI_delete_1SIPControllerDelegate(JNIEnv *env, jclass cls, jlong cptr) {
  delegate_t *d = (delegate_t *)(intptr_t)cptr;
  on_stack(forget_delegate, d);
  drop_self(env, d);
  free(d);
}

JNIEXPORT void JNICALL Java_jp_co_bramefen_talkspace_tssipJNI_SIPControllerDelegate_1director_1connect(
    JNIEnv *env, jclass cls, jobject obj, jlong cptr, jboolean mem_own, jboolean weak_global) {
  set_self(env, (delegate_t *)(intptr_t)cptr, obj, weak_global);
}

/* Java taking ownership holds its object weakly; releasing it, strongly. */
JNIEXPORT void JNICALL Java_jp_co_bramefen_talkspace_tssipJNI_SIPControllerDelegate_1change_1ownership(
    JNIEnv *env, jclass cls, jobject obj, jlong cptr, jboolean take_or_release) {
  set_self(env, (delegate_t *)(intptr_t)cptr, obj, take_or_release);
}

/* The base delegate's callbacks do nothing. */
JNIEXPORT void JNICALL Java_jp_co_bramefen_talkspace_tssipJNI_SIPControllerDelegate_1on_1call_1state(
    JNIEnv *env, jclass cls, jlong cptr, jobject obj, jint call, jint state, jstring text) {
}

JNIEXPORT void JNICALL Java_jp_co_bramefen_talkspace_tssipJNI_SIPControllerDelegate_1on_1call_1stateSwigExplicitSIPControllerDelegate(
    JNIEnv *env, jclass cls, jlong cptr, jobject obj, jint call, jint state, jstring text) {
}

JNIEXPORT void JNICALL Java_jp_co_bramefen_talkspace_tssipJNI_SIPControllerDelegate_1on_1call_1media_1state(
    JNIEnv *env, jclass cls, jlong cptr, jobject obj, jint call, jint state, jstring text) {
}

JNIEXPORT void JNICALL Java_jp_co_bramefen_talkspace_tssipJNI_SIPControllerDelegate_1on_1call_1media_1stateSwigExplicitSIPControllerDelegate(
    JNIEnv *env, jclass cls, jlong cptr, jobject obj, jint call, jint state, jstring text) {
}

static int set_delegate(void *d) {
  current = d;
  return 0;
}

/* Starts the stack on its first call; each call keeps the newest delegate. */
JNIEXPORT jint JNICALL Java_jp_co_bramefen_talkspace_tssipJNI_SIPController_1Initialize(JNIEnv *env, jclass cls, jlong cptr, jobject delegate) {
  pthread_t thread;
  pthread_mutex_lock(&start_lock);
  if (!stack_started && pthread_create(&thread, NULL, run_stack, NULL) == 0) {
    stack_started = 1;
    pthread_detach(thread);
    while (!stack_ready) {
      pthread_cond_wait(&started, &start_lock);
    }
  }
  pthread_mutex_unlock(&start_lock);
  return on_stack(set_delegate, (void *)(intptr_t)cptr);
}

typedef struct {
  char *self_id, *registrar, *realm, *user, *passwd;
} registration_t;

static int register_self(void *arg) {
  registration_t *r = arg;
  if (reg_nh != NULL) {
    nua_handle_destroy(reg_nh);
  }
  free(auth_realm);
  free(auth_user);
  free(auth_passwd);
  auth_realm = r->realm;
  auth_user = r->user;
  auth_passwd = r->passwd;
  auth_tries = 0;
  reg_nh = nua_handle(nua, NULL, SIPTAG_TO_STR(r->self_id), SIPTAG_FROM_STR(r->self_id), TAG_END());
  nua_register(reg_nh, NUTAG_REGISTRAR(r->registrar), TAG_END());
  return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_bramefen_talkspace_tssipJNI_SIPController_1registerSelf(
    JNIEnv *env, jclass cls, jstring self_id, jstring registrar, jstring realm, jstring user, jstring passwd) {
  registration_t r = { dup_string(env, self_id), dup_string(env, registrar), dup_string(env, realm),
                       dup_string(env, user), dup_string(env, passwd) };
  int rv = on_stack(register_self, &r);
  free(r.self_id);
  free(r.registrar);
  if (rv != 0) {
    free(r.realm);
    free(r.user);
    free(r.passwd);
  }
  return rv;
}

static int call_to(void *url) {
  if (call_nh != NULL) {
    return -1;
  }
  call_nh = nua_handle(nua, NULL, SIPTAG_TO_STR(url), TAG_END());
  call_id++;
  call_state = nua_callstate_init;
  call_audio = SOA_ACTIVE_DISABLED;
  nua_invite(call_nh, SOATAG_USER_SDP_STR(SDP_OFFER), TAG_END());
  return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_bramefen_talkspace_tssipJNI_SIPController_1callTo(JNIEnv *env, jclass cls, jstring url) {
  char *u = dup_string(env, url);
  int rv = on_stack(call_to, u);
  free(u);
  return rv;
}

/* Before an answer the INVITE is cancelled; after it, the call is ended with BYE. */
static int hangup_call(void *unused) {
  if (call_nh == NULL || call_state >= nua_callstate_terminating) {
    return 0;
  }
  if (call_state < nua_callstate_completing) {
    nua_cancel(call_nh, TAG_END());
  } else {
    nua_bye(call_nh, TAG_END());
  }
  return 0;
}

JNIEXPORT void JNICALL Java_jp_co_bramefen_talkspace_tssipJNI_SIPController_1hangupCall(JNIEnv *env, jclass cls) {
  on_stack(hangup_call, NULL);
}
