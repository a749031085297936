package com.velmetia.codegen.jobs;

import com.velmetia.codegen.frontend.matching.FrontendResult;
import com.velmetia.obf.jobs.ItemQueue;
import com.velmetia.obf.source.TextSource;

import java.lang.management.MemoryPoolMXBean;
import java.util.List;
import java.util.Map;

/**
 * Job list that tracks whether the usage threshold of a memory pool is exceeded, together with a
 * countdown and a level.
 */
public class MemoryPressureMonitor extends ItemQueue<Map.Entry<TextSource, FrontendResult>>
{
  private static final int DEFAULT_LIMIT = 10;
  
  private MemoryPoolMXBean memoryPool;
  private int level;
  private int countdown = DEFAULT_LIMIT;

  public MemoryPressureMonitor(List<Map.Entry<TextSource, FrontendResult>> requestList)
  {
    super(requestList);
  }
  
  /**
   * Returns true if the memory pressure threshold is exceeded, false if no memory pool was set.
   */
  public boolean isThresholdExceeded()
  {
    // Without a pool there is nothing to query, so pressure is never reported.
    if(memoryPool == null)
    {
      return false;
    }
    return memoryPool.isUsageThresholdExceeded();
  }
  
  public void resetCountdown()
  {
    countdown = DEFAULT_LIMIT;
  }
  
  /**
   * Decrements on every call and returns true only once the count drops below zero, so after a
   * reset the 11th call is the first to return true; it keeps returning true until resetCountdown.
   */
  public boolean tickCountdown()
  {
    --countdown;
    if(countdown < 0)
    {
      return true;
    }
    return false;
  }

  public void setMemoryPool(MemoryPoolMXBean pool)
  {
    this.memoryPool = pool;
  }

  public int getLevel()
  {
    return level;
  }

  public void setLevel(int value)
  {
    this.level = value;
  }
}
