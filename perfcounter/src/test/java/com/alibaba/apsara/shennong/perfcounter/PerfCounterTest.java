/*
 * Checks PerfCounterFactory and Perf: addCounter charges the instance id set on the calling
 * thread, plain and based counters treat values and bases differently, storing sends counters to
 * the job's address and drops them from the factory, and a default job id is required. Counters
 * are looked up by name, job and instance, and storing throws IOException while the job's address
 * is empty.
 */
package com.alibaba.apsara.shennong.perfcounter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.TreeSet;
import org.junit.Test;

public class PerfCounterTest {
  @Test
  public void addCounterChargesTheCallingThreadsInstance() throws Exception {
    PerfCounterFactory.setDefaultJobId("perf-job");
    // The instance id set here is seen only on this thread: the other thread reads null, and its
    // add of 100 does not reach perf-1.
    PerfCounterFactory.setAuxiliaryVariable(Perf.INSTANTCE_ID_VARIABLE, "perf-1");
    Perf.addCounter("calls", 5);
    Perf.addCounter("calls", 2);
    final String[] seen = {"unset"};
    Thread other = new Thread() {
      public void run() {
        seen[0] = Perf.getInstanceId();
        Perf.addCounter("calls", 100);
      }
    };
    other.start();
    other.join();
    assertNull(seen[0]);
    // 5 + 2 = 7; the other thread's 100 is not counted under perf-1.
    assertEquals(7, PerfCounterFactory.getCounter("calls", "perf-1").get());
  }

  @Test
  public void countedAndBaseValues() {
    PerfCounter plain = PerfCounterFactory.getCounter("plain", "values-job", "values-1");
    plain.add(3);
    plain.add(10, 10);
    plain.addBase(4);
    plain.setBase(4);
    plain.set(20, 20);
    // A plain counter ignores the two-argument add and set and every base call, so only add(3)
    // counts and the base stays 0.
    assertEquals(3, plain.get());
    assertEquals(0, plain.getBase());
    plain.set(8);
    assertEquals(8, plain.get());

    PerfCounter based = PerfCounterFactory.getCounter("based", "values-job", "values-1", true);
    // The later lookup without the flag returns the same based counter made here.
    assertSame(based, PerfCounterFactory.getCounter("based", "values-job", "values-1"));
    based.add(2, 5);
    based.addBase(1);
    based.add(1);
    // add(2, 5) gives value 2 and base 5, addBase(1) raises the base to 6, and add(1) raises the
    // value to 3.
    assertEquals(3, based.get());
    assertEquals(6, based.getBase());
    // set(7, 9) and setBase(11) replace rather than add, leaving 7 and 11.
    based.set(7, 9);
    based.setBase(11);
    assertEquals(7, based.get());
    assertEquals(11, based.getBase());
  }

  @Test
  public void storedCountersReachTheServiceAndLeaveTheFactory() throws IOException {
    // An empty address makes both store calls throw IOException.
    PerfCounterFactory.setNuwaAddress("", "store-job");
    PerfCounter one = PerfCounterFactory.getCounter("one", "store-job", "store-1");
    one.add(4);
    try {
      PerfCounterFactory.storeCounter(one);
      fail("stored without an address");
    } catch (IOException expected) {
    }
    try {
      PerfCounterFactory.storeCoutersOfInstance("store-1");
      fail("stored without an address");
    } catch (IOException expected) {
    }

    PerfCounterFactory.setNuwaAddress("nuwa://localhost/", "store-job");
    PerfCounterFactory.storeCounter(one);
    assertArrayEquals(new String[] {"one instance=store-1 value=4"},
        PerfCounterFactory.getJobCounters("store-job"));
    PerfCounter again = PerfCounterFactory.getCounter("one", "store-job", "store-1");
    // A stored counter leaves the factory, so the same lookup makes a new counter starting at 0.
    assertNotSame(one, again);
    assertEquals(0, again.get());

    PerfCounterFactory.getCounter("two", "store-job", "store-1", true).add(1, 2);
    PerfCounterFactory.getCounter("other", "store-job", "store-2").add(9);
    // Only store-1's counters are stored; the job list then holds one and two, with the based one
    // listed with its base, while store-2's counter stays in the factory at 9.
    PerfCounterFactory.storeCoutersOfInstance("store-1");
    assertEquals(
        new TreeSet<String>(
            Arrays.asList("one instance=store-1 value=4", "two instance=store-1 value=1 base=2")),
        new TreeSet<String>(Arrays.asList(PerfCounterFactory.getJobCounters("store-job"))));
    assertEquals(9, PerfCounterFactory.getCounter("other", "store-job", "store-2").get());
    // clearJobCounters empties the job's stored list.
    PerfCounterFactory.clearJobCounters("store-job");
    assertEquals(0, PerfCounterFactory.getJobCounters("store-job").length);
  }

  @Test(expected = IllegalArgumentException.class)
  public void getCounterNeedsADefaultJobId() {
    // With no default job id set, the two-argument getCounter throws IllegalArgumentException.
    PerfCounterFactory.setDefaultJobId(null);
    PerfCounterFactory.getCounter("calls", "perf-1");
  }
}
