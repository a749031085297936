/*
 * Runs a task on another thread while the calling thread lends it a scheduling rule it already
 * holds. The caller records itself as owner and waits until another thread enters runDirect. It
 * then transfers the rule to that thread and releases a semaphore. The run thread begins the rule,
 * runs the task, ends the rule, transfers it back and posts a status, which the caller waits for
 * and turns into a RuntimeException on failure.
 */
package com.velmetia.obf.problem;

import java.util.concurrent.Semaphore;

import com.velmetia.emf.util.StatusUtils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

public class RuleRunner {

	private static class RuleRunState {

		private final Runnable task;
		private final ISchedulingRule rule;
		private Thread ownerThread;
		private Thread runThread;
		private IStatus status;
		/**
		 * Starts with no permits, so run blocks until releaseAndAwaitStatus gives one after the
		 * rule has been transferred.
		 */
		private final Semaphore releaseSignal = new Semaphore(0);

		RuleRunState(Runnable task, ISchedulingRule rule) {
			this.task = task;
			this.rule = rule;
		}

		// Waits until the owner has transferred the rule, runs the task under it
		// and hands the rule back to the owner thread.
		public void run() {
			// Publishing the run thread wakes an owner that is waiting in awaitRunThread.
			synchronized (this) {
				runThread = Thread.currentThread();
				notifyAll();
			}
			// Interrupts do not end this wait; the loop retries until the permit arrives.
			while (true) {
				try {
					releaseSignal.acquire();
					break;
				} catch (InterruptedException e) {
				}
			}
			IJobManager jobManager = Job.getJobManager();
			// Pairs with the endRule in finally, which happens before the rule is handed back to
			// the owner.
			jobManager.beginRule(rule, null);
			IStatus status = null;
			try {
				task.run();
				status = Status.OK_STATUS;
			} catch (RuntimeException e) {
				status = new Status(IStatus.ERROR, "com.velmetia.umllab", e
						.getMessage(), e);
			} catch (Error e) {
				status = new Status(IStatus.ERROR, "com.velmetia.umllab", e
						.getMessage(), new RuntimeException(e));
				throw e;
			} finally {
				jobManager.endRule(rule);
				try {
					// A failed transfer back is merged into the task status rather than thrown.
					jobManager.transferRule(rule, ownerThread);
				} catch (RuntimeException e) {
					status = StatusUtils.mergeStatuses(status, new Status(
							IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e));
				} finally {
					synchronized (this) {
						this.status = status;
						notifyAll();
					}
				}
			}
		}

		public ISchedulingRule getRule() {
			return rule;
		}

		public Thread getRunThread() {
			return runThread;
		}

		/**
		 * Polls every 250 ms and returns null only if the monitor is cancelled before a run thread
		 * appears. An interrupt clears the flag and the wait goes on unless the monitor is
		 * cancelled.
		 */
		public synchronized Thread awaitRunThread(IProgressMonitor monitor) {
			SubMonitor progress = SubMonitor.convert(monitor);
			while (runThread == null && !progress.isCanceled()) {
				try {
					wait(250L);
				} catch (InterruptedException e) {
					if (!progress.isCanceled()) {
						Thread.interrupted();
					} else {
						break;
					}
				}
			}
			return runThread;
		}

		/**
		 * Giving the permit lets run proceed; the wait then polls every 250 ms until run posts a
		 * status, swallowing interrupts, with no timeout or cancellation.
		 */
		public synchronized IStatus releaseAndAwaitStatus() {
			releaseSignal.release();
			while (status == null) {
				try {
					wait(250L);
				} catch (InterruptedException e) {
					Thread.interrupted();
				}
			}
			return status;
		}
		
	}
	
	private final RuleRunState runner;

	public RuleRunner(Runnable task, ISchedulingRule rule) {
		if (rule == null || task == null) {
			throw new NullPointerException();
		}
		runner = new RuleRunState(task, rule);
	}

	/**
	 * The calling thread must already hold a rule that contains this one. If the monitor is
	 * cancelled before a run thread appears, the method ends with InterruptedException.
	 */
	public void runWithRuleHeld(IProgressMonitor monitor)
		throws InterruptedException {

		if (runner.getRunThread() != null) {
			throw new IllegalStateException("This runner has already been run!");
		}
		ISchedulingRule rule = runner.getRule();
		IJobManager jobManager = Job.getJobManager();
		ISchedulingRule currentRule = jobManager.currentRule();
		if (currentRule == null || !currentRule.contains(rule))
			throw new IllegalArgumentException("Rule " + rule
					+ " not currently owned by thread " + Thread.currentThread());
		runner.ownerThread = Thread.currentThread();
		Thread runThread = runner.awaitRunThread(monitor);
		if (runThread == null) {
			throw new InterruptedException();
		}
		// Begins the rule again in this thread so it can be transferred; the endRule in finally
		// balances it whether or not the task failed.
		jobManager.beginRule(rule, monitor);
		try {
			jobManager.transferRule(rule, runThread);
			IStatus status = runner.releaseAndAwaitStatus();
			if (!status.isOK()) {
				// A merged status carries no exception of its own; it travels in a CoreException.
				throw status.getException() instanceof RuntimeException ? (RuntimeException) status.getException()
						: new RuntimeException(new CoreException(status));
			}
		} finally {
			jobManager.endRule(rule);
		}
	}

	/**
	 * Runs the task on the current thread, which blocks until runWithRuleHeld on the owner thread
	 * releases the semaphore.
	 */
	public void runDirect() {
		if (runner.getRunThread() != null) {
			throw new IllegalStateException("This runner has already been run!");
		}
		runner.run();
	}

}
