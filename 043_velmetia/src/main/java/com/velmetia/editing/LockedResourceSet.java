/*
 * Wraps resource-set lookups and loading in a reentrant read/write lock. Lookups without loading
 * take the read lock. Adding a created resource and demand loading take the write lock. Before
 * waiting on TransactionUtils.runExclusive or a workspace rule, releaseAll drops every write hold
 * the current thread has and returns the count. In a finally block, restoreWriteHolds takes that
 * many holds back, so the thread holds no write lock while it waits.
 */
package com.velmetia.editing;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;

/**
 * A ResourceSetImpl that guards <code>getResources()</code> with a read/write lock
 * and runs <i>demand loading</i> under the workspace rule.
 */
public class LockedResourceSet extends ResourceSetImpl {
	/**
	 * Compared against the lower-cased URI, so "A.JAVA" is skipped like "a.java"; consulted only
	 * when getResource is called without loading.
	 */
	private static final String[] skippedExtensions = new String[] { ".java", ".php", ".txt", ".class", ".svn-base", ".properties", ".bmp", ".gif", ".png" };

	/**
	 * Non-fair and reentrant, so one thread can hold the write lock several times;
	 * getWriteHoldCount reports that count.
	 */
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(false);
	
	protected TransactionalEditingDomain getEditingDomain() {
		return TransactionUtil.getEditingDomain(this);
	}
	
	@Override
	public Resource createResource(final URI uri, final String contentType) {
		// Example: a thread holding 2 write holds gets 2 here, has none during the work below, and
		// has 2 again when the finally block runs, even if creation throws.
		int writeHolds = releaseAll();

		try {
			// Created without any lock; a null result means no factory matched, so nothing is
			// added and null is returned.
			final Resource created = createResourceFromFactory(uri, contentType);
			if (created != null) {
				try {
					TransactionUtils.runExclusive(new Runnable() { 
						@Override
						public void run() {
							WriteLock lock = rwLock.writeLock();
							acquireLock(lock, 0);
							try {
								// The write lock makes the list change invisible to lookups in
								// getResource until it is complete.
								getResources().add(created);
							} finally {
								lock.unlock();
							}
						}	
					});
				} catch (InterruptedException impossible) { throw new WrappedException(impossible); }
			}
			return created;
		} finally {
			restoreWriteHolds(writeHolds);
		}
	}

	private void restoreWriteHolds(int writeHolds) {
		WriteLock lock = rwLock.writeLock();
		// Blocks until each hold is granted; a count of 0 takes nothing.
		for(int i =0; i<writeHolds; i++) {
			acquireLock(lock, 0);
		}
	}

	/**
	 * Only write holds are released; read holds the thread owns are left in place.
	 */
	private int releaseAll() {
		int writeHolds = rwLock.getWriteHoldCount();
		// we really want the writeLock
		WriteLock lock = rwLock.writeLock();
		for(int i =0; i<writeHolds; i++) {
			lock.unlock();
		}
		return writeHolds;
	}

	/**
	 * Unlike ResourceSetImpl.createResource, this does not add the resource to the set;
	 * createResource does that under the write lock.
	 */
	protected Resource createResourceFromFactory(URI uri, String contentType) {
		Resource.Factory factory = getResourceFactoryRegistry().getFactory(uri, contentType);
		if (factory != null) {
			return factory.createResource(uri);
		}
		return null;
	}
	
	/*
	 * Looks the resource up under the read lock and, if requested, creates or loads it
	 * when it is missing or not yet loaded.
	 */
	@Override
	public Resource getResource(URI uri, boolean loadOnDemand) {
		// Filtered URIs return null without any lookup, e.g. "file:/x/logo.png".
		if(!loadOnDemand && !isLoadable(uri)) {
			return null;
		}
		Resource resource;
		Lock lock = rwLock.readLock();
		acquireLock(lock, 0);
		try {
			resource = findResource(uri, false);
		} finally {
			// The read lock is released before any loading, because a ReentrantReadWriteLock can't
			// upgrade a read hold to a write hold. Requesting the write lock in demandLoadLocked
			// while still reading would block forever.
			lock.unlock();
		}
		if (loadOnDemand && (resource == null || !resource.isLoaded())) {
			if(resource == null) {
				// ResourceSetImpl.getResource with loading creates the resource through
				// createResource and then demand-loads it.
				resource = findResource(uri, true);
			} else {
				demandLoadHelper(resource);
			}
			return resource;
		}
		return resource;
	}
	
	// 0 waits until the lock is acquired, any other value is a timeout in milliseconds
	private final static boolean acquireLock(final Lock lock, final int attempts) {
		// A free lock, or one this thread can re-enter, is taken at once without waiting.
		if(lock.tryLock()) {
			return true;
		}
		try {
			if (attempts == 0) {
				lock.lockInterruptibly();
				return true;
			}
			// Example: attempts 500 waits at most 500 ms and returns false if the lock is still
			// taken.
			return lock.tryLock(attempts, TimeUnit.MILLISECONDS);
		} catch (InterruptedException impossible) { throw new WrappedException(impossible); }
	}
	
	private boolean isLoadable(URI uri) {
		String lcs = uri.toString().toLowerCase();
		if (lcs.startsWith("http://")) return true;
		for(String excl : skippedExtensions) {
			if(lcs.endsWith(excl)) return false;
		}
		return true;
	}

	/**
	 * Bypasses this class's locking and goes straight to ResourceSetImpl.getResource.
	 */
	protected Resource findResource(URI uri, boolean loadOnDemand) {
		return super.getResource(uri, loadOnDemand);
	}
	
	/**
	 * Loads the resource under the workspace rule and the write lock, then
	 * loads it once more under the write lock.
	 */	
	@Override
	protected void demandLoad(final Resource resource) throws IOException {
		// The Runnable can't throw the checked IOException, so the array carries it out; it is
		// rethrown only after the rule has ended and the write holds are restored.
		final IOException[] ioex = new IOException[1];
		try {
			runWithWorkspaceRule(new Runnable() {
				@Override
				public void run() {
					try {
						demandLoadLocked(resource);
					} catch (IOException e) {
						ioex[0] = e;
					}
				}
				
			});
		} catch (InterruptedException e) {
			// Only the interruption's text is kept; it is not chained as the cause.
			throw new IOException(e.toString());
		}
		if(ioex[0] != null) throw ioex[0];
		demandLoadLocked(resource);
	}

	// releases the write holds and, outside a transaction, runs exclusively under the workspace root rule
	private void runWithWorkspaceRule(Runnable r)  throws InterruptedException {
		// The rule is assigned before beginRule so that the finally block ends it even when
		// beginRule throws. A rule the thread already holds is left alone, and inside a
		// transaction the Runnable runs directly.
		IWorkspaceRoot rule = null;
		int writeHolds = releaseAll();
		try {
			if(! TransactionUtils.isInTransactionDefault()) {
				if(Job.getJobManager().currentRule() == null) {
					rule = ResourcesPlugin.getWorkspace().getRoot();
					Job.getJobManager().beginRule(rule, null);
				}
				TransactionUtils.runExclusive(r);				
			} else {
				r.run();
			}
		} finally {
			if(rule != null) {
				Job.getJobManager().endRule(rule);
			}
			restoreWriteHolds(writeHolds);
		}
	}

	/**
	 * The write lock covers the whole load, so lookups in getResource wait until it finishes; it
	 * is released even when loading throws.
	 */
	private void demandLoadLocked(Resource resource) throws IOException {
		Lock lock = rwLock.writeLock();
		acquireLock(lock, 0);
		try {
			super.demandLoad(resource);
		}  finally {
			lock.unlock();
		}
	}
	
	@Override
	protected Resource delegatedGetResource(URI uri, boolean loadOnDemand) {
		return super.delegatedGetResource(uri, loadOnDemand);
	}

}
