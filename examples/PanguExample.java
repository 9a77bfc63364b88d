import com.alibaba.apsara.pangu.PanguFileSystem;
import com.alibaba.apsara.shennong.perfcounter.PerfCounterFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

/**
 * The caller's part of PanguFileSystem's own calls and of the counters, once each, printing what
 * came back. Run it as the README says.
 */
public class PanguExample {
    /**
     * Drains the stream into memory in 4096-byte chunks and decodes it as UTF-8; the true argument
     * makes copyBytes close both streams, so every stream passed here is closed once read.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IOUtils.copyBytes(in, bytes, 4096, true);
        return bytes.toString("UTF-8");
    }

    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        PanguFileSystem fs = (PanguFileSystem) FileSystem.get(URI.create("pangu://localcluster"), conf);
        String dir = "pangu://localcluster/example";
        // The recursive delete clears whatever an earlier run left, so the temp file and the
        // batch-opened files start out missing.
        fs.delete(new Path(dir), true);

        FSDataOutputStream temp = fs.createTempFile(dir + "/temp/", "job1", "part-0", ".tmp");
        temp.write("temp bytes".getBytes("UTF-8"));
        temp.close();
        // openTempFile takes the same directory, job, name and suffix as createTempFile, and that
        // is how it reaches the file just written.
        System.out.println("openTempFile: " + read(fs.openTempFile(dir + "/temp/", "job1", "part-0", ".tmp")));

        String[] paths = {dir + "/a", dir + "/b"};
        // true and replication 2 are given here before any create; the status printed below
        // reports replication 2, the value passed in.
        PanguFileSystem.batchOpenFiles4Append(conf, paths, true, 2);
        for (String p : paths) {
            FSDataOutputStream out = fs.create(new Path(p));
            out.write(("batch " + p).getBytes("UTF-8"));
            // The stream is only flushed; closing is left to batchCloseOutputStream below.
            out.flush();
        }
        PanguFileSystem.batchCloseOutputStream();
        System.out.println("batch written: " + read(fs.open(new Path(paths[0]))) + ", replication "
                + fs.getFileStatus(new Path(paths[0])).getReplication());

        // A null third argument and "mappings" are the two forms shown; each plain open that
        // follows reads the file named in its batch call.
        PanguFileSystem.batchOpenFiles4Read(conf, new String[] {paths[0]}, null);
        System.out.println("batch read: " + read(fs.open(new Path(paths[0]))));
        PanguFileSystem.batchOpenFiles4Read(conf, new String[] {paths[1]}, "mappings");
        System.out.println("batch read by mappings: " + read(fs.open(new Path(paths[1]))));

        String group = dir + "/group";
        System.out.println("file group: create " + fs.createFileGroup(group) + ", subscribe "
                + fs.subscribeFileGroup(group) + ", unsubscribe " + fs.unsubscribeFileGroup(group)
                + ", delete " + fs.deleteFileGroup(group));

        System.out.println("getFileLength: " + PanguFileSystem.getFileLength(paths[0]));
        System.out.println("normalizePanguUris: "
                + Arrays.toString(PanguFileSystem.normalizePanguUris(conf, new String[] {"/x", "y"})));

        // The job id, service address and instance id are set before the counted stream is made,
        // so its write and read are charged under instance1 of job1.
        PerfCounterFactory.setDefaultJobId("job1");
        PerfCounterFactory.setNuwaAddress("nuwa://localhost/", "job1");
        PerfCounterFactory.setAuxiliaryVariable("apsara.job.instanceid", "instance1");
        FSDataOutputStream out = fs.create(new Path(dir + "/counted"));
        out.write(new byte[1000]);
        out.close();
        read(fs.open(new Path(dir + "/counted")));
        // Storing instance1's counters is what makes them appear in getJobCounters for job1.
        PerfCounterFactory.storeCoutersOfInstance("instance1");
        System.out.println("counters: " + Arrays.toString(PerfCounterFactory.getJobCounters("job1")));
    }
}
