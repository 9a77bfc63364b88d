package com.alibaba.apsara.pangu;

import com.alibaba.apsara.common.CommonUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;

/**
 * Exposes a pangu FileSystem under the hdfs scheme, mapping paths
 * of allowed hosts onto the pangu cluster.
 */
public class WrapHDFSFileSystem extends FileSystem {
	private static final String SCHEME = "hdfs";
	/**
	 * Only the scheme and host of the Pangu cluster, with no port or path.
	 */
	private String panguPrefix;
	private FileSystem panguFS;
	/**
	 * Hosts read from apsara.pangu.wraphdfs.hosts, split on commas, with "hdpnn" as the default.
	 */
	private Set<String> allowHosts;
	private URI uri;
	private String prefix;
	
	/**
	 * Delegates every getter to the wrapped status. Only getPath is rewritten, so callers see
	 * paths under this file system's hdfs prefix. FileStatus's own fields hold the same values,
	 * so write sends them, and readFields wraps what it read.
	 */
	class WrapHDFSFileStatus extends FileStatus {
		private FileStatus fstatus;
		/**
		 * Passing every field to super lets FileStatus's own write serialize the same values the
		 * getters return.
		 */
		public WrapHDFSFileStatus(FileStatus fstatus) {
			super(fstatus.getLen(), fstatus.isDir(), fstatus.getReplication(), fstatus.getBlockSize(),
					fstatus.getModificationTime(), fstatus.getAccessTime(), fstatus.getPermission(),
					fstatus.getOwner(), fstatus.getGroup(), fstatus.getPath());
			this.fstatus = fstatus;
		}
		
		public long getLen() {
			return fstatus.getLen();
		}
		
		public boolean isDir() {
			return fstatus.isDir();
		}
		
		public long getBlockSize() {
			return fstatus.getBlockSize();
		}
		
		public short getReplication() {
			return fstatus.getReplication();
		}
		
		public long getModificationTime() {
			return fstatus.getModificationTime();
		}
		
		public long getAccessTime() {
			return fstatus.getAccessTime();
		}
		
		public FsPermission getPermission() {
			return fstatus.getPermission();
		}
		
		public String getOwner() {
			return fstatus.getOwner();
		}
		
		public String getGroup() {
			return fstatus.getGroup();
		}
		
		/**
		 * Built on each call from the wrapped Pangu path, so listStatus and getFileStatus results
		 * show this file system's prefix.
		 */
		public Path getPath() {
			return new Path(prefix + CommonUtils.getSubPath(fstatus.getPath().toString()));
		}
		
		public void write(DataOutput out) throws IOException {
			super.write(out);
		}
		
		/**
		 * Rebuilds fstatus from the fields just read, so the delegating getters return the
		 * deserialized values and not those of an earlier wrapped status.
		 */
		public void readFields(DataInput in) throws IOException {
			super.readFields(in);
			fstatus = new FileStatus(super.getLen(), super.isDir(), super.getReplication(), super.getBlockSize(),
					super.getModificationTime(), super.getAccessTime(), super.getPermission(),
					super.getOwner(), super.getGroup(), super.getPath());
		}
	}
	
	private void checkHost(String host) throws IOException{
		if (!allowHosts.contains(host)) {
			throw new IOException("unknown host: " + host);
		}
	}

	/**
	 * Paths with a pangu scheme or no host skip the host check; any other host must be in
	 * allowHosts. The part of the path given by CommonUtils.getSubPath is then appended to
	 * panguPrefix.
	 */
	private Path getFullPanguPath(Path f) throws IOException{
		URI uri = f.toUri();
		if (!"pangu".equals(uri.getScheme()) && uri.getHost() != null) {
			checkHost(uri.getHost());
		}
		return new Path(panguPrefix + CommonUtils.getSubPath(f.toString()));
	}
	
	public void initialize(URI name, Configuration conf) throws IOException {
		this.uri = name;
		String defaultFS = conf.get("fs.default.name");
		panguPrefix = "pangu://localcluster";
		if (defaultFS != null && defaultFS.startsWith("pangu://")) {
			URI defaultUri = URI.create(defaultFS);
			panguPrefix = defaultUri.getScheme() + "://" + defaultUri.getHost();
		}
		
		prefix = name.getScheme() + "://" + name.getHost();
		if (name.getPort() > 0) {
			prefix += ":" + name.getPort();
		}
		// The Pangu file system is fetched before the host list and the scheme are validated.
		panguFS = FileSystem.get(URI.create(panguPrefix), conf);
		String hosts = conf.get("apsara.pangu.wraphdfs.hosts",  
				"hdpnn");  
		// Only a completely empty setting is rejected; a missing key falls back to "hdpnn".
		if (hosts.equals("")) {
			throw new IOException("'apsara.pangu.wraphdfs.hosts' can not be empty");
		}
		
		allowHosts = new HashSet<String>();
		for (String host : hosts.split(",")) {
			allowHosts.add(host);
		}
		
		if (!SCHEME.equals(name.getScheme())) {
			throw new IOException("Unsupported scheme: " + name);
		}
		// The host of this file system's own URI must also be in the allowed list.
		checkHost(name.getHost());
	}

	@Override
	public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
		throw new UnsupportedOperationException("WrapHDFS does not support append right now, since pangu does not support");
	}

	@Override
	public FSDataOutputStream create(Path f, FsPermission permission,
			boolean overwrite, int bufferSize, short replication, long blockSize,
			Progressable progress) throws IOException {
		return panguFS.create(getFullPanguPath(f), permission, overwrite, bufferSize, replication, blockSize, progress);
	}

	public boolean delete(Path f) throws IOException {
		// The single-argument delete always deletes recursively.
		return panguFS.delete(getFullPanguPath(f), true);
	}

	public boolean delete(Path f, boolean recursive) throws IOException {
		return panguFS.delete(getFullPanguPath(f), recursive);
	}

	public FileStatus getFileStatus(Path f) throws IOException {
		return new WrapHDFSFileStatus(panguFS.getFileStatus(getFullPanguPath(f)));
	}

	public URI getUri() {
		return this.uri;
	}
	
	/**
	 * Returned as Pangu gives it, without rewriting to the hdfs prefix; getHomeDirectory and
	 * makeQualified do the same.
	 */
	public Path getWorkingDirectory() {
		return panguFS.getWorkingDirectory();
	}

	public FileStatus[] listStatus(Path f) throws IOException {
		FileStatus[] fsts = panguFS.listStatus(getFullPanguPath(f));
		// A null listing from Pangu is passed on as null, not as an empty array.
		if (fsts == null) {
			return null;
		} else {
			FileStatus[] ws = new FileStatus[fsts.length];
			for (int i=0; i<ws.length;++i) {
				ws[i] = new WrapHDFSFileStatus(fsts[i]);
			}
			return ws;
		}
	}

	public boolean mkdirs(Path f, FsPermission permission) throws IOException {
		return panguFS.mkdirs(getFullPanguPath(f), permission);
	}

	public long getDefaultBlockSize(){
		return panguFS.getDefaultBlockSize();
	}

	public short getDefaultReplication(){
		return panguFS.getDefaultReplication();
	}

	public Path getHomeDirectory(){
		return panguFS.getHomeDirectory();
	}

	public FSDataInputStream open(Path f, int bufferSize) throws IOException {
		return panguFS.open(getFullPanguPath(f), bufferSize);
	}

	public boolean rename(Path src, Path dst) throws IOException {
		// Both paths are mapped and host-checked, so both must be on allowed hosts.
		return panguFS.rename(getFullPanguPath(src), getFullPanguPath(dst));
	}
	
	public Path makeQualified(Path path){
		return panguFS.makeQualified(path);
	}
	
	public void setWorkingDirectory(Path path){
		throw new UnsupportedOperationException("WrapHDFS does not support set working directory");
	}
}
