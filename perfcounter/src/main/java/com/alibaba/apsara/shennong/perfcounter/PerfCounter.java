package com.alibaba.apsara.shennong.perfcounter;

import java.io.IOException;

/*
 * A int PerfCounter class, mapped to the Nuwa class in the C++ implementation of internal use.
 */
public class PerfCounter {
  /**
   * These three ids only form the key passed to each native call. The counted and base values live
   * on the native side, not in Java fields.
   */
  private String counterName;
  private String jobId;
  private String instanceId;
  private boolean hasBaseValue = false;

  /**
   * This constructor should not be called directly. Instead, use the factory method
   * getCounter(String counterName, String instanceId) in PerfCounterFactory class.
   *
   * @param counterName Counter name.
   * @param jobId Id of the whole job.
   * @param instanceId Id of a worker in the job.
   * @param hasBaseValue Whether the counter has a base value. When there is no base value:
   *     <ul>
   *       <li>setBase(), addBase(), add(long value, long baseValue) and
   *           set(long value, long baseValue) do nothing.
   *       <li>getBase() will return 0.
   *     </ul>
   */
  PerfCounter(String counterName, String jobId, String instanceId, boolean hasBaseValue) {
    this.counterName = counterName;
    this.jobId = jobId;
    this.instanceId = instanceId;
    this.hasBaseValue = hasBaseValue;
  }

  /** Add value to counted value. */
  public void add(long value) {
    // The counted-value calls reach the native side even without a base value. Only the base-value
    // variants return early.
    add(value, counterName, jobId, instanceId, hasBaseValue);
  }

  /** Add value to base value. Does nothing if there is no base value. */
  public void addBase(long baseValue) {
    if (!hasBaseValue) {
      return;
    }
    addBase(baseValue, counterName, jobId, instanceId, hasBaseValue);
  }

  /**
   * Add "value" to counted value, and add baseValue to base value. Does nothing if there is no
   * base value.
   */
  public void add(long value, long baseValue) {
    // Without a base value, the whole call is ignored, including the counted value. Use add(long)
    // for such counters.
    if (!hasBaseValue) {
      return;
    }
    add(value, baseValue, counterName, jobId, instanceId, hasBaseValue);
  }

  /** Set counted value to "value". */
  public void set(long value) {
    set(value, counterName, jobId, instanceId, hasBaseValue);
  }

  /** Set base value to "baseValue". Does nothing if there is no base value. */
  public void setBase(long baseValue) {
    if (!hasBaseValue) {
      return;
    }
    setBase(baseValue, counterName, jobId, instanceId, hasBaseValue);
  }

  /**
   * Set counted value to "value", and set base value to "baseValue". Does nothing if there is no
   * base value.
   */
  public void set(long value, long baseValue) {
    if (!hasBaseValue) {
      return;
    }
    set(value, baseValue, counterName, jobId, instanceId, hasBaseValue);
  }

  /** Get the counted value. */
  public long get() {
    return get(counterName, jobId, instanceId, hasBaseValue);
  }

  /**
   * Get the base value.
   *
   * @return The base value, or 0 if there is no base value.
   */
  public long getBase() {
    if (!hasBaseValue) {
      return 0;
    }
    return getBase(counterName, jobId, instanceId, hasBaseValue);
  }

  /** Send the counter to Nuwa, and clear the counter locally. */
  public void close() throws IOException {
    // Calling this directly leaves the object in the factory map, so getCounter keeps returning
    // it. PerfCounterFactory.storeCounter closes the counter and drops it.
    close(counterName, jobId, instanceId, hasBaseValue);
  }

  /**
   * Every native call carries the full identity instead of a handle. JNI binds by name and
   * parameter types, so changes here must match the wrapper_perfcounter library.
   */
  private native void add(
      long value, String counterName, String jobId, String instanceId, boolean hasBaseValue);

  private native void addBase(
      long baseValue, String counterName, String jobId, String instanceId, boolean hasBaseValue);

  private native void add(
      long value,
      long baseValue,
      String counterName,
      String jobId,
      String instanceId,
      boolean hasBaseValue);

  private native void set(
      long value, String counterName, String jobId, String instanceId, boolean hasBaseValue);

  private native void setBase(
      long baseValue, String counterName, String jobId, String instanceId, boolean hasBaseValue);

  private native void set(
      long value,
      long baseValue,
      String counterName,
      String jobId,
      String instanceId,
      boolean hasBaseValue);

  private native long get(String counterName, String jobId, String instanceId, boolean hasBaseValue);

  private native long getBase(
      String counterName, String jobId, String instanceId, boolean hasBaseValue);

  private native void close(
      String counterName, String jobId, String instanceId, boolean hasBaseValue) throws IOException;
}
