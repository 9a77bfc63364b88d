package com.alibaba.apsara.shennong.perfcounter;

/**
 * Static helpers that charge timing counters to the instance id stored as an auxiliary variable of
 * the calling thread.
 */
public class Perf {
  public static final String PERF_SYSTEM_PROPERTY = "hadoop.wrapper.perf";
  public static final String INSTANTCE_ID_VARIABLE = "apsara.job.instanceid";

  public static final String SORT_SPEND_TIME_VARIABLE =
      "HadoopWrapper_MP_SortSpendTime"; // sort spend ms
  public static final String MERGESORT_SPEND_TIME_VARIABLE =
      "HadoopWrapper_MP_MergeSortSpendTime"; // merge sort spend ms
  public static final String MAPSIDE_GC_COUNT_VARIABLE =
      "HadoopWrapper_MP_MapSideGcCount"; // map side gc count
  public static final String MAPSIDE_GC_SPEND_TIME_VARIABLE =
      "HadoopWrapper_MP_MapSideGcSpendMs"; // map side gc spend ms

  public static final String PANGU_JAVA_WRITE =
      "HadoopWrapper_Pangu_JavaWrite"; // java write ms (cost of jni pangu)
  public static final String PANGU_JAVA_READ =
      "HadoopWrapper_Pangu_JavaRead"; // java read ms (cost of jni pangu)

  public static final String JAVA_PREPARE_TIME =
      "HadoopWrapper_TaskWorker_JavaPrepareTime"; // java prepare time
  public static final String JAVA_RUN_TIME =
      "HadoopWrapper_TaskWorker_JavaRunTime"; // java run time
  public static final String JAVA_CLEANUP_TIME =
      "HadoopWrapper_TaskWorker_JavaCleanupTime"; // java cleanup time
  public static final String JAVA_WRITER_OPEN_TIME =
      "HadoopWrapper_TaskWorker_JavaWriteOpenTime"; // java writer open spend ms
  public static final String JAVA_WRITER_CLOSE_TIME =
      "HadoopWrapper_TaskWorker_JavaWriteCloseTime"; // java writer close spend ms
  public static final String JAVA_READER_OPEN_TIME =
      "HadoopWrapper_TaskWorker_JavaReadOpenTime"; // java reader open spend ms
  public static final String JAVA_READER_CLOSE_TIME =
      "HadoopWrapper_TaskWorker_JavaReadCloseTime"; // java reader close spend ms
  public static final String JAVA_READER_CLOSE_TIME_1 =
      "HadoopWrapper_TaskWorker_JavaReadCloseTime1";
  public static final String MAPRUNNER_TIME =
      "HadoopWrapper_TaskWorker_MapRunnerTime"; // map runner time

  private Perf() {}

  /**
   * The id comes from the calling thread's auxiliary variables, so it is null in any thread that
   * never set it.
   */
  public static String getInstanceId() {
    return PerfCounterFactory.getAuxiliaryVariable(INSTANTCE_ID_VARIABLE);
  }

  /**
   * A null or empty instance id drops the value silently. Otherwise the counter is made under the
   * default job id, and that throws IllegalArgumentException if no default job id is set.
   */
  public static void addCounter(String instanceId, String counterName, long value) {
    if (instanceId != null && instanceId.length() > 0) {
      PerfCounter pc = PerfCounterFactory.getCounter(counterName, instanceId);
      if (pc != null) {
        pc.add(value);
      }
    }
  }

  /**
   * Charges the counter to the current thread's instance id.
   */
  public static void addCounter(String counterName, long value) {
    addCounter(getInstanceId(), counterName, value);
  }
}
