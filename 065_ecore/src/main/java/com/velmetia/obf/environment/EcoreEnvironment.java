package com.velmetia.obf.environment;

import com.velmetia.editing.TransactionUtils;

import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * The shared model environment as the Ecore export sees it: the resource set of the default
 * editing domain, and its transaction as the model lock.
 */
public final class EcoreEnvironment {

	private static final EcoreEnvironment INSTANCE = new EcoreEnvironment();

	private EcoreEnvironment() {
	}

	public static EcoreEnvironment getInstance() {
		return INSTANCE;
	}

	public static EcoreEnvironment getEnvironment() {
		return INSTANCE;
	}

	public ResourceSet getResourceSet() {
		return TransactionUtils.getEditingDomain().getResourceSet();
	}

	/**
	 * True when the calling thread runs inside a transaction of the default editing domain.
	 */
	public static boolean hasModelLock() {
		return TransactionUtils.isInTransactionDefault();
	}

	/**
	 * Lets the runnable use the caller's transaction when it runs on another thread.
	 */
	public static Runnable wrapRunnable(Runnable runnable) {
		return TransactionUtils.createPrivilegedIfActive(runnable);
	}

	/**
	 * Runs the runnable with exclusive read access to the models.
	 */
	public static void execute(Runnable runnable) {
		try {
			TransactionUtils.runExclusive(runnable);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs the runnable in a write transaction labelled for undo.
	 */
	public static void execute(Runnable runnable, String label) {
		runWithModelLock(runnable, label);
	}

	/**
	 * Runs the task in a write transaction labelled for undo.
	 */
	public static void runGuarded(GuardedTask task, String label) throws Exception {
		TransactionUtils.executeSyncRunnable(task, label);
	}

	/**
	 * Runs the runnable in a write transaction labelled for undo.
	 */
	public static void runWithModelLock(Runnable runnable, String label) {
		try {
			TransactionUtils.executeSyncRunnable(runnable, label);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
