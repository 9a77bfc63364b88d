/*
 * Carries Pangu metadata (min and max copy counts, length, app and part names, create time, flag)
 * alongside a Hadoop FileStatus. The superclass gets the length, the directory flag, minCopy as
 * its replication, the filesystem's current static default block size, mtime as both modification
 * and access time, and fixed owner and group. The extra fields exist only in this subclass: their
 * setters leave the inherited values untouched, and serialization covers only the inherited part.
 */
package com.alibaba.apsara.pangu;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

public class PanguFileStatus extends FileStatus{
    private int minCopy;
    private int maxCopy;
    private long fileLength;
    private String appName;
    private String partName;
    private long createTime;
    private int flag;

    /**
     * Same as the length constructor with a length of 0.
     */
    public PanguFileStatus(boolean isdir, String path){
        this(0,isdir,path);
    }

    /**
     * Copy counts, create time and mtime all default to 0.
     */
    public PanguFileStatus(long length, boolean isdir, String path){
        this(isdir, 0, 0, length, 0, 0,path);
    }

    /**
     * The block size is read from PanguFileSystem when the object is built, so it reflects the
     * latest initialize. appName and partName start empty and flag starts at 0.
     */
    public PanguFileStatus(boolean isdir, int minCopy, int maxCopy,long fileLength,long createTime,long mtime,String path){
        super(fileLength, isdir, minCopy, PanguFileSystem.defaultBlockSize(), mtime, mtime, null, "apsara", "apsara", new Path(path));
        this.minCopy = minCopy;
        this.maxCopy = maxCopy;
        this.fileLength = fileLength;
        this.appName = "";
        this.partName = "";
        this.createTime = createTime;
        this.flag = 0;
    }

    /**
     * Reads only the inherited fields, so the subclass fields keep whatever values this object
     * already had.
     */
    public void readFields(DataInput in) throws IOException {
        super.readFields(in);
    }

    public void write(DataOutput out) throws IOException {
        super.write(out);
    }

    public long getFileLength() {
        return fileLength;
    }
    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }
    public int getMinCopy() {
        return minCopy;
    }
    public void setMinCopy(int minCopy) {
        this.minCopy = minCopy;
    }
    public int getMaxCopy() {
        return maxCopy;
    }
    public void setMaxCopy(int maxCopy) {
        this.maxCopy = maxCopy;
    }
    public String getAppName() {
        return appName;
    }
    public void setAppName(String appName) {
        this.appName = appName;
    }
    public String getPartName() {
        return partName;
    }
    public void setPartName(String partName) {
        this.partName = partName;
    }
    public long getCreateTime() {
        return createTime;
    }
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
    public int getFlag() {
        return flag;
    }
    public void setFlag(int flag) {
        this.flag = flag;
    }
}
