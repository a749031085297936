/*
 * Keeps the caller's monitor, the job family target and the message log shared by the parser and
 * model update jobs, handing the reverse plugin and job name to the superclass.
 */
package com.velmetia.codegen.jobs;

import com.velmetia.obf.core.PluginRegistry;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.reverse.persistence.ReversePlugin;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Worker job for the roundtrip operation. 
 */
public abstract class RoundtripJob  extends PluginRegistry {

  /**
   * Separate from the monitor passed to run; subclasses cancel this one too so cancellation
   * reaches the caller.
   */
  private final IProgressMonitor monitor;
  private final Object target;
  private final ErrorReporter messageLog;

  /**
   * Create new job
   * @param name name
   * @param monitor monitor
   */
  public RoundtripJob(String name, IProgressMonitor monitor, Object target, ErrorReporter messageLog) {
    super(ReversePlugin.getInstance(), name);
    this.monitor = monitor;
    this.target = target;
    this.messageLog = messageLog;
  }

  /**
   * @return monitor
   */
  public IProgressMonitor getMonitor() { 
    return monitor;
  }
  
  /**
   * @return the messageLog
   */
  public ErrorReporter getMessageLog() { 
    return messageLog;
  }

  @Override
  public boolean belongsTo(Object family) {
    // Compared by identity, so only the exact target object matches; anything else is left to the
    // superclass.
    if (target == family) {
      return true;
    }
    return super.belongsTo(family);
  }
}
