/*
 * Stand-in for the native library wrapper_pangu and for the pangu distributed file system behind
 * it, for PanguFileSystem, PanguInputStream and PanguOutputStream. The files of
 * pangu://CLUSTER/PATH are kept on this machine's disk as $PANGU_STUB_ROOT/CLUSTER/PATH, and the
 * copy counts a file was written with in its extended attribute user.pangu.copies. Sign-in always
 * succeeds; file groups are kept in this process's memory. A stream handle is its file
 * descriptor plus one, so that 0 stays "not open".
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <ftw.h>
#include <dirent.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/xattr.h>
#include <unistd.h>

#define FS(m) Java_com_alibaba_apsara_pangu_PanguFileSystem_##m
#define IN(m) Java_com_alibaba_apsara_pangu_PanguInputStream_##m
#define OUT(m) Java_com_alibaba_apsara_pangu_PanguOutputStream_##m
#define COPIES "user.pangu.copies"

static void throw_io(JNIEnv *env, const char *what, const char *path) {
  char msg[PATH_MAX + 128];
  snprintf(msg, sizeof msg, "%s: %s", what, path);
  (*env)->ThrowNew(env,
                   (*env)->FindClass(env, errno == ENOENT ? "java/io/FileNotFoundException"
                                                          : "java/io/IOException"),
                   msg);
}

/* Makes the folder and its parents; 0 when it is there afterwards. */
static int make_dirs(const char *dir) {
  char p[PATH_MAX];
  snprintf(p, sizeof p, "%s", dir);
  for (char *s = strchr(p + 1, '/'); s; s = strchr(s + 1, '/')) {
    *s = 0;
    mkdir(p, 0755);
    *s = '/';
  }
  return mkdir(p, 0755) == 0 || errno == EEXIST ? 0 : -1;
}

static const char *root(void) {
  const char *r = getenv("PANGU_STUB_ROOT");
  return r && *r ? r : NULL;
}

/* The local file of a pangu://CLUSTER/PATH string, trailing slashes dropped; the cluster's root is
 * made if missing. Returns 0, or throws IOException and returns -1. */
static int local_path(JNIEnv *env, const char *path, char out[PATH_MAX]) {
  if (root() == NULL) {
    errno = EINVAL;
    throw_io(env, "PANGU_STUB_ROOT is not set", path);
    return -1;
  }
  const char *rest = path + 8;
  if (strncmp(path, "pangu://", 8) || *rest == '/' || *rest == 0) {
    errno = EINVAL;
    throw_io(env, "not a pangu path", path);
    return -1;
  }
  const char *slash = strchr(rest, '/');
  size_t cluster = slash ? (size_t)(slash - rest) : strlen(rest);
  int n = snprintf(out, PATH_MAX, "%s/%.*s", root(), (int)cluster, rest);
  if (make_dirs(out)) {
    throw_io(env, strerror(errno), out);
    return -1;
  }
  snprintf(out + n, PATH_MAX - n, "%s", rest + cluster);
  for (size_t len = strlen(out); len > (size_t)n && out[len - 1] == '/'; len--) out[len - 1] = 0;
  return 0;
}

/* local_path of a Java string. */
static int local_of(JNIEnv *env, jstring jpath, char out[PATH_MAX]) {
  const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
  int r = local_path(env, path, out);
  (*env)->ReleaseStringUTFChars(env, jpath, path);
  return r;
}

/* The PanguFileStatus of a local file, with its full pangu:// path. */
static jobject status(JNIEnv *env, const char *local) {
  struct stat st;
  char copies[32] = "", pangu[PATH_MAX + 8];
  int min_copy = 0, max_copy = 0;
  if (stat(local, &st)) {
    throw_io(env, strerror(errno), local);
    return NULL;
  }
  ssize_t n = getxattr(local, COPIES, copies, sizeof copies - 1);
  if (n > 0) {
    copies[n] = 0;
    sscanf(copies, "%d %d", &min_copy, &max_copy);
  }
  snprintf(pangu, sizeof pangu, "pangu://%s", local + strlen(root()) + 1);
  jclass cls = (*env)->FindClass(env, "com/alibaba/apsara/pangu/PanguFileStatus");
  jlong mtime = st.st_mtim.tv_sec * 1000LL + st.st_mtim.tv_nsec / 1000000;
  return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(ZIIJJJLjava/lang/String;)V"),
                           (jboolean)S_ISDIR(st.st_mode), min_copy, max_copy,
                           (jlong)(S_ISDIR(st.st_mode) ? 0 : st.st_size),
                           st.st_ctim.tv_sec * 1000LL, mtime, (*env)->NewStringUTF(env, pangu));
}

static jlong handle_of(JNIEnv *env, jobject stream, const char *field) {
  return (*env)->GetLongField(env, stream,
                              (*env)->GetFieldID(env, (*env)->GetObjectClass(env, stream), field, "J"));
}

/* Opens a file for writing, its parents made; the handle, or 0 with an exception thrown. */
static jlong open_write(JNIEnv *env, jstring jpath, jboolean overwrite, jint min_copy, jint max_copy) {
  char local[PATH_MAX], copies[32];
  if (local_of(env, jpath, local)) return 0;
  char *slash = strrchr(local, '/');
  *slash = 0;
  make_dirs(local);
  *slash = '/';
  int fd = open(local, O_WRONLY | O_CREAT | O_TRUNC | (overwrite ? 0 : O_EXCL), 0644);
  if (fd < 0) {
    throw_io(env, errno == EEXIST ? "file already exists" : strerror(errno), local);
    return 0;
  }
  snprintf(copies, sizeof copies, "%d %d", min_copy, max_copy);
  fsetxattr(fd, COPIES, copies, strlen(copies), 0);
  return fd + 1;
}

/* Opens a file for reading; the other arguments are open_write's, so both can batch-open. */
static jlong open_read(JNIEnv *env, jstring jpath, jboolean overwrite, jint min_copy, jint max_copy) {
  char local[PATH_MAX];
  if (local_of(env, jpath, local)) return 0;
  int fd = open(local, O_RDONLY);
  if (fd < 0) throw_io(env, strerror(errno), local);
  return fd + 1;
}

/* The file a + b + "/" + c that the temp file calls name. */
static jlong open_temp(JNIEnv *env, jstring a, jstring b, jstring c, jboolean write) {
  const char *s[3];
  jstring j[3] = {a, b, c};
  char path[PATH_MAX];
  for (int i = 0; i < 3; i++) s[i] = (*env)->GetStringUTFChars(env, j[i], NULL);
  snprintf(path, sizeof path, "%s%s/%s", s[0], s[1], s[2]);
  for (int i = 0; i < 3; i++) (*env)->ReleaseStringUTFChars(env, j[i], s[i]);
  jstring p = (*env)->NewStringUTF(env, path);
  return (write ? open_write : open_read)(env, p, JNI_TRUE, 0, 0);
}

/* Makes what was written to the handle durable and closes it. */
static void close_handle(JNIEnv *env, jlong handle) {
  if (handle == 0) return;
  fsync(handle - 1);
  if (close(handle - 1)) throw_io(env, strerror(errno), "close");
}

typedef jlong (*opener)(JNIEnv *env, jstring path, jboolean overwrite, jint min_copy, jint max_copy);

static jlongArray open_all(JNIEnv *env, jobjectArray paths, opener open_one, jboolean overwrite,
                           jint min_copy, jint max_copy) {
  jsize n = (*env)->GetArrayLength(env, paths);
  jlongArray r = (*env)->NewLongArray(env, n);
  for (jsize i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
    jlong h = open_one(env, (*env)->GetObjectArrayElement(env, paths, i), overwrite, min_copy, max_copy);
    (*env)->SetLongArrayRegion(env, r, i, 1, &h);
  }
  return r;
}

/* ---- PanguFileSystem ---- */

JNIEXPORT jboolean JNICALL FS(initCapability)(JNIEnv *env, jobject self, jstring user,
                                              jstring password, jstring nuwa) {
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FS(initCapabilityWithoutGongcao)(JNIEnv *env, jobject self,
                                                            jstring capability) {
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FS(isDirectory)(JNIEnv *env, jobject self, jstring path) {
  char local[PATH_MAX];
  struct stat st;
  return local_of(env, path, local) == 0 && stat(local, &st) == 0 && S_ISDIR(st.st_mode);
}

JNIEXPORT jboolean JNICALL FS(exists)(JNIEnv *env, jobject self, jstring path) {
  char local[PATH_MAX];
  return local_of(env, path, local) == 0 && access(local, F_OK) == 0;
}

JNIEXPORT jobject JNICALL FS(getFileStatus)(JNIEnv *env, jobject self, jstring path,
                                            jstring fs_default, jstring job_temp_path) {
  char local[PATH_MAX];
  return local_of(env, path, local) ? NULL : status(env, local);
}

JNIEXPORT jobject JNICALL FS(getDirectoryStatus)(JNIEnv *env, jobject self, jstring path,
                                                 jstring fs_default, jstring job_temp_path) {
  return FS(getFileStatus)(env, self, path, fs_default, job_temp_path);
}

JNIEXPORT jobjectArray JNICALL FS(listStatus)(JNIEnv *env, jobject self, jstring path,
                                              jstring fs_default, jstring job_temp_path) {
  char local[PATH_MAX], child[PATH_MAX + 256];
  if (local_of(env, path, local)) return NULL;
  DIR *dir = opendir(local);
  if (dir == NULL) {
    throw_io(env, strerror(errno), local);
    return NULL;
  }
  struct dirent *e;
  jsize n = 0;
  while ((e = readdir(dir))) n += strcmp(e->d_name, ".") && strcmp(e->d_name, "..");
  rewinddir(dir);
  jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "org/apache/hadoop/fs/FileStatus"), NULL);
  for (jsize i = 0; i < n && (e = readdir(dir));) {
    if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
    snprintf(child, sizeof child, "%s/%s", local, e->d_name);
    (*env)->SetObjectArrayElement(env, r, i++, status(env, child));
  }
  closedir(dir);
  return r;
}

JNIEXPORT jboolean JNICALL FS(mkdirs)(JNIEnv *env, jobject self, jstring path) {
  char local[PATH_MAX];
  struct stat st;
  return local_of(env, path, local) == 0 && make_dirs(local) == 0 && stat(local, &st) == 0 &&
         S_ISDIR(st.st_mode);
}

JNIEXPORT jboolean JNICALL FS(deleteFile)(JNIEnv *env, jobject self, jstring path) {
  char local[PATH_MAX];
  return local_of(env, path, local) == 0 && unlink(local) == 0;
}

static int remove_entry(const char *path, const struct stat *st, int type, struct FTW *ftw) {
  return remove(path);
}

JNIEXPORT jboolean JNICALL FS(deleteDirectory)(JNIEnv *env, jobject self, jstring path) {
  char local[PATH_MAX];
  return local_of(env, path, local) == 0 && nftw(local, remove_entry, 16, FTW_DEPTH | FTW_PHYS) == 0;
}

static jboolean rename_path(JNIEnv *env, jstring src, jstring dst) {
  char from[PATH_MAX], to[PATH_MAX];
  struct stat st;
  return local_of(env, src, from) == 0 && local_of(env, dst, to) == 0 && lstat(from, &st) == 0 &&
         lstat(to, &st) != 0 && rename(from, to) == 0;
}

JNIEXPORT jboolean JNICALL FS(renameFile)(JNIEnv *env, jobject self, jstring src, jstring dst) {
  return rename_path(env, src, dst);
}

JNIEXPORT jboolean JNICALL FS(renameDirectory)(JNIEnv *env, jobject self, jstring src, jstring dst) {
  return rename_path(env, src, dst);
}

static __thread jlong meta[3];

static int count_entry(const char *path, const struct stat *st, int type, struct FTW *ftw) {
  if (ftw->level == 0) return 0;
  if (type == FTW_D) {
    meta[2]++;
  } else {
    meta[0] += st->st_size;
    meta[1]++;
  }
  return 0;
}

/* Size, file count and subdirectory count of the whole tree into results; 0 on success. */
JNIEXPORT jint JNICALL FS(getDirMeta)(JNIEnv *env, jobject self, jstring path, jlongArray results) {
  char local[PATH_MAX];
  if (local_of(env, path, local)) return -1;
  memset(meta, 0, sizeof meta);
  if (nftw(local, count_entry, 16, FTW_PHYS)) return errno ? errno : -1;
  (*env)->SetLongArrayRegion(env, results, 0, 3, meta);
  return 0;
}

JNIEXPORT jlong JNICALL FS(getFileLength)(JNIEnv *env, jclass cls, jstring path) {
  char local[PATH_MAX];
  struct stat st;
  if (local_of(env, path, local)) return 0;
  if (stat(local, &st) == 0) return st.st_size;
  throw_io(env, strerror(errno), local);
  return 0;
}

JNIEXPORT jlongArray JNICALL FS(batchOpen4Write)(JNIEnv *env, jclass cls, jobjectArray paths,
                                                 jboolean overwrite, jint min_copy, jint max_copy,
                                                 jstring app, jstring part) {
  return open_all(env, paths, open_write, overwrite, min_copy, max_copy);
}

JNIEXPORT jlongArray JNICALL FS(batchOpen4Read)(JNIEnv *env, jclass cls, jobjectArray paths) {
  return open_all(env, paths, open_read, JNI_FALSE, 0, 0);
}

/* The mappings only tell a real cluster where the chunks lie: the files are opened by path. */
JNIEXPORT jlongArray JNICALL FS(batchOpen4ReadByMeta)(JNIEnv *env, jclass cls, jobjectArray paths,
                                                      jstring mappings) {
  return open_all(env, paths, open_read, JNI_FALSE, 0, 0);
}

JNIEXPORT void JNICALL FS(batchClose)(JNIEnv *env, jclass cls, jlongArray handles, jstring instance) {
  jsize n = (*env)->GetArrayLength(env, handles);
  jlong h[n > 0 ? n : 1];
  (*env)->GetLongArrayRegion(env, handles, 0, n, h);
  for (jsize i = 0; i < n; i++) close_handle(env, h[i]);
}

/* File groups, kept in this process by name. */
typedef struct group {
  char *name;
  struct group *next;
} group;

static group *groups;
static pthread_mutex_t group_lock = PTHREAD_MUTEX_INITIALIZER;

/* Finds the group; makes it when make is set and drops it when drop is set. True where it was
 * there before (for make: false, as it was made now). */
static jboolean find_group(JNIEnv *env, jstring jname, int make, int drop) {
  const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
  group **p = &groups;
  pthread_mutex_lock(&group_lock);
  while (*p && strcmp((*p)->name, name)) p = &(*p)->next;
  group *g = *p;
  if (g && drop) {
    *p = g->next;
    free(g->name);
    free(g);
  } else if (!g && make) {
    g = calloc(1, sizeof *g);
    g->name = strdup(name);
    g->next = groups;
    groups = g;
    g = NULL;
  }
  pthread_mutex_unlock(&group_lock);
  (*env)->ReleaseStringUTFChars(env, jname, name);
  return g != NULL;
}

JNIEXPORT jboolean JNICALL FS(createFileGroup)(JNIEnv *env, jobject self, jstring path) {
  return !find_group(env, path, 1, 0);
}

JNIEXPORT jboolean JNICALL FS(deleteFileGroup)(JNIEnv *env, jobject self, jstring path) {
  return find_group(env, path, 0, 1);
}

JNIEXPORT jboolean JNICALL FS(subscribeFileGroup)(JNIEnv *env, jobject self, jstring path) {
  return find_group(env, path, 0, 0);
}

JNIEXPORT jboolean JNICALL FS(unsubscribeFileGroup)(JNIEnv *env, jobject self, jstring path) {
  return find_group(env, path, 0, 0);
}

/* ---- PanguOutputStream ---- */

JNIEXPORT jlong JNICALL OUT(open__Ljava_lang_String_2ZSSLjava_lang_String_2Ljava_lang_String_2)(
    JNIEnv *env, jobject self, jstring src, jboolean overwrite, jshort min_copy, jshort max_copy,
    jstring app, jstring part) {
  return open_write(env, src, overwrite, min_copy, max_copy);
}

JNIEXPORT jlong JNICALL
OUT(open__Ljava_lang_String_2ZSSLjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2)(
    JNIEnv *env, jobject self, jstring src, jboolean overwrite, jshort min_copy, jshort max_copy,
    jstring app, jstring part, jstring stamp) {
  return open_write(env, src, overwrite, min_copy, max_copy);
}

JNIEXPORT jlong JNICALL OUT(openTempFile)(JNIEnv *env, jobject self, jstring first_dir,
                                          jstring second_dir, jstring name, jstring stamp) {
  return open_temp(env, first_dir, second_dir, name, JNI_TRUE);
}

JNIEXPORT void JNICALL OUT(writeToPangu___3BIIZ)(JNIEnv *env, jobject self, jbyteArray buffer,
                                                  jint offset, jint len, jboolean commit) {
  jlong h = handle_of(env, self, "nativeOutputStreamHandle");
  jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
  jint done = 0;
  for (ssize_t n; done < len; done += n)
    if ((n = write(h - 1, b + offset + done, len - done)) < 0) break;
  (*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
  if (done < len || (commit && fsync(h - 1))) throw_io(env, strerror(errno), "write");
}

JNIEXPORT void JNICALL OUT(writeToPangu___3BIIZLjava_lang_String_2)(
    JNIEnv *env, jobject self, jbyteArray buffer, jint offset, jint len, jboolean commit,
    jstring stamp) {
  OUT(writeToPangu___3BIIZ)(env, self, buffer, offset, len, commit);
}

JNIEXPORT void JNICALL OUT(close__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jobject self,
                                                                           jstring src, jstring stamp) {
  close_handle(env, handle_of(env, self, "nativeOutputStreamHandle"));
}

/* ---- PanguInputStream ---- */

JNIEXPORT jlong JNICALL IN(open__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jobject self,
                                                                          jstring path, jstring job_tmp_dir) {
  return open_read(env, path, JNI_FALSE, 0, 0);
}

JNIEXPORT jlong JNICALL IN(openTempFile)(JNIEnv *env, jobject self, jstring app, jstring part,
                                         jstring param, jstring suffix) {
  return open_temp(env, app, part, param, JNI_FALSE);
}

/* Reads at pos; the count read, 0 at the end. */
JNIEXPORT jint JNICALL IN(readFromPangu___3BIIJLjava_lang_String_2)(
    JNIEnv *env, jobject self, jbyteArray buffer, jint offset, jint len, jlong pos, jstring job_tmp_dir) {
  jlong h = handle_of(env, self, "nativeInputStreamHandle");
  jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
  ssize_t n = pread(h - 1, b + offset, len, pos);
  (*env)->ReleaseByteArrayElements(env, buffer, b, n > 0 ? 0 : JNI_ABORT);
  if (n < 0) throw_io(env, strerror(errno), "read");
  return (jint)n;
}

/* Closes the stream's handle and zeroes the field, so that a second close does nothing. */
JNIEXPORT void JNICALL IN(close__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jobject self,
                                                                          jstring path, jstring job_tmp_dir) {
  jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeInputStreamHandle", "J");
  jlong h = (*env)->GetLongField(env, self, field);
  (*env)->SetLongField(env, self, field, 0);
  if (h && close(h - 1)) throw_io(env, strerror(errno), "close");
}
