/*
 * Reentrant mutual exclusion over a LockState that several holders can share. Holders without a
 * state skip locking; otherwise acquire and release synchronize on the state, track the owning
 * thread and extra holds, and wake waiters on the final release.
 */
package com.velmetia.features;

public class LockHolder {

  public LockHolder() {
  }

  public LockHolder(LockHolder.LockState lockState) {
    this.state = lockState;
  }

  private LockState state;

  public static class LockState {

    private transient Thread owner = null;
    private transient int holdCount = 0;
  }

  /**
   * The state can be set once; passing the same state again does nothing, and a different one
   * afterwards throws IllegalStateException.
   */
  public final void setState(LockState lockState) {
    if (lockState == null) {
      throw new NullPointerException();
    }
    if (lockState != this.state) {
      if (this.state != null) {
        throw new IllegalStateException();
      }
      this.state = lockState;
    }
  }

  public final boolean initIfAbsent(LockState lockState) {
    if (lockState == null) {
      throw new NullPointerException();
    }
    if (this.state == null) {
      this.state = lockState;
      return true;
    }
    return false;
  }

  public final boolean hasState() {
    return (state != null);
  }

  /**
   * Takes the shared lock for the current thread, waiting while another thread owns it.
   * A repeated acquisition by the owner only increases the hold count.
   */
  protected final boolean acquire() {
    if (state == null) {
      return true;
    }
    // Returns false on reentry or when the lock was free, and true after waiting for another owner
    // or when there is no state; interruption while waiting becomes IllegalStateException.
    synchronized (state) {
      Thread current = Thread.currentThread();
      Thread owner = state.owner;
      if (owner == current) {
        state.holdCount++;
        return false;
      }
      if (owner != null) {
        while (state.owner != null) {
          try {
            state.wait();
          } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
          }
        }
      }
      state.owner = current;
      return (owner != null);
    }
  }

  protected final void release() {
    if (state == null) {
      return;
    }
    synchronized (state) {
      if (state.owner == Thread.currentThread()) {
        // holdCount counts only extra acquisitions, so two acquires need two releases; releases by
        // non-owners are ignored.
        if (state.holdCount > 0) {
          state.holdCount--;
        } else {
          state.owner = null;
          state.notifyAll();
        }
      }
    }
  }
}
