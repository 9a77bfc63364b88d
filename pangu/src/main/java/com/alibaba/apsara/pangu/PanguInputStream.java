/*
 * Reads a Pangu file through native positioned reads. The stream keeps its own offset in pos,
 * passes it with each read and advances it by the bytes returned, so seek is only an assignment
 * with no native call. A stream comes from a native open of a path, from a temp-file open, or from
 * a handle already opened by PanguFileSystem's batch open. When a job instance id is set, reads of
 * non-temp files are counted and timed in a perf counter. close releases the file by its source
 * string and drops it from PanguFileSystem's read table.
 */
package com.alibaba.apsara.pangu;

import com.alibaba.apsara.shennong.perfcounter.PerfCounterFactory;

import java.io.IOException;

import org.apache.hadoop.fs.FSInputStream;

public class PanguInputStream extends FSInputStream {
    private native long open(String path) throws IOException;

    private native void close(String path) throws IOException;

    private native int readFromPangu(byte [] b, int offset, int len, long pos) throws IOException;

    private native void close(String path, String instanceId) throws IOException;

    private native int  readFromPangu(byte [] b, int offset, int len, long pos, String instanceId) throws IOException;

    private native long open(String path, String instanceId) throws IOException;

    private native long openTempFile(String appName, String partName, String param, String suffix) throws IOException;
    
    private String src;
    private long nativeInputStreamHandle = 0;
    /**
     * Temp-file streams skip the perf counter, and the array read passes a null instance id for
     * them.
     */
    public boolean isTempFile = false;
    private long pos;

    @Override
    public void close() throws IOException {
        String instanceId = PerfCounterFactory.getAuxiliaryVariable("apsara.job.instanceid");
        close(src, instanceId);
        PanguFileSystem.removeInputStream(src);
    }

    public PanguInputStream(String src) throws IOException {
        this.src = src;
        pos = 0;
        nativeInputStreamHandle = open(src, PerfCounterFactory.getAuxiliaryVariable("apsara.job.instanceid"));
    }

    public PanguInputStream(String unique_name, String name, String param, String suffix) throws IOException {
        // This combined string serves as src, so close uses it; for a, b and c it is ab/c.
        this.src = unique_name+name+"/"+param;
        pos = 0;
        nativeInputStreamHandle = openTempFile(unique_name, name, param, suffix);
        isTempFile = true;
    }

    /**
     * Takes a handle that is already open, so no native open happens here.
     */
    public PanguInputStream(String src, long nativeInputStreamHandle) throws IOException {
        this.src = src;
        pos = 0;
        this.nativeInputStreamHandle = nativeInputStreamHandle;
    }

    public long getPos() throws IOException {
        return pos;
    }

    /**
     * Negative targets are ignored and leave pos as it was; no upper bound is checked here.
     */
    public void seek(long target) throws IOException {
        if (target < 0)
            return;
        pos = target;
    }

    /**
     * There is no other source to switch to; this only seeks and reports true.
     */
    public boolean seekToNewSource(long target) throws IOException {
        seek(target);
        return true;
    }

    public int read() throws IOException {
        long startRealTime = System.currentTimeMillis();
        String instanceId = PerfCounterFactory.getAuxiliaryVariable("apsara.job.instanceid");

        byte[] b = new byte[1];
        // Unlike the array read, this passes the instance id even for temp files.
        int ret = readFromPangu(b, 0, 1, pos, instanceId);
        // Any non-positive native result, including 0, is reported as end of stream.
        if (ret <= 0)
            return -1;
        pos++;
        if ((instanceId != null) && (isTempFile == false)) {
            long endRealTime = System.currentTimeMillis();
            PerfCounterFactory.getCounter("HadoopWrapper_Pangu_JavaRead", instanceId, true)
                    .add(1L, (endRealTime - startRealTime));
        }
        // Masking keeps byte 0xFF as 255, so it cannot be mistaken for the -1 end marker.
        return b[0] & 0xFF;
    }


    @Override
    public int read(byte[] buf, int off, int len) throws IOException {

        long startRealTime = System.currentTimeMillis();
        String instanceId = PerfCounterFactory.getAuxiliaryVariable("apsara.job.instanceid");
        if (buf == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > buf.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        int ret = 0;
        if (isTempFile == true)
            ret = readFromPangu(buf, off, len, pos, null);
        else
            ret = readFromPangu(buf, off, len, pos, instanceId);
        // At pos 100, a read returning 50 moves pos to 150. A result of 0 leaves pos unchanged and
        // is returned as -1.
        if (ret > 0)
            pos += ret;
        if ((instanceId != null) && (ret > 0) && (isTempFile == false)) {
            long endRealTime = System.currentTimeMillis();
            PerfCounterFactory.getCounter("HadoopWrapper_Pangu_JavaRead", instanceId, true)
                    .add(ret, (endRealTime - startRealTime));
        }
        return (ret > 0) ? ret : -1;
    }

}
