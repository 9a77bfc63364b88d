/*
 * Stand-in for the native library wrapper_perfcounter and for the counter service (Nuwa) behind
 * it, for PerfCounter and PerfCounterFactory. Counters are kept in this process's memory: a local
 * counter per counter name, job id and instance id, and the counters that close sent to the
 * service, kept under their job until clearJobCounters drops them.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define COUNTER(m) Java_com_alibaba_apsara_shennong_perfcounter_PerfCounter_##m
#define FACTORY(m) Java_com_alibaba_apsara_shennong_perfcounter_PerfCounterFactory_##m

typedef struct counter {
  char *name, *job, *instance;
  jboolean has_base;
  jboolean stored; /* sent to the service */
  jlong value, base;
  struct counter *next;
} counter;

static counter *counters;
static char *nuwa_address, *nuwa_job, *default_job;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char *copy_string(JNIEnv *env, jstring s) {
  if (s == NULL) return strdup("");
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  char *r = strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return r;
}

static counter *find(const char *name, const char *job, const char *instance, jboolean stored) {
  for (counter *c = counters; c; c = c->next)
    if (c->stored == stored && !strcmp(c->name, name) && !strcmp(c->job, job) &&
        !strcmp(c->instance, instance))
      return c;
  return NULL;
}

/* The local counter of the key, made on first use. Called with the lock held. */
static counter *local(JNIEnv *env, jstring name, jstring job, jstring instance, jboolean has_base) {
  char *n = copy_string(env, name), *j = copy_string(env, job), *i = copy_string(env, instance);
  counter *c = find(n, j, i, JNI_FALSE);
  if (c) {
    free(n);
    free(j);
    free(i);
    return c;
  }
  c = calloc(1, sizeof *c);
  c->name = n;
  c->job = j;
  c->instance = i;
  c->has_base = has_base;
  c->next = counters;
  counters = c;
  return c;
}

static void drop(counter *gone) {
  for (counter **p = &counters; *p; p = &(*p)->next)
    if (*p == gone) {
      *p = gone->next;
      free(gone->name);
      free(gone->job);
      free(gone->instance);
      free(gone);
      return;
    }
}

/* Sends a local counter to the service, adding it to what is stored under the same key, and
 * clears it locally. */
static void store(counter *c) {
  counter *s = find(c->name, c->job, c->instance, JNI_TRUE);
  if (s == NULL) {
    c->stored = JNI_TRUE;
    return;
  }
  s->value += c->value;
  s->base += c->base;
  drop(c);
}

#define UPDATE(statement)                                                    \
  pthread_mutex_lock(&lock);                                                 \
  counter *c = local(env, name, job, instance, has_base);                    \
  statement;                                                                 \
  pthread_mutex_unlock(&lock)

#define KEY jstring name, jstring job, jstring instance, jboolean has_base

JNIEXPORT void JNICALL COUNTER(add__JLjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Z)(
    JNIEnv *env, jobject self, jlong value, KEY) {
  UPDATE(c->value += value);
}

JNIEXPORT void JNICALL COUNTER(addBase)(JNIEnv *env, jobject self, jlong base, KEY) {
  UPDATE(c->base += base);
}

JNIEXPORT void JNICALL COUNTER(add__JJLjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Z)(
    JNIEnv *env, jobject self, jlong value, jlong base, KEY) {
  UPDATE(c->value += value; c->base += base);
}

JNIEXPORT void JNICALL COUNTER(set__JLjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Z)(
    JNIEnv *env, jobject self, jlong value, KEY) {
  UPDATE(c->value = value);
}

JNIEXPORT void JNICALL COUNTER(setBase)(JNIEnv *env, jobject self, jlong base, KEY) {
  UPDATE(c->base = base);
}

JNIEXPORT void JNICALL COUNTER(set__JJLjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Z)(
    JNIEnv *env, jobject self, jlong value, jlong base, KEY) {
  UPDATE(c->value = value; c->base = base);
}

JNIEXPORT jlong JNICALL COUNTER(get)(JNIEnv *env, jobject self, KEY) {
  jlong r;
  UPDATE(r = c->value);
  return r;
}

JNIEXPORT jlong JNICALL COUNTER(getBase)(JNIEnv *env, jobject self, KEY) {
  jlong r;
  UPDATE(r = c->base);
  return r;
}

JNIEXPORT void JNICALL COUNTER(close)(JNIEnv *env, jobject self, KEY) {
  UPDATE(store(c));
}

JNIEXPORT void JNICALL FACTORY(closeAll)(JNIEnv *env, jclass cls, jstring instance) {
  char *i = copy_string(env, instance);
  pthread_mutex_lock(&lock);
  for (counter *c = counters, *next; c; c = next) {
    next = c->next;
    if (!c->stored && !strcmp(c->instance, i)) store(c);
  }
  pthread_mutex_unlock(&lock);
  free(i);
}

JNIEXPORT void JNICALL FACTORY(setNuwaAddressNative)(JNIEnv *env, jclass cls, jstring address,
                                                      jstring job) {
  pthread_mutex_lock(&lock);
  free(nuwa_address);
  free(nuwa_job);
  nuwa_address = copy_string(env, address);
  nuwa_job = copy_string(env, job);
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FACTORY(setDefaultJobIdNative)(JNIEnv *env, jclass cls, jstring job) {
  pthread_mutex_lock(&lock);
  free(default_job);
  default_job = copy_string(env, job);
  pthread_mutex_unlock(&lock);
}

/* One line for each counter stored for the job: "name instance=ID value=N", with " base=N" where
 * the counter has a base value. */
JNIEXPORT jobjectArray JNICALL FACTORY(getJobCounters)(JNIEnv *env, jclass cls, jstring job) {
  char *j = copy_string(env, job), line[1024];
  jsize n = 0;
  pthread_mutex_lock(&lock);
  for (counter *c = counters; c; c = c->next) n += c->stored && !strcmp(c->job, j);
  jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
  n = 0;
  for (counter *c = counters; c; c = c->next) {
    if (!c->stored || strcmp(c->job, j)) continue;
    int k = snprintf(line, sizeof line, "%s instance=%s value=%lld", c->name, c->instance,
                     (long long)c->value);
    if (c->has_base) snprintf(line + k, sizeof line - k, " base=%lld", (long long)c->base);
    (*env)->SetObjectArrayElement(env, r, n++, (*env)->NewStringUTF(env, line));
  }
  pthread_mutex_unlock(&lock);
  free(j);
  return r;
}

JNIEXPORT void JNICALL FACTORY(clearJobCounters)(JNIEnv *env, jclass cls, jstring job) {
  char *j = copy_string(env, job);
  pthread_mutex_lock(&lock);
  for (counter *c = counters, *next; c; c = next) {
    next = c->next;
    if (c->stored && !strcmp(c->job, j)) drop(c);
  }
  pthread_mutex_unlock(&lock);
  free(j);
}
