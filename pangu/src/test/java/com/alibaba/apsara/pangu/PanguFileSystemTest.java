package com.alibaba.apsara.pangu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.apsara.shennong.perfcounter.PerfCounterFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * The public calls of PanguFileSystem that job code makes beyond Hadoop's FileSystem, on the file
 * system Hadoop hands out for pangu://.
 */
public class PanguFileSystemTest {
    private static final String DIR = "pangu://localcluster/fs-test";
    private Configuration conf;
    private PanguFileSystem fs;

    @Before
    public void setUp() throws IOException {
        conf = new Configuration();
        // FileSystem.get caches instances by scheme and authority, so tests share one instance
        // unless the cache is disabled, as relativePathsFollowTheWorkingDir does.
        fs = (PanguFileSystem) FileSystem.get(URI.create("pangu://localcluster"), conf);
        // Recursive delete of the whole test directory, so no test sees files an earlier one left.
        fs.delete(new Path(DIR), true);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IOUtils.copyBytes(in, bytes, 4096, true);
        return bytes.toString("UTF-8");
    }

    private void write(String path, String content) throws IOException {
        OutputStream out = fs.create(new Path(path));
        out.write(content.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void tempFileIsReadBack() throws IOException {
        FSDataOutputStream out = fs.createTempFile(DIR + "/tmp/", "job", "part-0", ".tmp");
        out.write("temp".getBytes("UTF-8"));
        out.close();
        assertEquals("temp", read(fs.openTempFile(DIR + "/tmp/", "job", "part-0", ".tmp")));
    }

    @Test
    public void createHandsOutTheBatchOpenedStreams() throws IOException {
        String[] paths = {DIR + "/a", DIR + "/b"};
        // Opened for append with true and replication 2 before any create; the loop expects create
        // to return these streams, and the replication check below confirms the 2 took effect.
        PanguFileSystem.batchOpenFiles4Append(conf, paths, true, 2);
        for (String path : paths) {
            FSDataOutputStream out = fs.create(new Path(path));
            out.write(path.getBytes("UTF-8"));
            // Flushed but not closed, since closing is left to batchCloseOutputStream.
            out.flush();
        }
        PanguFileSystem.batchCloseOutputStream();
        for (String path : paths) {
            assertEquals(path, read(fs.open(new Path(path))));
            assertEquals(2, fs.getFileStatus(new Path(path)).getReplication());
        }
    }

    @Test
    public void openHandsOutTheBatchOpenedStreams() throws IOException {
        write(DIR + "/a", "first");
        write(DIR + "/b", "second");
        PanguFileSystem.batchOpenFiles4Read(conf, new String[] {DIR + "/a"}, null);
        PanguFileSystem.batchOpenFiles4Read(conf, new String[] {DIR + "/b"}, "mappings");
        // Renamed away, the files are still read through the handles opened before.
        assertTrue(fs.rename(new Path(DIR + "/a"), new Path(DIR + "/c")));
        assertTrue(fs.rename(new Path(DIR + "/b"), new Path(DIR + "/d")));
        // Opening the old name still yields the content, which only the handle from
        // batchOpenFiles4Read can supply once the file has been renamed.
        assertEquals("first", read(fs.open(new Path(DIR + "/a"))));
        assertEquals("second", read(fs.open(new Path(DIR + "/b"))));
    }

    @Test
    public void fileGroups() throws IOException {
        String group = DIR + "/group";
        // Subscribing before the group exists is refused, a second create of the same group fails,
        // and a second delete fails.
        assertFalse(fs.subscribeFileGroup(group));
        assertTrue(fs.createFileGroup(group));
        assertFalse(fs.createFileGroup(group));
        assertTrue(fs.subscribeFileGroup(group));
        assertTrue(fs.unsubscribeFileGroup(group));
        assertTrue(fs.deleteFileGroup(group));
        assertFalse(fs.deleteFileGroup(group));
    }

    @Test
    public void fileLengthAndNormalizedUris() throws IOException {
        write(DIR + "/f", "12345");
        assertEquals(5, PanguFileSystem.getFileLength(DIR + "/f"));
        // A full pangu URI passes unchanged, while "/g" is qualified with the default scheme and
        // authority.
        assertArrayEquals(new String[] {DIR + "/f", "pangu://localcluster/g"},
                PanguFileSystem.normalizePanguUris(conf, new String[] {DIR + "/f", "/g"}));
    }

    @Test
    public void streamsChargeTheCounters() throws IOException {
        PerfCounterFactory.setDefaultJobId("fs-job");
        PerfCounterFactory.setNuwaAddress("nuwa://localhost", "fs-job");
        PerfCounterFactory.setAuxiliaryVariable("apsara.job.instanceid", "fs-instance");
        try {
            write(DIR + "/counted", "0123456789");
            read(fs.open(new Path(DIR + "/counted")));
        } finally {
            // Reset in finally, even if the write fails, so that later counters are not charged to
            // fs-instance.
            PerfCounterFactory.setAuxiliaryVariable("apsara.job.instanceid", null);
        }
        PerfCounterFactory.storeCoutersOfInstance("fs-instance");
        List<String> counters = Arrays.asList(PerfCounterFactory.getJobCounters("fs-job"));
        // Two counters, one for the write and one for the read, each with value 10 for the ten
        // bytes of "0123456789"; the base may be any number.
        assertEquals(2, counters.size());
        for (String counter : counters) {
            assertTrue(counter, counter.matches(
                    "HadoopWrapper_Pangu_Java(Write|Read) instance=fs-instance value=10 base=\\d+"));
        }
    }

    @Test
    public void relativePathsFollowTheWorkingDir() throws IOException {
        conf.set("mapred.working.dir", DIR + "/work");
        // With the cache disabled, FileSystem.get builds a new instance from this conf, so the
        // working dir set above applies instead of the cached fs's.
        conf.setBoolean("fs.pangu.impl.disable.cache", true);
        FileSystem own = FileSystem.get(URI.create("pangu://localcluster"), conf);
        // The relative "x/y" resolves under DIR/work, which the shared fs then checks by its
        // absolute path.
        assertTrue(own.mkdirs(new Path("x/y")));
        assertTrue(fs.isDirectory(new Path(DIR + "/work/x/y")));
    }
}
