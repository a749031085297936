package com.velmetia.obf.problem;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import com.velmetia.plugin.UmlLabPlugin;

/**
 * A reentrant lock that uses a {@link Semaphore} with a single permit, but keeps track of 
 * the {@link Thread} owning the lock.
 */
public class OwnedLock {

	/**
	 * Holds the locking logic. Public entry points are final, while the blocking hooks are
	 * protected so subclasses can change how waiting works.
	 */
	public static class Sync {
		
		/**
		 * Acquires the lock on the given lock object. If the lock cannot be acquired immediately,
		 * the current thread will wait until the lock is free.
		 * 
		 * @see #tryLockCurrent(OwnedLock)
		 * @see #acquire(OwnedLock, Thread)
		 * 
		 * @see java.util.concurrent.locks.Lock#lock()
		 */
		public final void lock(OwnedLock lock) {
			// Fast path: if the current thread already owns the lock, the hold count goes up. If
			// the lock is free, it is taken without blocking.
			if (tryLockCurrent(lock)) {
				return;
			}
			acquire(lock, Thread.currentThread());
		}
	
		/**
		 * Acquires the lock with a given owner. This method will block until the lock becomes free.
		 * 
		 * @see java.util.concurrent.locks.Lock#lock()
		 */
		protected void acquire(OwnedLock lock, Thread current) {
			// Waits on the semaphore outside the monitor. Waiting inside it would block release,
			// which needs the monitor to return the permit.
			lock.permit.acquireUninterruptibly();
			synchronized (lock) {
				// The hold count starts at 1 because the permit was free, so there is no earlier
				// owner.
				lock.holdCount = 1;
				lock.owner = current;
			}
		}
	
		/**
		 * Acquires the lock. If the lock cannot be acquired immediately, the current thread will wait
		 * until the lock is free. This method can be interrupted.
		 * 
		 * @see #acquireInterruptibly(OwnedLock, Thread)
		 * @see java.util.concurrent.locks.Lock#lockInterruptibly()
		 */
		public final void lockInterruptibly(OwnedLock lock) throws InterruptedException {
			if (tryLockCurrent(lock)) {
				return;
			}
			acquireInterruptibly(lock, Thread.currentThread());
		}
	
		/**
		 * Acquires the lock with a given owner. This method will block until the lock becomes free.
		 * 
		 * @see #release(OwnedLock)
		 * @see java.util.concurrent.locks.Lock#lockInterruptibly()
		 */
		protected void acquireInterruptibly(OwnedLock lock, Thread current) throws InterruptedException {
			// If interrupted while waiting, the owner and hold count stay untouched.
			lock.permit.acquire();
			synchronized (lock) {
				lock.holdCount = 1;
				lock.owner = current;
			}
		}
	
		/**
		 * Tries to acquire the lock.
		 * 
		 * @return {@code true} if and only if the lock was acquired
		 * 
		 * @see java.util.concurrent.locks.Lock#tryLock()
		 */
		public final boolean tryLock(OwnedLock lock) {
			return tryLockCurrent(lock);
		}
	
		/**
		 * Tries to acquire the lock with a timeout in milliseconds. This method will block the thread until either
		 * the thread obtains the lock or the thread is interrupted or the timeout is reached.
		 * 
		 * @see #tryAcquireOwner(OwnedLock, Thread)
		 * @see java.util.concurrent.locks.Lock#tryLock(long, TimeUnit)
		 */
		public final boolean tryLockTimed(OwnedLock lock, long timeout) throws InterruptedException {
			if (tryLockCurrent(lock)) {
				return true;
			}
			return tryAcquireTimed(lock, Thread.currentThread(), timeout);
		}
	
		/**
		 * Acquires the lock with a given timeout in milliseconds.
		 * 
		 * @see #tryAcquireOwner(OwnedLock, Thread)
		 * @see java.util.concurrent.locks.Lock#tryLock(long, TimeUnit)
		 */
		protected boolean tryAcquireTimed(OwnedLock lock, Thread current, long ticks) throws InterruptedException {
			// The timeout is in milliseconds. Zero or a negative value means no waiting.
			if (lock.permit.tryAcquire(ticks, TimeUnit.MILLISECONDS)) {
				synchronized (lock) {
					lock.holdCount = 1;
					lock.owner = current;
				}
				return true;
			} else {
				return false;
			}
		}
	
		/**
		 * This will actually call the {@link #tryAcquireOwner(OwnedLock, Thread)} method to lock the current thread.
		 * 
		 * @see #tryAcquireOwner(OwnedLock, Thread)
		 */
		protected final boolean tryLockCurrent(OwnedLock lock) {
			return tryAcquireOwner(lock, Thread.currentThread());
		}
	
		/**
		 * Tries to acquire ownership of the lock for a given owner. If the owner is already the owner of
		 * the lock, then this method will always return {@code true}.
		 * 
		 * @return {@code true} if and only if the lock was acquired
		 * 
		 * @see java.util.concurrent.locks.Lock#tryLock()
		 */
		protected final boolean tryAcquireOwner(OwnedLock lock, Thread current) {
			synchronized (lock) {
				if (current == lock.owner) {
					lock.holdCount++;
					return true;
				} else if (lock.owner == null && lock.permit.tryAcquire()) {
					lock.owner = current;
					lock.holdCount = 1;
					return true;
				} else {
					return false;
				}
			}
		}
	
		/**
		 * Releases the lock. If the current thread is not the owner of the lock, then an
		 * {@link IllegalMonitorStateException} will be thrown.
		 * 
		 * @see java.util.concurrent.locks.Lock#unlock()
		 */
		public final void release(OwnedLock lock) {
			synchronized (lock) {
				// Only the owner may release. On an unowned lock this always throws.
				if (Thread.currentThread() != lock.getOwner()) {
					throw new IllegalMonitorStateException("The current thread does not equal the owning thread of the lock.");
				}
				lock.holdCount--;
				// The permit is returned only on the last unlock. For example, after two locks and
				// one unlock the lock is still held.
				if (lock.holdCount == 0) {
					lock.owner = null;
					lock.permit.release();
				}
			}
		}
	}

	/**
	 * The single permit allows at most one owner at a time.
	 */
	private final Semaphore permit = new Semaphore(1);
	private final Sync sync;
	/**
	 * owner and holdCount are written only while synchronized on this lock object.
	 */
	private Thread owner;
	private int holdCount;
	
	public OwnedLock() {
		// Uses the plugin's lock handler as the Sync.
		this(UmlLabPlugin.getInstance().getLockHandler());
	}
	
	public OwnedLock(Sync sync) {
		super();
		this.sync = sync;
	}
	
	/**
	 * Acquires the lock on the given lock object. If the lock cannot be acquired immediately, the
	 * current thread will wait until the lock is free.
	 * 
	 * @see #tryLock()
	 * 
	 * @see java.util.concurrent.locks.Lock#lock()
	 */
	public void lock() {
		sync.lock(this);
	}

	/**
	 * Acquires the lock. If the lock cannot be acquired immediately, the current thread will wait until
	 * the lock is free. This method can be interrupted.
	 * 
	 * @see #tryLock()
	 * @see java.util.concurrent.locks.Lock#lockInterruptibly()
	 */
	public void lockInterruptibly() throws InterruptedException {
		sync.lockInterruptibly(this);
	}

	/**
	 * Tries to acquire the lock.
	 * 
	 * @return {@code true} if and only if the lock was acquired
	 * 
	 * @see java.util.concurrent.locks.Lock#tryLock()
	 */
	public boolean tryLock() {
		return sync.tryLock(this);
	}

	/**
	 * Tries to acquire the lock with a timeout in milliseconds. This method will block the thread until either the
	 * thread obtains the lock or the thread is interrupted or the timeout is reached.
	 * 
	 * @see #tryLock()
	 * @see java.util.concurrent.locks.Lock#tryLock(long, TimeUnit)
	 */
	public boolean tryLockFor(long ticks) throws InterruptedException {
		// ticks are milliseconds. The wait only happens when the current thread cannot take or
		// re-enter the lock immediately.
		return sync.tryLockTimed(this, ticks);
	}

	/**
	 * Releases the lock. If the current thread is not the owner of the lock, then an
	 * {@link IllegalMonitorStateException} will be thrown.
	 * 
	 * @see java.util.concurrent.locks.Lock#unlock()
	 */
	public void unlock() {
		sync.release(this);
	}

	/** @return the {@link Thread} that currently owns this lock */
	public Thread getOwner() {
		return owner;
	}

	/** @return {@code true} if and only if this lock is currently held by some thread */
	public boolean isLocked() {
		if (owner != null) {
			return true;
		} else {
			return false;
		}
	}

	/** @return {@code true} if and only if the current thread holds this lock */
	public boolean isHeldByCurrentThread() {
		if (owner == Thread.currentThread()) {
			return true;
		} else {
			return false;
		}
	}
	
}
