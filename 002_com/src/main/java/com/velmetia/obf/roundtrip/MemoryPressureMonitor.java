package com.velmetia.obf.roundtrip;

import com.velmetia.obf.frontend.FrontendResult;
import com.velmetia.obf.jobs.ItemQueue;
import com.velmetia.obf.source.TextSource;

import java.lang.management.MemoryPoolMXBean;
import java.util.List;
import java.util.Map;

/**
 * Queue of text sources with their frontend results that also tracks the usage threshold of a memory pool,
 * a level and a countdown of remaining attempts.
 */
public class MemoryPressureMonitor extends ItemQueue<Map.Entry<TextSource, FrontendResult>> {
  private static final int DEFAULT_LIMIT = 10;
  private MemoryPoolMXBean pool;
  private int level;
  private int remaining = DEFAULT_LIMIT;

  public MemoryPressureMonitor(List<Map.Entry<TextSource, FrontendResult>> elements) {
    super(elements);
  }

  /**
   * Without a pool this never reports pressure; with one, it asks the pool whether its usage
   * threshold is exceeded.
   */
  public boolean isOverThreshold() {
    if (pool == null) {
      return false;
    } else {
      return pool.isUsageThresholdExceeded();
    }
  }

  public void resetRemaining() {
    remaining = DEFAULT_LIMIT;
  }

  /**
   * Returns true only after more than DEFAULT_LIMIT calls since the last reset. With 10, the
   * eleventh call takes remaining to -1. Later calls keep counting down and keep returning true.
   */
  public boolean consumeAttempt() {
    --remaining;
    if (remaining < 0) {
      return true;
    } else {
      return false;
    }
  }

  public void setPool(MemoryPoolMXBean pool) {
    this.pool = pool;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }
}
