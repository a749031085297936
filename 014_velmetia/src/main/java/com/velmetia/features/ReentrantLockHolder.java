package com.velmetia.features;

/**
 * Reentrant lock helper class.
 */
public class ReentrantLockHolder {

    /**
     * With no lock attached, enter returns true and exit does nothing.
     */
    private ReentrantLockHolder.LockState lock;

    public ReentrantLockHolder() {

    }

    public ReentrantLockHolder(LockState lockState) {
        this.lock = lockState;
    }

    /**
     * Attach the specified lock state
     *
     * @throws IllegalStateException
     *             if already attached with another lock
     */
    public final void attach(LockState lockState) {
        if (lockState == null) { throw new NullPointerException(); }

        // Attaching the same state again is a no-op; a different state once attached throws.
        if (lockState == lock) { return; } // same, do not change

        if (lock == null) {
            lock = lockState;
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Try to attach the specified lock state if not already attached. Returns true if it was attached by this call,
     * false if any lock was already attached.
     */
    public final boolean tryAttach(LockState lockState) {
        if (lockState == null) { throw new NullPointerException(); }

        // Unlike attach, this also returns false when this very state is already attached.
        if (lock == null) {
            lock = lockState;
            return true;
        } else {
            return false;
        }
    }

    public final boolean isAttached() {
        return (lock != null);
    }

    /**
     * Lock container for reentrant lock. Should be shared among related objects.
     */
    public static class LockState {
        /**
         * Both fields are guarded by this object's monitor. A null holder means the lock is free.
         * holdCount counts re-entries after the first enter, so the lock is freed only once exit
         * calls match enter calls.
         */
        private transient Thread holder = null;
        private transient int holdCount = 0;

        public LockState() {
        }
    }

    /**
     * tries to enter a lock for the current thread, blocks if another thread has currently the lock.
     */
    protected final boolean enter() {
        if (lock == null) { return true; }

        synchronized (lock) {
            final Thread current = Thread.currentThread();

            Thread testThread = lock.holder;
            if (testThread == current) {
                ++lock.holdCount;
                return false; // lock reentered
            }

            if (testThread != null) {
                // Rechecks after every wake-up, because notifyAll wakes all waiters and only one
                // can take the holder slot.
                while (lock.holder != null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ex) {
                        // An interrupt surfaces as an unchecked exception, and the lock is not
                        // taken.
                        throw new IllegalStateException(ex);
                    }
                }
            }

            lock.holder = current;
            // Returns true when this thread had to wait for another holder, and false when the
            // lock was free.
            return (testThread != null);
        }
    }

    protected final void exit() {
        if (lock == null) { return; }

        synchronized (lock) {
            final Thread current = Thread.currentThread();
            // An exit from a thread that does not hold the lock is ignored.
            if (lock.holder != current) {
                return;
            }

            if (lock.holdCount > 0) {
                --lock.holdCount;
            } else {
                lock.holder = null;
                lock.notifyAll();
            }
        }
    }

}
