package com.alibaba.apsara.common;

import static org.junit.Assert.assertEquals;

import com.alibaba.apsara.pangu.PanguFileSystem;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class CommonUtilsTest {
    @Test
    public void pathsAreResolvedAgainstTheWorkingDirAndQualified() {
        Configuration conf = new Configuration();
        assertEquals("pangu://localcluster/a/b", PanguFileSystem.getPathName(conf, "/a/b"));
        assertEquals("pangu://localcluster/", PanguFileSystem.getPathName(conf, "/"));
        assertEquals("pangu://other/a", PanguFileSystem.getPathName(conf, "pangu://other/a"));
        assertEquals("pangu://localcluster/a", PanguFileSystem.getPathName(conf, "a"));
        conf.set("mapred.working.dir", "/user/job");
        assertEquals("pangu://localcluster/user/job/a/b", PanguFileSystem.getPathName(conf, "a/b"));
    }

    @Test
    public void subPathIsThePathPart() {
        assertEquals("/a/b", CommonUtils.getSubPath("hdfs://hdpnn:9000/a/b"));
        assertEquals("/a/b", CommonUtils.getSubPath("pangu://localcluster/a/b"));
        // A path with no scheme or authority comes back unchanged.
        assertEquals("/a/b", CommonUtils.getSubPath("/a/b"));
    }
}
