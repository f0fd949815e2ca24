/*
 * Stand-in for the device's native SIP/media stack (libtp2 and the libraries loaded beside it),
 * which can't be had. It implements the native methods of TPJniManager and SipSimpleManager as a
 * plain local device: it keeps registration, call ids and states, contacts and own presence, and
 * answers through the Java callbacks the app already has, from a thread of its own. No SIP goes on
 * the wire: a started call rings and is answered, and every request reports back at once.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define STEP 50      /* ms between dependent callbacks */
#define RING_MS 1000 /* ringing time of an outgoing call before the answer */
#define MAX_CALLS 32
#define MAX_CONTACTS 256

enum { FREE, CREATED, RINGING, ACTIVE, HELD };

static JavaVM *vm;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;

static struct { int id, state, video, muted; } calls[MAX_CALLS];
static int next_id, connected, configured, speaker, volume = 65535, camera, native_log;
static char own_user[128], own_domain[128], own_uri[300];
static char audio_codec[64], video_codec[64], resolution[32], fps[16];

static struct { char uri[256], name[256]; int used, blocked; } contacts[MAX_CONTACTS];
static char open_chats[16][256];
static int settings_version;
static char etag[128], xdm_etag[128], presence_doc[1024];

/* ---- callback queue, served by one attached thread ---- */

typedef struct ev {
	long long due;
	jobject obj;
	jmethodID mid;
	jvalue args[4];
	jobject refs[4];
	int nrefs, call, need, set;
	struct ev *next;
} ev;

static ev *queue;
static pthread_t worker;
static int worker_started;

static long long now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_REALTIME, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static int find_call(int id) {
	for (int i = 0; i < MAX_CALLS; i++)
		if (calls[i].state != FREE && calls[i].id == id) return i;
	return -1;
}

static void *run_events(void *unused) {
	JNIEnv *env;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	for (;;) {
		pthread_mutex_lock(&mu);
		while (!queue || queue->due > now_ms()) {
			if (!queue) {
				pthread_cond_wait(&cv, &mu);
			} else {
				struct timespec ts = { queue->due / 1000, (queue->due % 1000) * 1000000 };
				pthread_cond_timedwait(&cv, &mu, &ts);
			}
		}
		ev *e = queue;
		queue = e->next;
		/* an event bound to a call state fires only if the call is still in it (e.g. not hung up) */
		int fire = 1;
		if (e->need != FREE) {
			int i = find_call(e->call);
			fire = i >= 0 && calls[i].state == e->need;
			if (fire && e->set != FREE) calls[i].state = e->set;
		}
		pthread_mutex_unlock(&mu);
		if (fire) {
			(*env)->CallVoidMethodA(env, e->obj, e->mid, e->args);
			if ((*env)->ExceptionCheck(env)) {
				(*env)->ExceptionDescribe(env);
				(*env)->ExceptionClear(env);
			}
		}
		for (int i = 0; i < e->nrefs; i++) (*env)->DeleteGlobalRef(env, e->refs[i]);
		(*env)->DeleteGlobalRef(env, e->obj);
		free(e);
	}
	return NULL;
}

/* Queues obj.name(args) after delay ms; args follow sig (I, Z, J or an object). When need is set,
   the event fires only while call `call` is in state need, and moves it to state set. */
static void post_if(JNIEnv *env, jobject obj, int delay, int call, int need, int set,
		const char *name, const char *sig, ...) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	if (!mid) {
		(*env)->ExceptionClear(env);
		fprintf(stderr, "tp2 stand-in: no method %s%s\n", name, sig);
		return;
	}
	ev *e = calloc(1, sizeof(ev));
	e->obj = (*env)->NewGlobalRef(env, obj);
	e->mid = mid;
	e->call = call;
	e->need = need;
	e->set = set;
	va_list ap;
	va_start(ap, sig);
	int n = 0;
	for (const char *p = sig + 1; *p != ')'; p++, n++) {
		if (*p == 'I') e->args[n].i = va_arg(ap, int);
		else if (*p == 'Z') e->args[n].z = (jboolean) va_arg(ap, int);
		else if (*p == 'J') e->args[n].j = va_arg(ap, jlong);
		else {
			jobject o = va_arg(ap, jobject);
			e->args[n].l = o ? (e->refs[e->nrefs++] = (*env)->NewGlobalRef(env, o)) : NULL;
			if (*p == 'L') p = strchr(p, ';');
		}
	}
	va_end(ap);
	pthread_mutex_lock(&mu);
	if (!worker_started) {
		(*env)->GetJavaVM(env, &vm);
		pthread_create(&worker, NULL, run_events, NULL);
		pthread_detach(worker);
		worker_started = 1;
	}
	e->due = now_ms() + delay;
	ev **q = &queue;
	while (*q && (*q)->due <= e->due) q = &(*q)->next;
	e->next = *q;
	*q = e;
	pthread_cond_signal(&cv);
	pthread_mutex_unlock(&mu);
}

#define post(env, obj, delay, name, sig, ...) post_if(env, obj, delay, -1, FREE, FREE, name, sig, ##__VA_ARGS__)

static void copy_str(JNIEnv *env, jstring s, char *out, size_t len) {
	out[0] = 0;
	if (!s) return;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, len, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

/* Text of the first <tag> at or after p, or "" */
static void xml_text(const char *p, const char *tag, char *out, size_t len) {
	char open[64];
	out[0] = 0;
	snprintf(open, sizeof open, "<%s>", tag);
	if (!p || !(p = strstr(p, open))) return;
	p += strlen(open);
	const char *end = strchr(p, '<');
	if (end) snprintf(out, len, "%.*s", (int) (end - p), p);
}

/* first codec of a comma/space separated list */
static void first_item(JNIEnv *env, jstring list, char *out, size_t len) {
	copy_str(env, list, out, len);
	out[strcspn(out, ", ;")] = 0;
}

/* ---- TPJniManager ---- */

#define TP(ret, name) JNIEXPORT ret JNICALL Java_com_belrito_android_common_jni_TPJniManager_##name

/* (configXml, logsDir): the SIP account comes from the configuration's <sip> element */
TP(void, init)(JNIEnv *env, jobject thiz, jstring configXml, jstring logsDir) {
	if (!configXml) return;
	const char *xml = (*env)->GetStringUTFChars(env, configXml, NULL);
	const char *sip = strstr(xml, "<sip>");
	if (!sip) sip = strstr(xml, "<sip ");
	pthread_mutex_lock(&mu);
	xml_text(sip, "domain", own_domain, sizeof own_domain);
	xml_text(sip ? strstr(sip, "<credentials") : NULL, "username", own_user, sizeof own_user);
	snprintf(own_uri, sizeof own_uri, "sip:%s@%s", own_user, own_domain);
	configured = 1;
	pthread_mutex_unlock(&mu);
	(*env)->ReleaseStringUTFChars(env, configXml, xml);
}

TP(void, unload)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	configured = connected = 0;
	memset(calls, 0, sizeof calls);
	pthread_mutex_unlock(&mu);
}

/* The real stack runs its event loop here; the stand-in's loop is its callback thread. */
TP(void, runTP)(JNIEnv *env, jobject thiz, jobject srvRecords) {}

/* Registers the account given to init; without a SIP user name the registration fails. */
TP(jboolean, connectSip)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	int ok = configured && own_user[0];
	connected = ok;
	pthread_mutex_unlock(&mu);
	post(env, thiz, STEP, ok ? "onConnected" : "onConnectionFailed", "()V");
	return ok;
}

TP(void, disconnectSip)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	connected = 0;
	memset(calls, 0, sizeof calls);
	pthread_mutex_unlock(&mu);
	post(env, thiz, STEP, "onDisconnected", "()V");
}

TP(void, internetUnavailable)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	int was = connected;
	connected = 0;
	pthread_mutex_unlock(&mu);
	if (was) post(env, thiz, STEP, "onConnectionLost", "()V");
}

TP(jboolean, isSipConnected)(JNIEnv *env, jobject thiz) {
	return connected;
}

TP(jint, createOutgoingCall)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	int id = -1;
	for (int i = 0; i < MAX_CALLS; i++) {
		if (calls[i].state == FREE) {
			id = next_id++;
			calls[i].id = id;
			calls[i].state = CREATED;
			calls[i].video = calls[i].muted = 0;
			break;
		}
	}
	pthread_mutex_unlock(&mu);
	return id;
}

/* Rings the callee, which answers after RING_MS unless the call ended meanwhile. */
static jboolean start_call(JNIEnv *env, jobject thiz, int id, jstring uri, int video) {
	pthread_mutex_lock(&mu);
	int i = find_call(id);
	int ok = connected && uri && (*env)->GetStringUTFLength(env, uri) > 0 && i >= 0
			&& calls[i].state == CREATED;
	if (ok) {
		calls[i].state = RINGING;
		calls[i].video = video;
	}
	pthread_mutex_unlock(&mu);
	if (ok) {
		post(env, thiz, 0, "startRingBack", "()V");
		post_if(env, thiz, RING_MS, id, RINGING, ACTIVE, "onOutgoingCallAnswered",
				"(IZLjava/lang/String;Ljava/lang/String;)V", id, video, NULL, NULL);
		post_if(env, thiz, RING_MS + STEP, id, ACTIVE, ACTIVE, "stopRing", "()V");
	}
	return ok;
}

TP(jboolean, startOutgoingAudioCall)(JNIEnv *env, jobject thiz, jint id, jstring uri) {
	return start_call(env, thiz, id, uri, 0);
}

TP(jboolean, startOutgoingVideoCall)(JNIEnv *env, jobject thiz, jint id, jstring uri) {
	return start_call(env, thiz, id, uri, 1);
}

/* An incoming call comes from outside the stand-in, so an unknown id is taken as that call. */
static jboolean accept_call(JNIEnv *env, jobject thiz, int id, int video) {
	pthread_mutex_lock(&mu);
	int i = find_call(id);
	for (int j = 0; i < 0 && j < MAX_CALLS; j++)
		if (calls[j].state == FREE) calls[i = j].id = id;
	if (i >= 0) {
		calls[i].state = ACTIVE;
		calls[i].video = video;
	}
	pthread_mutex_unlock(&mu);
	if (i < 0) return JNI_FALSE;
	post(env, thiz, 0, "stopRing", "()V");
	post(env, thiz, STEP, "onIncomingCallAcceptedSuccess", "(I)V", id);
	return JNI_TRUE;
}

TP(jboolean, acceptIncomingAudioCall)(JNIEnv *env, jobject thiz, jint id) {
	return accept_call(env, thiz, id, 0);
}

TP(jboolean, acceptIncomingVideoCall)(JNIEnv *env, jobject thiz, jint id) {
	return accept_call(env, thiz, id, 1);
}

static void end_call(int id) {
	pthread_mutex_lock(&mu);
	int i = find_call(id);
	if (i >= 0) calls[i].state = FREE;
	pthread_mutex_unlock(&mu);
}

TP(void, stopCall)(JNIEnv *env, jobject thiz, jint id) { end_call(id); }

TP(void, hangupCall)(JNIEnv *env, jobject thiz, jint id) { end_call(id); }

TP(void, rejectCall)(JNIEnv *env, jobject thiz, jint id) {
	end_call(id);
	post(env, thiz, 0, "stopRing", "()V");
}

/* Moves call id from state `from` to `to`; returns whether it was in `from` */
static int move_call(int id, int from, int to) {
	pthread_mutex_lock(&mu);
	int i = find_call(id);
	int ok = i >= 0 && calls[i].state == from;
	if (ok) calls[i].state = to;
	pthread_mutex_unlock(&mu);
	return ok;
}

TP(jboolean, holdCall)(JNIEnv *env, jobject thiz, jint id) {
	int ok = move_call(id, ACTIVE, HELD);
	if (ok) post(env, thiz, STEP, "onCallUpdated", "(I)V", id);
	return ok;
}

TP(jboolean, resumeCall)(JNIEnv *env, jobject thiz, jint id) {
	int ok = move_call(id, HELD, ACTIVE);
	if (ok) post(env, thiz, STEP, "onCallUpdated", "(I)V", id);
	return ok;
}

TP(void, holdCallWithListener)(JNIEnv *env, jobject thiz, jint id, jobject listener) {
	if (move_call(id, ACTIVE, HELD)) {
		post(env, listener, 0, "operationSuccessed", "()V");
		post(env, thiz, STEP, "onCallUpdated", "(I)V", id);
	} else {
		post(env, listener, 0, "operationFailed", "()V");
	}
}

TP(void, muteCall)(JNIEnv *env, jobject thiz, jint id, jboolean mute) {
	pthread_mutex_lock(&mu);
	int i = find_call(id);
	if (i >= 0) calls[i].muted = mute;
	pthread_mutex_unlock(&mu);
}

/* Video is only up- or downgraded on an established call. */
static int set_video(int id, int video) {
	pthread_mutex_lock(&mu);
	int i = find_call(id);
	int ok = i >= 0 && calls[i].state == ACTIVE;
	if (ok) calls[i].video = video;
	pthread_mutex_unlock(&mu);
	return ok;
}

TP(void, addVideo)(JNIEnv *env, jobject thiz, jint id) {
	post(env, thiz, STEP, set_video(id, 1) ? "onUpgradeToVideoAccepted" : "onDowngradeToAudio", "(I)V", id);
}

TP(void, removeVideo)(JNIEnv *env, jobject thiz, jint id) { set_video(id, 0); }

TP(void, acceptVideoInvite)(JNIEnv *env, jobject thiz, jint id) { set_video(id, 1); }

TP(void, rejectVideoInvite)(JNIEnv *env, jobject thiz, jint id) {}

/* dst is -1 for a blind transfer; a transferred call leaves this device. */
TP(void, transferCall)(JNIEnv *env, jobject thiz, jint src, jint dst, jstring uri) {
	pthread_mutex_lock(&mu);
	int i = find_call(src), j = dst >= 0 ? find_call(dst) : -1;
	int ok = i >= 0 && calls[i].state >= ACTIVE && (dst < 0 || j >= 0)
			&& uri && (*env)->GetStringUTFLength(env, uri) > 0;
	if (ok) {
		calls[i].state = FREE;
		if (j >= 0) calls[j].state = FREE;
	}
	pthread_mutex_unlock(&mu);
	if (!ok) {
		post(env, thiz, STEP, "onTransferFailed", "()V");
		return;
	}
	post(env, thiz, STEP, "onCallTerminated", "(I)V", src);
	if (dst >= 0) post(env, thiz, 2 * STEP, "onCallTerminated", "(I)V", dst);
}

static int call_up(JNIEnv *env, int id, jstring uri) {
	pthread_mutex_lock(&mu);
	int i = find_call(id);
	int ok = connected && i >= 0 && calls[i].state >= ACTIVE && uri && (*env)->GetStringUTFLength(env, uri) > 0;
	pthread_mutex_unlock(&mu);
	return ok;
}

TP(void, createConference)(JNIEnv *env, jobject thiz, jint src, jstring uri) {
	post(env, thiz, STEP, call_up(env, src, uri) ? "onConferenceCreateSuccess" : "onConferenceCreateFailed", "()V");
}

TP(void, addParticipantToConference)(JNIEnv *env, jobject thiz, jint id, jstring uri) {
	post(env, thiz, STEP, call_up(env, id, uri) ? "onConferenceParticipantAddSuccess"
			: "onConferenceParticipantAddFailed", "()V");
}

/* The level applies to the established call. */
TP(void, sendSecurityClassificationLevel)(JNIEnv *env, jobject thiz, jstring level) {
	pthread_mutex_lock(&mu);
	int id = -1;
	for (int i = 0; i < MAX_CALLS && id < 0; i++)
		if (calls[i].state == ACTIVE) id = calls[i].id;
	pthread_mutex_unlock(&mu);
	if (id >= 0 && level)
		post(env, thiz, STEP, "onInCallSecurityClassificationChanged", "(Ljava/lang/String;I)V", level, id);
	else
		post(env, thiz, STEP, "onSecurityClassificationLevelModifyFailed", "()V");
}

TP(void, StartCallRecording)(JNIEnv *env, jobject thiz, jint id) { post(env, thiz, STEP, "onRecordingStarted", "()V"); }
TP(void, StopCallRecording)(JNIEnv *env, jobject thiz, jint id) { post(env, thiz, STEP, "onRecordingStopped", "()V"); }
TP(void, PauseCallRecording)(JNIEnv *env, jobject thiz, jint id) { post(env, thiz, STEP, "onRecordingPaused", "()V"); }
TP(void, ResumeCallRecording)(JNIEnv *env, jobject thiz, jint id) { post(env, thiz, STEP, "onRecordingStarted", "()V"); }

/* A digit goes out in an established call's media; with logging on, the stack logs it through onLog. */
TP(void, sendDTMF)(JNIEnv *env, jobject thiz, jint id, jint digit, jboolean audible) {
	pthread_mutex_lock(&mu);
	int i = find_call(id);
	int ok = i >= 0 && calls[i].state == ACTIVE && native_log;
	pthread_mutex_unlock(&mu);
	if (!ok) return;
	char msg[64];
	snprintf(msg, sizeof msg, "DTMF %c call %d", (char) digit, id);
	post(env, thiz, 0, "onLog", "(Ljava/lang/String;Ljava/lang/String;)V",
			(*env)->NewStringUTF(env, msg), (*env)->NewStringUTF(env, "i"));
}
TP(jboolean, setReceivingArea)(JNIEnv *env, jobject thiz, jint id, jint x, jint y, jint w, jint h) { return JNI_TRUE; }
TP(jboolean, rotateCamera)(JNIEnv *env, jobject thiz, jint id, jint orientation, jboolean local) { return JNI_TRUE; }
TP(jboolean, swapCamera)(JNIEnv *env, jobject thiz, jint id) { camera = !camera; return JNI_TRUE; }
TP(jint, getCurrentCameraId)(JNIEnv *env, jobject thiz) { return camera; }
TP(jboolean, getSpeakerOn)(JNIEnv *env, jobject thiz) { return speaker; }
TP(void, setSpeakerOn)(JNIEnv *env, jobject thiz, jboolean on) { speaker = on; }
/* The app sets the volume as a gain 0..65535 and reads it back as a step 0..5. */
TP(jint, getVolume)(JNIEnv *env, jobject thiz) { return (volume * 5 + 32767) / 65535; }
TP(void, setVolume)(JNIEnv *env, jobject thiz, jint v) { volume = v; }

/* Call media info: the negotiated values are the first configured ones. */
TP(jstring, getCallVideoResolution)(JNIEnv *env, jobject thiz, jint id) { return (*env)->NewStringUTF(env, resolution); }
TP(jstring, getCallVideoFPS)(JNIEnv *env, jobject thiz, jint id) { return (*env)->NewStringUTF(env, fps); }
TP(jstring, getCallAudioCodec)(JNIEnv *env, jobject thiz, jint id) { return (*env)->NewStringUTF(env, audio_codec); }
TP(jstring, getCallVideoCodec)(JNIEnv *env, jobject thiz, jint id) { return (*env)->NewStringUTF(env, video_codec); }
TP(void, setFramerate)(JNIEnv *env, jobject thiz, jstring s) { copy_str(env, s, fps, sizeof fps); }
TP(void, setResolution)(JNIEnv *env, jobject thiz, jstring s) { copy_str(env, s, resolution, sizeof resolution); }
TP(void, setAudioCodecs)(JNIEnv *env, jobject thiz, jstring s) { first_item(env, s, audio_codec, sizeof audio_codec); }
TP(void, setVideoCodecs)(JNIEnv *env, jobject thiz, jstring s) { first_item(env, s, video_codec, sizeof video_codec); }

/* Media and logging options that change nothing without a network or a camera */
TP(void, setBitrate)(JNIEnv *env, jobject thiz, jstring s) {}
TP(void, setSync)(JNIEnv *env, jobject thiz, jboolean b) {}
TP(void, setArs)(JNIEnv *env, jobject thiz, jboolean b) {}
TP(void, setRotation)(JNIEnv *env, jobject thiz, jboolean b) {}
TP(void, setLoggingInfo)(JNIEnv *env, jobject thiz, jboolean log, jboolean debug) { native_log = log; }
TP(void, setSpiritLog)(JNIEnv *env, jobject thiz, jboolean b) {}
TP(void, doFailback)(JNIEnv *env, jobject thiz) {}
TP(void, sendRefreshRegister)(JNIEnv *env, jobject thiz) {}
TP(void, setPaniHeaderInfo)(JNIEnv *env, jobject thiz, jint cell, jdouble lat, jdouble lon) {}
TP(void, clearPaniHeaderInfo)(JNIEnv *env, jobject thiz) {}
TP(jint, UItoNativeCall)(JNIEnv *env, jobject thiz, jint f, jint a, jint b, jint c) { return 0; }

/* ---- SipSimpleManager: contact list, own presence and pager messages ---- */

#define SS(ret, name) JNIEXPORT ret JNICALL Java_com_belrito_android_sipsimple_SipSimpleManager_##name
#define DATA_SIG "(Lcom/belrito/android/sipsimple/SipSimpleContactData;)V"

static jobject call_obj(JNIEnv *env, jobject obj, const char *name, const char *sig) {
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
	return (*env)->CallObjectMethod(env, obj, m);
}

static void set_str(JNIEnv *env, jobject obj, const char *name, const char *value) {
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "(Ljava/lang/String;)V");
	jstring s = (*env)->NewStringUTF(env, value);
	(*env)->CallVoidMethod(env, obj, m, s);
	(*env)->DeleteLocalRef(env, s);
}

static int find_contact(const char *uri) {
	for (int i = 0; i < MAX_CONTACTS; i++)
		if (contacts[i].used && !strcmp(contacts[i].uri, uri)) return i;
	return -1;
}

/* Finds the contact, adding it when add is set; -1 if absent or the list is full */
static int contact(JNIEnv *env, jstring user, int add) {
	char uri[256];
	copy_str(env, user, uri, sizeof uri);
	int i = find_contact(uri);
	for (int j = 0; i < 0 && add && j < MAX_CONTACTS; j++) {
		if (!contacts[j].used) {
			i = j;
			memset(&contacts[i], 0, sizeof contacts[i]);
			strcpy(contacts[i].uri, uri);
			contacts[i].used = 1;
		}
	}
	return i;
}

/* Reports contact i through callback `name` (entriesAdded/Updated/Deleted) */
static void report(JNIEnv *env, jobject thiz, int i, const char *name) {
	(*env)->PushLocalFrame(env, 16);
	jobject data = call_obj(env, thiz, "getObjectContactData", "()Lcom/belrito/android/sipsimple/SipSimpleContactData;");
	set_str(env, data, "setUserId", contacts[i].uri);
	if (contacts[i].name[0]) set_str(env, data, "setUserName", contacts[i].name);
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, data), "setContactListType", "(I)V");
	(*env)->CallVoidMethod(env, data, m, contacts[i].blocked);
	post(env, thiz, STEP, name, DATA_SIG, data);
	(*env)->PopLocalFrame(env, NULL);
}

static void add_contact(JNIEnv *env, jobject thiz, jstring user, jstring name) {
	pthread_mutex_lock(&mu);
	int i = contact(env, user, 1);
	if (i >= 0 && name) copy_str(env, name, contacts[i].name, sizeof contacts[i].name);
	pthread_mutex_unlock(&mu);
	if (i >= 0) report(env, thiz, i, "entriesAdded");
}

static void delete_contact(JNIEnv *env, jobject thiz, jstring user) {
	pthread_mutex_lock(&mu);
	int i = contact(env, user, 0);
	pthread_mutex_unlock(&mu);
	if (i < 0) return;
	report(env, thiz, i, "entriesDeleted");
	pthread_mutex_lock(&mu);
	contacts[i].used = 0;
	pthread_mutex_unlock(&mu);
}

SS(void, sendSubscribe)(JNIEnv *env, jobject thiz, jstring user) { add_contact(env, thiz, user, NULL); }
SS(void, addContact)(JNIEnv *env, jobject thiz, jstring user, jstring name) { add_contact(env, thiz, user, name); }
SS(void, sendUnsubscribe)(JNIEnv *env, jobject thiz, jstring user) { delete_contact(env, thiz, user); }
SS(void, deleteContact)(JNIEnv *env, jobject thiz, jstring user) { delete_contact(env, thiz, user); }

SS(void, editContact)(JNIEnv *env, jobject thiz, jstring user, jstring name) {
	pthread_mutex_lock(&mu);
	int i = contact(env, user, 0);
	if (i >= 0) copy_str(env, name, contacts[i].name, sizeof contacts[i].name);
	pthread_mutex_unlock(&mu);
	if (i >= 0) report(env, thiz, i, "entriesUpdated");
}

SS(void, blockContact)(JNIEnv *env, jobject thiz, jstring user) {
	pthread_mutex_lock(&mu);
	int i = contact(env, user, 1);
	if (i >= 0) contacts[i].blocked = 1;
	pthread_mutex_unlock(&mu);
	if (i >= 0) report(env, thiz, i, "entriesUpdated");
}

/* An unblocked contact leaves the blocked list (and so the list). */
SS(void, unblockContact)(JNIEnv *env, jobject thiz, jstring user) {
	pthread_mutex_lock(&mu);
	int i = contact(env, user, 0);
	int ok = i >= 0 && contacts[i].blocked;
	if (ok) contacts[i].used = 0;
	pthread_mutex_unlock(&mu);
	if (ok) post(env, thiz, STEP, "onUnblockContactSuccess", "(Ljava/lang/String;)V", user);
	else post(env, thiz, STEP, "onUnblockContactFailed", "()V");
}

/* Reports the whole list again, as after a fresh subscription. */
SS(void, subscribe)(JNIEnv *env, jobject thiz) {
	if (!connected) return;
	for (int i = 0; i < MAX_CONTACTS; i++)
		if (contacts[i].used) report(env, thiz, i, "entriesAdded");
}

SS(void, unSubscribe)(JNIEnv *env, jobject thiz) {}

/* The own presence is published to the account and comes back as its presence event. */
SS(void, sendPresence)(JNIEnv *env, jobject thiz, jobject own) {
	if (!connected) return;
	jobject p = call_obj(env, thiz, "getObjectSipSimplePresense", "()Lcom/belrito/android/sipsimple/SipSimplePresence;");
	set_str(env, p, "setUserId", own_uri);
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, p), "setPresenceMode", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, p, m, call_obj(env, own, "getPresenceMode", "()Ljava/lang/String;"));
	m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, p), "setFreeText", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, p, m, call_obj(env, own, "getFreeText", "()Ljava/lang/String;"));
	post(env, thiz, STEP, "presenceChanged", "(Lcom/belrito/android/sipsimple/SipSimplePresence;)V", p);
	pthread_mutex_lock(&mu);
	int version = ++settings_version;
	pthread_mutex_unlock(&mu);
	jstring e = (*env)->NewStringUTF(env, etag), x = (*env)->NewStringUTF(env, xdm_etag),
			d = (*env)->NewStringUTF(env, presence_doc);
	post(env, thiz, 2 * STEP, "saveUserSettings", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
			version, e, x, d);
}

SS(void, setUserSettings)(JNIEnv *env, jobject thiz, jint version, jstring e, jstring x, jstring doc) {
	pthread_mutex_lock(&mu);
	settings_version = version < 0 ? 0 : version;
	copy_str(env, e, etag, sizeof etag);
	copy_str(env, x, xdm_etag, sizeof xdm_etag);
	copy_str(env, doc, presence_doc, sizeof presence_doc);
	pthread_mutex_unlock(&mu);
}

SS(void, changeOwnAvatar)(JNIEnv *env, jobject thiz, jstring avatar) {
	jstring uri = (*env)->NewStringUTF(env, own_uri);
	post(env, thiz, STEP, "onAvatarChanged", "(Ljava/lang/String;Ljava/lang/String;)V", avatar, uri);
}

/* A message to a peer without an open chat first invites it; delivery needs the registration. */
SS(void, sendMessageNative)(JNIEnv *env, jobject thiz, jstring to, jlong ts, jstring body) {
	char uri[256];
	copy_str(env, to, uri, sizeof uri);
	pthread_mutex_lock(&mu);
	int ok = connected && uri[0], open = -1, free_slot = -1;
	for (int i = 0; i < 16; i++) {
		if (!strcmp(open_chats[i], uri)) open = i;
		if (!open_chats[i][0] && free_slot < 0) free_slot = i;
	}
	if (ok && open < 0 && free_slot >= 0) strcpy(open_chats[free_slot], uri);
	pthread_mutex_unlock(&mu);
	if (ok && open < 0) {
		post(env, thiz, 0, "onChatInviteSend", "(Ljava/lang/String;)V", to);
		post(env, thiz, STEP, "onChatInviteSuccess", "(Ljava/lang/String;)V", to);
	}
	post(env, thiz, 2 * STEP, ok ? "onMessageDelivered" : "onMessageRejectedFromServer",
			"(Ljava/lang/String;J)V", to, ts);
}

static void set_chat(JNIEnv *env, jstring user, int open) {
	char uri[256];
	copy_str(env, user, uri, sizeof uri);
	pthread_mutex_lock(&mu);
	int done = 0;
	for (int i = 0; i < 16 && !done; i++) {
		if (!strcmp(open_chats[i], uri)) {
			if (!open) open_chats[i][0] = 0;
			done = 1;
		}
	}
	for (int i = 0; i < 16 && open && !done && uri[0]; i++)
		if (!open_chats[i][0]) strcpy(open_chats[i], uri), done = 1;
	pthread_mutex_unlock(&mu);
}

SS(void, acceptChat)(JNIEnv *env, jobject thiz, jstring user) { set_chat(env, user, 1); }
SS(void, closeChat)(JNIEnv *env, jobject thiz, jstring user) { set_chat(env, user, 0); }
SS(void, replySubscribed)(JNIEnv *env, jobject thiz, jstring user) {}
SS(void, replyUnsubscribed)(JNIEnv *env, jobject thiz, jstring user) {}
SS(void, sendTypingNotification)(JNIEnv *env, jobject thiz, jstring user, jboolean typing) {}
