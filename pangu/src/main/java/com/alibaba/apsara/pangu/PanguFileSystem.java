/*
 * Maps Hadoop FileSystem calls onto native Pangu operations, first turning each path into a Pangu
 * path string through getPathName. Opens and creates look in the static batch tables before
 * opening natively. batchOpenFiles4Read and batchOpenFiles4Append fill those tables with
 * pre-opened streams keyed by the caller's path strings, and batchCloseOutputStream closes all
 * pending write handles in one native call. removeInputStream and removeOutputStream drop single
 * entries. The batch open methods need some instance's initialize to have run first, because they
 * add to the tables without a null check. Status and listing calls hand fsDefault and jobTempPath
 * to native code, which builds the FileStatus objects.
 */
package com.alibaba.apsara.pangu;

import com.alibaba.apsara.common.CommonUtils;
import com.alibaba.apsara.shennong.perfcounter.PerfCounterFactory;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BufferedFSInputStream;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hadoop FileSystem backed by the native wrapper_pangu library. The batch handle tables and the
 * default block size, app and part names are static, so every instance shares them. Each
 * initialize resets the block size and names; the tables are made by the first.
 */
public class PanguFileSystem extends FileSystem {
    /**
     * Built from fs.default.name in initialize and returned by getUri.
     */
    private URI uri;
    /**
     * Passed, together with jobTempPath, to each native status and listing call.
     */
    private String fsDefault;
    /**
     * Set to empty rather than null when CommonUtils finds no job temp path.
     */
    private String jobTempPath;
    private Path workingDir;
    private short defaultReplication;
    /**
     * A value of 0 or less means the minimum copy count follows the requested replication; see
     * getPanguMinReplication.
     */
    private short panguMinReplication;
    /**
     * Keyed by the path string exactly as passed to the batch open methods, not the normalized
     * form. create and open therefore find an entry only when Path.toString() gives that same
     * string.
     */
    private static Hashtable<String, PanguOutputStream> handles4Write;
    private static Hashtable<String, PanguInputStream> handles4Read;
    static private String defaultAppName = "LOCALFILE_APPNAME";
    static private String defaultPartName = "LOCALFILE_PARTNAME";
    private static long  defaultBlockSize = 64 * 1024 * 1024;

    private static final Logger logger = LoggerFactory.getLogger(PanguFileSystem.class);

    static {
        // Runs once when the class loads. A failed load throws UnsatisfiedLinkError and the class
        // cannot be initialized, since the operations below end in native methods.
        System.loadLibrary("wrapper_pangu");
    }

    public native boolean initCapability(
            String user, String password, String nuwaUrl)
    throws IOException;

    public native boolean initCapabilityWithoutGongcao(String capability)
    throws IOException;

    /**
     * Sets up native credentials, then reads the remaining settings from conf. The boolean results
     * of both capability calls are ignored, so only a thrown IOException stops initialization.
     */
    public void initialize(URI uri, Configuration conf) throws IOException {
        // Must come first, because getHomeDirectory and the path helpers read getConf().
        setConf(conf);
        // With apsara.use.gongcao set to true, the credentials are the user name, password and
        // nuwa address. Otherwise a single capability string is used, empty by default.
        if ("true".equalsIgnoreCase(conf.get("apsara.use.gongcao", "false"))) {
            initCapability(conf.get("apsara.user.name"),
                           conf.get("apsara.user.password"),
                           conf.get("apsara.nuwa.address"));
        } else {
            initCapabilityWithoutGongcao(conf.get("apsara.security.capability", ""));
        }

        fsDefault = conf.get("fs.default.name");
        // fs.default.name must be set, because it is parsed here into the URI that getUri reports.
        this.uri = URI.create(fsDefault);
        jobTempPath = CommonUtils.getJobTempPath(conf);
        if (jobTempPath == null) {
            jobTempPath = "";
        }
        // Both replication settings are narrowed to short.
        defaultReplication = (short) conf.getInt("dfs.replication", 3);
        panguMinReplication = (short) conf.getInt("apsara.pangu.min.replication", 0);
        // PanguFileStatus reads this static value when it is constructed, so statuses built before
        // and after this line can report different block sizes.
        defaultBlockSize = conf.getLong("dfs.block.size", 64 * 1024 * 1024);
        defaultAppName = conf.get("apsara.pangu.default.appname", "LOCALFILE_APPNAME");
        defaultPartName = conf.get("apsara.pangu.default.partname", "LOCALFILE_PARTNAME");

        // Relative paths are not resolved against this field; getPathName uses
        // CommonUtils.getWorkingDir instead.
        this.workingDir = getHomeDirectory();
        // The tables are made once, so handles batch-opened on any instance outlive a later initialize.
        if (handles4Write == null) {
            handles4Write = new Hashtable<String, PanguOutputStream>();
            handles4Read = new Hashtable<String, PanguInputStream>();
        }
    }

    public static String getDefaultAppName(){
        return defaultAppName;
    }
    /**
     * A later initialize on any instance overwrites this with the configured or default name.
     */
    public static void setDefaultAppName(String appName){
        defaultAppName = appName;
    }
    public static String getDefaultPartName(){
        return defaultPartName;
    }
    public static void setDefaultPartName(String partName){
        defaultPartName = partName;
    }
    /**
     * Always throws the unchecked UnsupportedOperationException rather than an IOException.
     */
    public FSDataOutputStream append(Path path, int bufSize, Progressable progressable) throws IOException {
        throw new UnsupportedOperationException("Pangu does not support append right now");
    }

    public static native long getFileLength(String path) throws IOException;

    /**
     * Permission, block size and progress are ignored. The path's string form is both the
     * batch-table key and the input to getPathName.
     */
    @Override
    public FSDataOutputStream create(Path path, FsPermission fsPermission, boolean overwrite, int bufferSize, short replication, long blockSize, Progressable progressable) throws IOException {
        return internalCreate(path.toString(), overwrite, bufferSize, replication);
    }

    /**
     * The buffer size comes from io.file.buffer.size, or 4096 if unset.
     */
    public FSDataOutputStream createTempFile(String appName, String partName, String param, String suffix) throws IOException {
        int bufferSize = getConf().getInt("io.file.buffer.size", 4096);
        return createTempFile(appName, partName, param, suffix, bufferSize);
    }

    /**
     * A bufferSize of 0 returns the raw Pangu stream; any other value wraps it in a
     * BufferedOutputStream of that size.
     */
    public FSDataOutputStream createTempFile(String appName, String partName, String param, String suffix, int bufferSize) throws IOException {
        PanguOutputStream pangu = new PanguOutputStream(appName, partName, param, suffix);
        if (bufferSize == 0)
            return new FSDataOutputStream(pangu);
        else
            return new FSDataOutputStream(new BufferedOutputStream(pangu, bufferSize));
    }

    /**
     * Looks up a batch-opened stream by path.toString() before opening natively.
     */
    @Override
    public FSDataInputStream open(Path path, int bufferSize) throws IOException {
        return internalOpen(path.toString(), bufferSize);
    }

    public FSDataInputStream openTempFile(String unique_name, String name, String param, String suffix) throws IOException {
        int bufferSize = getConf().getInt("io.file.buffer.size", 4096);
        return openTempFile(unique_name, name, param, suffix, bufferSize);
    }

    /**
     * Same buffering rule as createTempFile: a bufferSize of 0 means unbuffered.
     */
    public FSDataInputStream openTempFile(String unique_name, String name, String param, String suffix, int bufferSize) throws IOException {
        PanguInputStream pangu = new PanguInputStream(unique_name, name, param, suffix);
        if (bufferSize == 0)
            return new FSDataInputStream(pangu);
        else
            return new FSDataInputStream(new BufferedFSInputStream(pangu, bufferSize));
    }

    /**
     * Defaults to recursive deletion.
     */
    public boolean delete(Path path) throws IOException {
        return delete(path, true);
    }

    /**
     * Only the non-empty check for a non-recursive directory throws. Any exception from the native
     * delete is swallowed and reported as false, while errors from isDirectory still propagate.
     */
    @Override
    public boolean delete(Path path, boolean recursive) throws IOException {
        logger.info("PANGU_DELETE: " + path);
        if (isDirectory(path)) {
            // test if directory is empty
            if (!recursive) {
                // The emptiness check resolves a filesystem from a fresh default Configuration,
                // not from this instance's conf, and lists the path through that filesystem.
                Configuration conf = new Configuration();
                if (path.getFileSystem(conf).listStatus(path).length != 0)
                    throw new IOException(path + " is non empty");
            }
            try {
                return deleteDirectory(path);
            } catch (Exception e) {
                return false;
            }
        } else {
            try {
                return deleteFile(path);
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Normalizes the path before the native delete; deleteDirectory below does the same.
     */
    private boolean deleteFile(Path path) throws IOException {
        return deleteFile(getPathName(path));
    }

    private boolean deleteDirectory(Path path) throws IOException {
        return deleteDirectory(getPathName(path));
    }

    /**
     * return type
     * size, the sum of the file length
     * count, the sum of the file count
     * directory_count, the sum of the subdirectory count
     */
    public ContentSummary getContentSummary(Path path) throws IOException {
        FileStatus fs = getFileStatus(path);
        // A plain file counts as one file and no directories.
        if (!fs.isDir())
            return new ContentSummary(fs.getLen(), 1, 0);

        long[] results = new long[3];
        // Directory paths get a trailing slash before they reach native code, as in mkdirs and
        // rename.
        String pathString = getPathName(path) + "/";
        // getDirMeta returns 0 on success and fills results with size, file count and directory
        // count. The directory itself is added to the last count, so results of {30, 2, 1} become
        // 30 bytes, 2 files and 2 directories.
        if (0 == getDirMeta(pathString, results))
            return new ContentSummary(results[0], results[1], results[2] + 1);
        else
            throw new IOException("Could not get dirmeta for path " + path);
    }

    private native int getDirMeta(String path, long[] results)
    throws IOException;

    private native boolean deleteFile(String path) throws IOException;

    private native boolean deleteDirectory(String path) throws IOException;

    public boolean isDirectory(Path path) throws IOException {
        return isDirectory(getPathName(path));
    }

    public native boolean isDirectory(String path) throws IOException;

    /**
     * Takes two native calls: isDirectory chooses between the directory status builder and the
     * file status builder.
     */
    public FileStatus getFileStatus(Path path) throws IOException {
        if (isDirectory(path))
            return getDirectoryStatus(getPathName(path), fsDefault, jobTempPath);
        else
            return getFileStatus(getPathName(path), fsDefault, jobTempPath);
    }

    public native FileStatus getFileStatus(String path, String fsDefault,
                                           String jobTempPath)
    throws IOException;

    private native FileStatus getDirectoryStatus(String path,
            String fsDefault,
            String jobTempPath)
    throws IOException;

    @Override
    public URI getUri() {
        return this.uri;
    }

    public Path getWorkingDirectory() {
        return workingDir;
    }

    /**
     * Returns the path unchanged.
     */
    static public String makePanguString(String path) {
        return path;
    }

    /**
     * A file yields a one-element array holding its own status. A FileNotFoundException from
     * either branch becomes a null result, so callers must check for null as well as for an empty
     * array.
     */
    public FileStatus[] listStatus(Path path) throws IOException {
        try {
            if (isFile(path))
                return new FileStatus[]{getFileStatus(path)};
            return listStatus(getPathName(path), fsDefault, jobTempPath);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public native FileStatus[] listStatus(String path, String fsDefault, String jobTmpDir) throws IOException;

    public boolean mkdirs(Path path) throws IOException {
        return mkdirs(path, null);
    }

    /**
     * The permission is ignored. The path is passed with a trailing slash, as directory paths are
     * elsewhere in this class.
     */
    public boolean mkdirs(Path path, FsPermission permission) throws IOException {
        return mkdirs(getPathName(path) + "/");
    }

    public native boolean mkdirs(String path) throws IOException;

    /**
     * The default block size for this filesystem, in bytes.
     */
    public long getDefaultBlockSize() {
        return defaultBlockSize;
    }

    /**
     * Static form read by PanguFileStatus. It returns the value set by the latest initialize, or
     * 67108864 bytes (64 MiB) before any initialize has run.
     */
    static public long defaultBlockSize() {
        return defaultBlockSize;
    }

    /**
     * The default replication factor to use, for newly created files.
     */
    public short getDefaultReplication() {
        return defaultReplication;
    }

    /**
     * The default replication factor to use, for newly created files.
     *
     * @param defaultReplication default replication factor
     */
    public void setDefaultReplication(short defaultReplication) {
        this.defaultReplication = defaultReplication;
    }

    /**
     * Reads mapred.working.dir on each call, defaulting to the root; setWorkingDirectory does not
     * change what this returns.
     */
    public Path getHomeDirectory() {
        return new Path(getConf().get("mapred.working.dir", "/"));
    }

    /**
     * The file check comes before the directory check, and only directories get a trailing slash
     * on both source and destination. A source that is neither is logged and reported as false
     * rather than thrown.
     */
    public boolean rename(Path src, Path dst) throws IOException {
        logger.info("PANGU_RENAME: " + src + " -> " + dst);
        if (isFile(src)) {
            return renameFile(getPathName(src), getPathName(dst));
        } else if (isDirectory(src)) {
            return renameDirectory(getPathName(src) + "/",
                                   getPathName(dst) + "/");
        } else {
            logger.warn("Can't rename the file or directory. " + src + " does not exist.");
            return false;
        }
    }

    public native boolean renameDirectory(String src, String dst)
    throws IOException;

    public native boolean renameFile(String src, String dst) throws IOException;

    /**
     * Set the working directory to the given directory.
     */
    public void setWorkingDirectory(Path new_dir) {
        // Only getWorkingDirectory reads this field; path resolution in getPathName ignores it.
        workingDir = new_dir;
    }

    /**
     * Returns the path as given, without adding a scheme or authority.
     */
    public Path makeQualified(Path name) {
        return name;
    }

    public boolean exists(Path name) throws IOException {
        String path = getPathName(name);
        // The comparison runs on the normalized name, so a root that comes out in either of these
        // forms answers true without a native call.
        if (path.equals("pangu://localcluster/") || path.equals("/"))
            return true;
        return exists(path);
    }

    public native boolean exists(String path) throws IOException;

    private String getPathName(String path) {
        return getPathName(getConf(), path);
    }

    private String getPathName(Path path) {
        return getPathName(getConf(), path.toString());
    }

    public static String getPathName(Configuration conf, String path) {
        if (path.startsWith("local://")) {
            return path;
        }
        String pathName = null;
        if (path.startsWith("pangu://") ||
                new Path(path).isAbsolute()) {
            pathName = path;
        } else {
            String workingDir = CommonUtils.getWorkingDir(conf);
            Path tmpPath = new Path(workingDir, path);
            pathName = tmpPath.toString();
        }

        return CommonUtils.getRealUri(conf, pathName);
    }

    /**
     * The result is index-aligned with the input, which the batch open methods rely on to pair
     * each handle with its path.
     */
    public static String[] normalizePanguUris(Configuration conf, String[] paths) {
        String[] normalizePaths = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            normalizePaths[i] = getPathName(conf, paths[i]);
        }
        return normalizePaths;
    }

    /**
     * paths must be non-empty, since its first entry is logged. The same replication is used as
     * both the minimum and maximum copy count. App and part names come from the apsara.shuffle
     * settings rather than from the static defaults.
     */
    public static void batchOpenFiles4Append(Configuration conf, String[] paths, boolean overwrite, int replication)
    throws IOException {
        logger.info("batch open for append, total " + paths.length);
        logger.info("batch open for append, first path: " + paths[0]);

        String[] normalizePaths = normalizePanguUris(conf, paths);
        // Native code returns one handle per normalized path, in the same order.
        long[] handles = batchOpen4Write(normalizePaths,
                                         overwrite,
                                         replication,
                                         replication,
                                         conf.get("apsara.shuffle.appname", "LOCALFILE_APPNAME"),
                                         conf.get("apsara.shuffle.partname", "LOCALFILE_PARTNAME")
                                        );
        for (int i = 0; i < paths.length; i++) {
            // Stored under the caller's original string. A repeated path replaces the earlier
            // entry, so only its last stream stays in the table for batchCloseOutputStream to
            // close.
            handles4Write.put(paths[i], new PanguOutputStream(normalizePaths[i], handles[i]));
        }
    }

    /**
     * paths must be non-empty here too. A null mappings opens by path alone; otherwise the
     * mappings string goes to the metadata-based native open.
     */
    public static void batchOpenFiles4Read(Configuration conf, String[] paths, String mappings) throws IOException {
        logger.info("batch open for read, total " + paths.length);
        logger.info("batch open for read, first path: " + paths[0]);

        String[] normalizePaths = normalizePanguUris(conf, paths);
        long[] handles;
        if (mappings == null) {
            handles = batchOpen4Read(normalizePaths);
        } else {
            handles = batchOpen4ReadByMeta(normalizePaths, mappings);
        }
        for (int i = 0; i < paths.length; i++) {
            handles4Read.put(paths[i], new PanguInputStream(normalizePaths[i], handles[i]));
        }
    }

    /**
     * Returns quietly if no initialize has run yet. Handles are gathered into an array sized to
     * the table and closed in one native call tagged with the job instance id. If that call
     * throws, the streams keep their handles and the table is not cleared.
     */
    public static void batchCloseOutputStream() throws IOException {
        if (handles4Write == null)
            return;
        logger.info("batch close output files, total " + handles4Write.size());
        Iterator<PanguOutputStream> iterator = handles4Write.values().iterator();
        long[] handles = new long[handles4Write.size()];
        int i = 0;
        while (iterator.hasNext()) {
            handles[i] = iterator.next().getHandle();
            i++;
        }
        String instanceId = PerfCounterFactory.getAuxiliaryVariable("apsara.job.instanceid");
        batchClose(handles, instanceId);
        // Each stream's handle is set to 0 after the native close, so no stream still holds a
        // closed handle.
        for (PanguOutputStream o : handles4Write.values()) {
            o.setHandle(0);
        }
        handles4Write.clear();
    }

    /**
     * A batch-opened stream is returned wrapped as it is, so several opens of the same path share
     * one PanguInputStream and its position. Otherwise a new native open is made on the normalized
     * path.
     */
    private FSDataInputStream internalOpen(String path, int bufferSize) throws IOException {
        if (handles4Read != null) {
            PanguInputStream pangu = handles4Read.get(path);
            if (pangu != null) {
                if (bufferSize == 0)
                    return new FSDataInputStream(pangu);
                else
                    return new FSDataInputStream(new BufferedFSInputStream(pangu, bufferSize));
            }
        }
        String localpath = getPathName(path);
        PanguInputStream pangu = new PanguInputStream(localpath);
        if (bufferSize == 0)
            return new FSDataInputStream(pangu);
        else
            return new FSDataInputStream(new BufferedFSInputStream(pangu, bufferSize));
    }

    /**
     * A batch-opened stream ignores overwrite and replication, which were fixed when the batch was
     * opened; only a freshly created stream uses them.
     */
    private FSDataOutputStream internalCreate(String path, boolean overwrite, int bufferSize, short replication) throws IOException {
        if (handles4Write != null) {
            PanguOutputStream pangu = handles4Write.get(path);
            if (pangu != null) {
                if (bufferSize == 0)
                    return new FSDataOutputStream(pangu);
                else
                    return new FSDataOutputStream(new BufferedOutputStream(pangu, bufferSize));
            }
        }

        String localpath = getPathName(path);
        PanguOutputStream pangu = new PanguOutputStream(localpath, overwrite, getPanguMinReplication(replication), replication);
        if (bufferSize == 0)
            return new FSDataOutputStream(pangu);
        else
            return new FSDataOutputStream(new BufferedOutputStream(pangu, bufferSize));
    }

    /**
     * With panguMinReplication at 0, a requested replication of 3 gives a minimum of 3. With
     * panguMinReplication set to 2, the minimum is 2 whatever replication is asked for.
     */
    private short getPanguMinReplication(int replication) {
        if (panguMinReplication <= 0)
            return (short) replication;
        else
            return panguMinReplication;
    }

    /**
     * Called from PanguInputStream.close with the stream's source string.
     */
    static void removeInputStream(String path) {
        handles4Read.remove(path);
    }

    static void removeOutputStream(String path) {
        handles4Write.remove(path);
    }

    /**
     * Returns one handle per entry of f, index-aligned.
     */
    private static native long[] batchOpen4Write(String[] f, boolean overwrite,
            int minCopy, int maxCopy, String appKey, String partitionKey)
    throws IOException;

    private static native long[] batchOpen4Read(String[] f) throws IOException;

    private static native long[] batchOpen4ReadByMeta(String[] f, String mapping)
    throws IOException;

    private static native void batchClose(long[] handles, String instanceId)
    throws IOException;

    public native boolean createFileGroup(String path) throws IOException;

    public native boolean deleteFileGroup(String path) throws IOException;

    public native boolean subscribeFileGroup(String path) throws IOException;

    public native boolean unsubscribeFileGroup(String path) throws IOException;
}
