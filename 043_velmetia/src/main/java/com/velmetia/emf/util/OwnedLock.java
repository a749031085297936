package com.velmetia.emf.util;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import com.velmetia.uml.messages.UmlLabPlugin;

/**
 * A reentrant lock that remembers the thread that it is locked by.
 * <p>
 * It provides access to the {@linkplain #getOwner() owning thread} of the
 * lock. If a thread that already holds an <code>OwnedLock</code> invokes its
 * {@link #lock()}, {@link #lockInterruptibly()}, {@link #tryLock()}, or
 * {@link #tryLockFor(long)} methods, it will succeed immediately,
 * <em>not</em> blocking.
 * 
 * 
 */
public class OwnedLock {
	/**
	 * A single capacity semaphore on which the lock is based.
	 */
	private final Semaphore semaphore = new Semaphore(1);

	/**
	 * The reentrancy depth of the current locking thread, if any.
	 */
	private int depth;

	/**
	 * The thread that currently holds the lock.
	 */
	private Thread owner;

	/**
	 * The locking strategy.
	 */
	private final LockStrategy strategy;

	/**
	 * Initializes me with the plug-in's default strategy.
	 */
	public OwnedLock() {
		// Requires the plug-in instance to be available at construction time.
		this(UmlLabPlugin.getInstance().getLockHandler());
	}

	/**
	 * Initializes me with a locking strategy.
	 * 
	 * @param strategy
	 *            my locking strategy
	 */
	public OwnedLock(LockStrategy strategy) {
		super();

		this.strategy = strategy;
	}

	/**
	 * Acquires or blocks to acquire the lock.
	 */
	public void lock() {
		strategy.acquire(this);
	}

	/**
	 * Acquires or attempts to acquire the lock while monitoring interrupts.
	 * 
	 * @throws InterruptedException
	 *             if the thread is interrupted
	 */
	public void lockInterruptibly() throws InterruptedException {
		strategy.acquireInterruptibly(this);
	}

	/**
	 * Attempts to acquire the lock immediately. It does not block if the lock
	 * is already held by some other thread.
	 * 
	 * @return <code>true</code> if the lock is acquired by the current thread;
	 *         <code>false</code> otherwise
	 */
	public boolean tryLock() {
		return strategy.tryAcquire(this);
	}

	/**
	 * Attempts to acquire the lock while monitoring interrupts, waiting for the
	 * specified timeout if necessary.
	 * 
	 * @param timeout
	 *            the time in milliseconds to wait for the lock
	 * @return <code>true</code> if the lock is acquired by the current thread;
	 *         <code>false</code> otherwise
	 * @throws InterruptedException
	 *             if the thread is interrupted
	 */
	public boolean tryLockFor(long timeout) throws InterruptedException {
		return strategy.tryAcquireTimed(this, timeout);
	}

	/**
	 * Releases the lock, which must be currently held by the current thread.
	 */
	public void unlock() {
		strategy.release(this);
	}

	/**
	 * Gets the thread that currently holds the lock.
	 * 
	 * @return my owning thread, if any; <code>null</code> if the lock is
	 *         available
	 */
	public Thread getOwner() {
		return owner;
	}

	/**
	 * Queries whether the lock is currently held.
	 * 
	 * @return whether the lock is held (<code>true</code>) or not
	 */
	public boolean isLocked() {
		return owner != null;
	}

	/**
	 * Queries whether the lock is currently held by the current thread.
	 * 
	 * @return whether the lock is held by the current thread (<code>true</code>)
	 *         or not
	 */
	public boolean isHeldByCurrentThread() {
		return owner == Thread.currentThread();
	}

	/**
	 * A pluggable strategy for acquiring and releasing a lock.
	 * 
	 */
	public static class LockStrategy {
		/**
		 * First tries reentry or an immediate free acquire under the monitor. The thread blocks on
		 * the semaphore only if both fail.
		 */
		public final void acquire(OwnedLock lock) {
			if (!isReentrant(lock)) {
				acquireFor(lock, Thread.currentThread());
			}
		}

		/**
		 * The semaphore is taken outside the monitor, so a blocked thread does not hold the
		 * monitor that release needs. Overrides must leave depth at 1 and owner set, because
		 * release relies on both.
		 */
		protected void acquireFor(OwnedLock lock, Thread thread) {
			lock.semaphore.acquireUninterruptibly();
			synchronized (lock) {
				lock.depth = 1;
				lock.owner = thread;
			}
		}

		public final void acquireInterruptibly(OwnedLock lock)
				throws InterruptedException {
			if (!isReentrant(lock)) {
				acquireInterruptiblyFor(lock, Thread.currentThread());
			}
		}

		protected void acquireInterruptiblyFor(OwnedLock lock, Thread thread)
				throws InterruptedException {
			lock.semaphore.acquire();
			synchronized (lock) {
				lock.depth = 1;
				lock.owner = thread;
			}
		}

		/**
		 * Never waits: succeeds only if this thread already owns the lock or the permit is free
		 * right now.
		 */
		public final boolean tryAcquire(OwnedLock lock) {
			return isReentrant(lock);
		}

		protected final boolean isReentrant(OwnedLock lock) {
			return tryReentrant(lock, Thread.currentThread());
		}

		/**
		 * Owner, depth and the permit change together under the lock's monitor. Reentry only
		 * increments the depth, so three lock() calls by one thread give depth 3 and need three
		 * unlock() calls.
		 */
		protected final boolean tryReentrant(OwnedLock lock, Thread thread) {
			synchronized (lock) {
				if (thread == lock.owner) {
					lock.depth++;
					return true;
				} else if (lock.owner == null && lock.semaphore.tryAcquire()) {
					lock.owner = thread;
					lock.depth = 1;
					return true;
				}

				return false;
			}
		}

		public final boolean tryAcquireTimed(OwnedLock lock, long timeout)
				throws InterruptedException {
			if (isReentrant(lock)) {
				return true;
			}

			return tryAcquireThreadTimed(lock, Thread.currentThread(), timeout);
		}

		protected boolean tryAcquireThreadTimed(OwnedLock lock, Thread thread,
				long timeout) throws InterruptedException {
			// The timeout is in milliseconds; zero or a negative value does not wait.
			if (lock.semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
				synchronized (lock) {
					lock.depth = 1;
					lock.owner = thread;
				}
				return true;
			}

			return false;
		}

		/**
		 * Only the owning thread may release; any other thread gets IllegalMonitorStateException.
		 * The permit is returned only when the depth reaches zero, so each successful acquire
		 * needs exactly one unlock.
		 */
		public final void release(OwnedLock lock) {
			synchronized (lock) {
				if (Thread.currentThread() != lock.owner) {
					throw new IllegalMonitorStateException("The current thread does not equal the owning thread of the lock.");
				}

				if (--lock.depth == 0) {
					lock.owner = null;
					lock.semaphore.release();
				}
			}
		}
	}
}
