/*
 * Streams bytes to a Pangu file through native methods that operate on a handle returned by a
 * native open call. Each write goes through the private writeToPangu, which counts bytes and asks
 * the native side to commit whenever 64 MiB have built up since the last commit. For non-temp
 * streams it also records per-write timings under a job stamp. close ends the native stream,
 * clears the handle and unregisters the path from PanguFileSystem.
 */
package com.alibaba.apsara.pangu;

import com.alibaba.apsara.shennong.perfcounter.PerfCounterFactory;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.fs.Syncable;

public class PanguOutputStream extends OutputStream implements Syncable {
    private String src;
    private boolean overwrite = false;
    /**
     * Zero means no open native stream: close returns at once on zero and sets the handle back to
     * zero after a native close.
     */
    private long nativeOutputStreamHandle = 0; // point to C++ PanguOutputStream
    /**
     * While true, writeToPangu and close throw IOException("StreamCorrupted") before any native
     * call.
     */
    private boolean corrupted = false;
    private short replication;
    private short panguMinReplication;
    /**
     * Bytes written since the last commit request; it returns to 0 each time it reaches
     * COMMIT_SIZE.
     */
    private long pgstreamBuffer = 0;
    /**
     * 64 MiB, that is 67,108,864 bytes.
     */
    public static final long COMMIT_SIZE = 64*1024*1024;
    /**
     * Set only by the temp-file constructor; it turns off the perf counters and makes native
     * writes get a null stamp.
     */
    public boolean isTempFile = false;
    
    public short getReplication(){
        return replication;
    }
    public void setReplication(short replication){
        this.replication = replication;
    }
    public boolean isOverwrite(){
        return overwrite;
    }
    public void setOverwrite(boolean overwrite){
        this.overwrite = overwrite;
    }
    
    public String getSrc(){
        return src;
    }
    public void setSrc(String src){
        this.src = src;
    }
    
    /**
     * Opens with overwrite true and replication 3, which is used as both the minimum and the
     * target replication.
     */
    public PanguOutputStream(String src) throws IOException{
        this(src, true, (short)3);
    }
    
    public PanguOutputStream(String src, boolean overwrite, short replication) throws IOException {
        this(src, overwrite, replication, replication);
    }
    
    /**
     * The stamp comes from the perf-counter variable "apsara.job.instanceid" and may be null; the
     * native open returns the handle that every later write and close uses.
     */
    public PanguOutputStream(String src, boolean overwrite, short panguMinReplication, short replication) throws IOException {
        this.src = src;
        this.overwrite = overwrite;
        this.replication = replication;
        this.panguMinReplication = panguMinReplication;
        
        String stamp = PerfCounterFactory.getAuxiliaryVariable("apsara.job.instanceid");
        nativeOutputStreamHandle = open(this.src, this.overwrite, this.panguMinReplication, this.replication, PanguFileSystem.getDefaultAppName(), PanguFileSystem.getDefaultPartName(), stamp);
    }
    
    public PanguOutputStream(String firstCopyPanguDir, String secondCopyDir, String tempFileName, String stamp) throws IOException {
        this.src = firstCopyPanguDir + secondCopyDir + "/" + tempFileName;
        
        nativeOutputStreamHandle = openTempFile(firstCopyPanguDir, secondCopyDir, tempFileName, stamp);
        isTempFile = true;
    }
    
    /**
     * Adopts an already opened native handle without calling open.
     */
    public PanguOutputStream(String src, long handle) throws IOException {
    	this.src = src;
    	nativeOutputStreamHandle = handle;
    }

    public long getHandle(){
        return nativeOutputStreamHandle;
    }
    
    public void setHandle(long handle){
    	nativeOutputStreamHandle = handle;
    }
    
    /**
     * Only the low 8 bits of b are written; the perf counter adds 1 byte and the elapsed
     * milliseconds.
     */
    public void write(int b) throws IOException{
        long beginTime = System.currentTimeMillis();
        String stamp = PerfCounterFactory.getAuxiliaryVariable("apsara.job.instanceid");
        byte buffer[] = new byte[1];
        buffer[0] = (byte)b;
        writeToPangu(buffer, 0, 1, stamp);
        long endTime = System.currentTimeMillis();
        if (stamp != null && isTempFile == false) {  
        	PerfCounterFactory.getCounter("HadoopWrapper_Pangu_JavaWrite", stamp, true)
        	        .add(1, endTime - beginTime);
        }
    }
    
    public void write(byte[] buffer, int offset, int len) throws IOException{
        long beginTime = System.currentTimeMillis();
        String stamp = PerfCounterFactory.getAuxiliaryVariable("apsara.job.instanceid");
        if (buffer == null) {
            throw new NullPointerException();
        } else if ((offset < 0) || (offset > buffer.length) || (len < 0) || ((offset + len) > buffer.length) || ((offset + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        writeToPangu(buffer, offset, len, stamp);
        long endTime = System.currentTimeMillis();
        if (stamp != null && isTempFile == false) {  
        	PerfCounterFactory.getCounter("HadoopWrapper_Pangu_JavaWrite", stamp, true)
        	        .add(len, endTime - beginTime);
        }
    }
    
    /**
     * Private overload that the public write methods go through; it turns the byte count into a
     * commit flag for the native write.
     */
    private void writeToPangu(byte[] buffer, int offset, int len, String stamp) throws IOException{
    	if (corrupted)
        {
            throw new IOException("StreamCorrupted");
        }
    	boolean commit = false;
        pgstreamBuffer += len;
        // Example: writes of 40 MiB and then 30 MiB bring the counter to 70 MiB on the second
        // write, so that write commits. The counter resets to 0, not to the 6 MiB overshoot.
        if (pgstreamBuffer >= COMMIT_SIZE){
            commit = true;
            pgstreamBuffer = 0;
        }
        if (isTempFile) 
        {
            writeToPangu(buffer, offset, len, commit, null);
        }
        else
        {
            writeToPangu(buffer, offset, len, commit, stamp);
        }
    }
    
    public void close() throws IOException {
        if (corrupted)
        {
            throw new IOException("StreamCorrupted");
        }
        // A second close finds the handle zeroed and returns without another native call.
        if (nativeOutputStreamHandle == 0){
            return;
        }
        String stamp = PerfCounterFactory.getAuxiliaryVariable("apsara.job.instanceid");
        // If the native close throws, the handle stays set and the path stays registered, so close
        // can be called again.
        close(src, stamp);
        nativeOutputStreamHandle = 0;
        PanguFileSystem.removeOutputStream(src);
    }
    
    private native void close(String src) throws IOException;
    
    private native void close(String src, String stamp) throws IOException;

    public native void writeToPangu(byte[] buffer, int offset, int len, boolean commit)
            throws IOException;
    
    /**
     * Overloads without a minimum replication pass replication as both the minimum and the target.
     */
    public long open(String src, boolean overwrite, short replication,
            String appName, String partName) throws IOException {
        return open(src, overwrite, replication, replication, appName, partName);
    }

    public native long open(String src, boolean overwrite, short panguMinReplication, short replication,
            String appName, String partName) throws IOException;
    
    public native void writeToPangu(byte[] buffer, int offset, int len, boolean commit, String stamp)
            throws IOException;
    
    public long open(String src, boolean overwrite, short replication,
            String appName, String partName, String stamp) throws IOException {
        return open(src, overwrite, replication, replication, appName, partName, stamp);
    }

    public native long open(String src, boolean overwrite, short panguMinReplication, short replication,
            String appName, String partName, String stamp) throws IOException;
    
    public native long openTempFile(String firstCopyPanguDir, String secondCopyDir, String tempFileName, String stamp) throws IOException;
    
    public void sync() throws IOException {
    }
}
