package com.alibaba.apsara.common;

import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Path and setting helpers shared by the pangu file systems.
 */
public class CommonUtils {
    private CommonUtils() {}

    /**
     * The job's temporary path, from mapred.child.tmp; null outside a job that sets it.
     */
    public static String getJobTempPath(Configuration conf) {
        return conf.get("mapred.child.tmp");
    }

    /**
     * The directory relative paths are resolved against, as getHomeDirectory reads it.
     */
    public static String getWorkingDir(Configuration conf) {
        return conf.get("mapred.working.dir", "/");
    }

    /**
     * A path with a scheme stays as it is; one without ("/a/b") is qualified with the scheme and
     * authority of fs.default.name.
     */
    public static String getRealUri(Configuration conf, String path) {
        if (new Path(path).toUri().getScheme() != null) {
            return path;
        }
        URI defaultUri = URI.create(conf.get("fs.default.name"));
        return new Path(defaultUri.getScheme(), defaultUri.getAuthority(), path).toString();
    }

    /**
     * The path part of a path, without scheme and authority: "hdfs://hdpnn:9000/a/b" gives "/a/b".
     */
    public static String getSubPath(String path) {
        return new Path(path).toUri().getPath();
    }
}
