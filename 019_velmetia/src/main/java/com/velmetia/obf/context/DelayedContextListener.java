/*
 * Passes task-context change events to a background job that collects them and hands them in
 * batches to the subclass's processEvents. contextChanged drops events that shouldSkip rejects,
 * and handle then queues the rest under the job's lock. The first event of an empty batch
 * schedules the job after the delay, and later events join that batch. When the job runs it takes
 * the pending list under the same lock, so events that arrive while a batch is being processed
 * start a new batch and a new run. Static helpers compare events with the active context.
 */
package com.velmetia.obf.context;

import com.velmetia.mylyn.uml.UmlMylynActivator;
import com.velmetia.emf.util.BundleJob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.mylyn.context.core.AbstractContextListener;
import org.eclipse.mylyn.context.core.ContextChangeEvent;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IInteractionContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Base class to handle context change events delayed in the background. This listener will batch changes.
 */
public abstract class DelayedContextListener extends AbstractContextListener {
  public abstract class EventJob extends BundleJob {
    public EventJob(Bundle bundle, String jobName) {
      super(bundle, jobName);
    }

    public abstract void handle(Object event);
  }

  /**
   * Processes context events in a background job. Events are collected and handled together once the
   * job runs after the given delay.
   */
  protected class BatchingEventJob extends EventJob {
    /**
     * Delay in milliseconds passed to Job.schedule when a batch opens.
     */
    private final int delay;

    public BatchingEventJob(Bundle bundle, String jobName, int delay) {
      super(bundle, jobName);
      this.delay = delay;
    }

    /**
     * A null list means no run is scheduled. A non-null list means a run is pending and events are
     * collecting. All access is under this job's monitor.
     */
    private List<ContextChangeEvent> pendingEvents = null;

    /**
     * The job manager checks this before running, so a job with nothing pending is skipped.
     */
    public boolean shouldRun() {
      return pendingEvents != null && !pendingEvents.isEmpty();
    }

    public int getDelay() {
      return delay;
    }

    @Override
    protected IStatus run(IProgressMonitor progressMonitor) {
      final List<ContextChangeEvent> batch;
      synchronized (this) {
        batch = pendingEvents;
        pendingEvents = null;
      }
      if (batch != null && !batch.isEmpty()) {
        // Any exception from processing is swallowed, that batch is lost, and the job still
        // reports OK.
        SafeRunner.run(
            new ISafeRunnable() {
              public void run() throws Exception {
                processBatch(batch);
              }

              public void handleException(Throwable e) {
                // exceptions are ignored
              }
            });
      }
      return Status.OK_STATUS;
    }

    protected void processBatch(List<ContextChangeEvent> batch) {
      processEvents(batch);
    }

    @Override
    public synchronized void handle(Object event) {
      // Events that are not ContextChangeEvents are ignored.
      if (event instanceof ContextChangeEvent) {
        enqueue((ContextChangeEvent) event);
      }
    }

    /**
     * This relies on the caller holding the job's lock, as handle does.
     */
    protected void enqueue(ContextChangeEvent event) {
      if (pendingEvents == null) {
        pendingEvents = new ArrayList<>(5);
        schedule(delay);
      }
      pendingEvents.add(event);
    }
  }

  private final EventJob handler;

  public DelayedContextListener(String threadName, int delay) {
    // getBundle gives null for classes not loaded by an OSGi bundle, and the activator's bundle is
    // used in that case.
    Bundle bundle = FrameworkUtil.getBundle(getClass());
    if (bundle == null) {
      bundle = UmlMylynActivator.getInstance().getBundle();
    }
    // createHandler runs inside this constructor, before any subclass field initializers run.
    handler = createHandler(bundle, threadName, delay);
  }

  public EventJob getHandler() {
    return handler;
  }

  protected EventJob createHandler(Bundle bundle, String threadName, int delay) {
    BatchingEventJob handler = new BatchingEventJob(bundle, threadName, delay);
    handler.setPriority(Job.SHORT);
    // A system job is hidden from the progress UI.
    handler.setSystem(true);
    return handler;
  }

  @Override
  public void contextChanged(ContextChangeEvent event) {
    if (!shouldSkip(event)) {
      handler.handle(event);
    }
  }

  protected boolean shouldSkip(ContextChangeEvent event) {
      return false;
  }

  protected void notifySuperContextChanged(ContextChangeEvent event) {
    // Calls the base listener's dispatch directly and bypasses the batching.
    super.contextChanged(event);
  }

  public abstract void processEvents(List<ContextChangeEvent> events);

  public static boolean isActiveContextEvent(ContextChangeEvent event) {
    IInteractionContext activeContext = ContextCore.getContextManager().getActiveContext();
    // Gives false when no context is active.
    return (activeContext != null && activeContext == event.getContext());
  }

  public static void retainActiveEvents(List<ContextChangeEvent> events) {
    IInteractionContext activeContext = ContextCore.getContextManager().getActiveContext();
    Iterator<ContextChangeEvent> it = events.iterator();
    while (it.hasNext()) {
      // Matching is by identity and removes events from the list in place. When no context is
      // active, only events whose context is null are kept.
      if (it.next().getContext() != activeContext) {
        it.remove();
      }
    }
  }
}
