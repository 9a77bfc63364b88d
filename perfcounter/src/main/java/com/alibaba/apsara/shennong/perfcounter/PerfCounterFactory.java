package com.alibaba.apsara.shennong.perfcounter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * This class is the factory of PerfCounter. Its methods are called when get counters or send
 * counters to Nuwa.
 */
public class PerfCounterFactory {
  /**
   * Only checked here to refuse storing when it is unset or empty. The native side keeps its own
   * copy.
   */
  private static String nuwaAddress = null;
  // To easy use, set the defaultJobId at the beginning. Some operations on counter regard it as
  // default JobId of the counters.
  private static String defaultJobId = null;
  /**
   * Shared by all threads and guarded by the class lock, so only synchronized methods may touch
   * it.
   */
  private static Map<String, PerfCounter> map = new HashMap<String, PerfCounter>();
  /**
   * Per-thread, so a variable set in one thread is invisible to others, including the instance id
   * read by Perf.
   */
  private static ThreadLocal<Map<String, String>> auxVariable =
      new ThreadLocal<Map<String, String>>();

  static {
    // Runs before any native method can be called. A missing library fails class initialization.
    System.loadLibrary("wrapper_perfcounter");
  }

  /** Get the counter with default jobId. */
  public static synchronized PerfCounter getCounter(String counterName, String instanceId) {
    return getCounter(counterName, instanceId, false);
  }

  /** Get the counter with default jobId. */
  public static synchronized PerfCounter getCounter(
      String counterName, String instanceId, boolean hasBaseValue) {
    if (defaultJobId == null) {
      throw new IllegalArgumentException("Defualt job id not set. Cann't get Counter.");
    }
    return getCounter(counterName, defaultJobId, instanceId, hasBaseValue);
  }

  /**
   * Get the counter. After get the counter, you can do some operation on the counter. But the
   * counter is saved locally. To send to Nuwa and set the counter free, use storeCounter().
   */
  public static synchronized PerfCounter getCounter(
      String counterName, String jobId, String instanceId) {
    return getCounter(counterName, jobId, instanceId, false);
  }

  /**
   * Get the counter. After get the counter, you can do some operation on the counter. But the
   * counter is saved locally. To send to Nuwa and set the counter free, use storeCounter().
   */
  public static synchronized PerfCounter getCounter(
      String counterName, String jobId, String instanceId, boolean hasBaseValue) {
    // Counter "c", job "j1" and instance "7" give the key "c:j1:7". When the key already exists,
    // hasBaseValue is ignored and the first creation decides it.
    String key = counterName + ":" + jobId + ":" + instanceId;
    PerfCounter counter = map.get(key);
    if (counter == null) {
      counter = new PerfCounter(counterName, jobId, instanceId, hasBaseValue);
      map.put(key, counter);
    }
    return counter;
  }

  /** Send a counter to Nuwa, and set it free(delete locally). */
  public static synchronized void storeCounter(PerfCounter counter) throws IOException {
    if (nuwaAddress == null || nuwaAddress.equals("")) {
      throw new IOException("Cann't access to Nuwa: nuwa address is not set.");
    }
    counter.close();
    // PerfCounter does not override equals, so this removes the entry holding this exact object.
    map.values().remove(counter);
  }

  /**
   * Commit all counters of the instance to Nuwa and clear the counters, and set instance counter
   * objects free locally (doesn't access them anymore in java).
   */
  public static synchronized void storeCoutersOfInstance(String instanceId) throws IOException {
    if (nuwaAddress == null || nuwaAddress.equals("")) {
      throw new IOException("Cann't access to Nuwa: nuwa address is not set.");
    }
    // The native close runs first. If it throws, the Java entries stay in the map.
    closeAll(instanceId);
    // delete the java counters
    for (Iterator<String> it = map.keySet().iterator(); it.hasNext(); ) {
      String key = it.next();
      if (key.endsWith(":" + instanceId)) {
        it.remove();
      }
    }
  }

  /** Set the nuwa address for the given job id. A trailing "/" is dropped. */
  public static void setNuwaAddress(String nuwaAddress, String jobId) {
    // Only one slash is removed, so "host//" becomes "host/". A null address throws
    // NullPointerException.
    if (nuwaAddress.endsWith("/")) {
      nuwaAddress = nuwaAddress.substring(0, nuwaAddress.length() - 1);
    }
    setNuwaAddressNative(nuwaAddress, jobId);
    PerfCounterFactory.nuwaAddress = nuwaAddress;
  }

  /**
   * Set the default job id. To set the default job id easily, use this method to set a default
   * job id. Some operations on counters, regard the defualt JobId as thier JobId.
   */
  public static void setDefaultJobId(String defaultJobId) {
    // Unlike getCounter, this is not synchronized. A null id here makes later getCounter calls
    // without a job id throw.
    setDefaultJobIdNative(defaultJobId);
    PerfCounterFactory.defaultJobId = defaultJobId;
  }

  /** Set auxiliary variable. */
  public static void setAuxiliaryVariable(String name, String value) {
    // The map is created lazily, once per thread.
    if (auxVariable.get() == null) {
      setThreadLocal();
    }
    auxVariable.get().put(name, value);
  }

  /** Get auxiliary Variable. */
  public static String getAuxiliaryVariable(String name) {
    if (auxVariable.get() == null) {
      setThreadLocal();
    }
    return auxVariable.get().get(name);
  }

  private static void setThreadLocal() {
    auxVariable.set(new HashMap<String, String>());
  }

  private static native void closeAll(String instanceId) throws IOException;

  private static native void setNuwaAddressNative(String nuwaAddress, String jobId);

  private static native void setDefaultJobIdNative(String defaultJobId);

  public static native String[] getJobCounters(String jobId) throws IOException;

  public static native void clearJobCounters(String jobId) throws IOException;
}
