package com.velmetia.umllab.operation;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.change.FeatureChange;
import org.eclipse.emf.ecore.change.ResourceChange;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionChangeDescription;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.workspace.AbstractEMFOperation;
import org.eclipse.emf.workspace.ResourceUndoContext;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.emf.util.SafeRunnable;

/**
 * An operation that runs its work according to its access mode, within
 * a read-only transaction, a write transaction or directly, logs to a
 * status log and notifies the operation executor of its execution, undo
 * and redo.
 */
public abstract class UmlCommand<P extends UmlCommandArguments> extends
		AbstractOperation implements SchedulingRuleProvider {
	
	/**
	 * A factory protocol for instantiation of {@link UmlCommand} instances.
	 */
	public static abstract class UmlCommandFactory<O extends UmlCommand<P>,
			P extends UmlCommandArguments> {
		
		/**
		 * Creates the operation instance.
		 * 
		 * @param value the parameterization data
		 * @return the operation instance
		 */
		public abstract O create(P value);
	}
	
	/**
	 * Enumeration of modes of access to model resources that an operation
	 * requests for its execution.
	 */
	public enum AccessMode {
		/**
		 * Indicates that the operation does not access any resources.
		 */
		NONE,
		
		/**
		 * Indicates that the operation only reads resources.
		 */
		READ,
		
		/**
		 * Indicates that the operation modifies or may modify resources.
		 */
		WRITE
	}

	public abstract static class UmlCommandArguments {
	}

	/**
	 * Operation-execution status.
	 */
	public enum ExecutionState {
		/** New operation instance; not yet executed. */
		CREATED,
		/** Executing for the first time. */
		EXECUTING,
		/** Executed, and not undone. */
		EXECUTED,
		/** Reverting execution. */
		UNDOING,
		/** Reverted from execution. */
		UNDONE,
		/** Re-executing post-undo. */
		REDOING,
		/** Re-executed from post-undo state */
		REDONE,
		/** Failed in some state. */
		ERROR,
		/** Cancelled in some state. */
		CANCELLED
	}
	
	/**
	 * Null until the first execution.
	 */
	private ExecutionState state;
	private final P params;
	private StatusLog context;
	/**
	 * Created only by a WRITE execution. While it is null, undo and redo have no model changes to
	 * revert, and canUndo and canRedo report true.
	 */
	private UmlCommand<P>.EmfOperationWrapper emfOperation;
	
	/**
	 * Obtains my execution state.
	 * 
	 * @return my execution state
	 */
	public ExecutionState getState() {
		return state;
	}
	
	/**
	 * Initializes me.
	 * 
	 * @param label my label text
	 * @param params my parameterization
	 */
	protected UmlCommand(String label, P params) {
		super(label);

		this.params = params;
	}
	
	/**
	 * Queries my logging context, which is the log provided
	 * by my runtime context during execution.
	 * 
	 * @return my logging context
	 */
	public StatusLog getContext() {
		return context;
	}
	
	/**
	 * Obtains my parameterization data, as supplied to my constructor.
	 * 
	 * @return my arguments data
	 */
	public P getData() {
		return params;
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Runs {@link #doExecute(IProgressMonitor, IAdaptable)} according to my
	 * access mode and notifies the operation executor of the outcome.</p>
	 */
	@Override
	public final IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		
		// The executor is told of the start before anything else. Every path below ends with one
		// endOperation call: with the result on success, null otherwise.
		state = ExecutionState.EXECUTING;
		OperationExecutor.getInstance().beginOperation(this);

		boolean executed = false;
		IStatus result = null;
		
		// A log supplied through info is used as is; otherwise a private log is created and its
		// messages are reported at the end.
		StatusLog localContext = AdapterUtil.getAdapter(info, StatusLog.class);
		StatusLog log = (localContext != null) ? localContext
				: StatusLog.create(StatusLog.DEFAULT_SEVERITY);
		context = log;

		try {
			AccessMode mode = getAccessMode();

			switch (mode) {
			case READ:
				// calculate cannot throw this checked exception, so the task stores it here and it
				// is rethrown once the read transaction has ended.
				final ExecutionException[] eex = new ExecutionException[1];
				result = TransactionUtils.runExclusiveDefault(new CalculateTask(
						info, monitor, eex));
				if (eex[0] != null) {
					throw eex[0];
				}
				break;
			case WRITE:
				emfOperation = new EmfOperationWrapper(OperationExecutor
						.getInstance().getEditingDomain(), getLabel());
				result = emfOperation.execute(monitor, info);
				IUndoContext[] contexts = emfOperation.getContexts();
				if (contexts != null) {
					for (IUndoContext context : contexts) {
						addContext(context);
					}
				}
				break;
			default:
				try {
					result = doExecute(monitor, info);
				} catch (CoreException e) {
					// This early return still passes through finally, which sets the state to
					// ERROR and notifies the executor with null.
					return new Status(IStatus.ERROR, "com.velmetia.umllab",
							e.getLocalizedMessage(), e);
				}
				break;
			}

			// Cancel leaves the state CANCELLED. Error returns early and ends as ERROR. Only other
			// severities count as executed and run afterExecute.
			if (result.getSeverity() == IStatus.CANCEL) {
				state = ExecutionState.CANCELLED;
			} else if (result.getSeverity() == IStatus.ERROR) {
				return result;
			} else {
				afterExecute();
				
				state = ExecutionState.EXECUTED;
				executed = true;
				OperationExecutor.getInstance().endOperation(this, result);
			}

			return result;
		} catch (ExecutionException e) {
			// An interruption wrapped in an ExecutionException becomes a cancel status returned at
			// the end; any other is rethrown.
			if (e.getCause() instanceof InterruptedException) {
				result = new Status(IStatus.CANCEL, "com.velmetia.umllab", e
						.getLocalizedMessage(), e);
			} else {
				throw e;
			}
		} catch (InterruptedException e) {
			result = new Status(IStatus.CANCEL, "com.velmetia.umllab", e
					.getLocalizedMessage(), e);
		} finally {
			if (!executed) {
				// On every unsuccessful path the monitor is cancelled as well.
				boolean canceled = state == ExecutionState.CANCELLED;

				OperationExecutor.getInstance().endOperation(this, null);
				if (monitor != null) {
					monitor.setCanceled(true);
				}

				state = canceled ? ExecutionState.CANCELLED
						: ExecutionState.ERROR;
			}

			// getContext is null again outside execution.
			context = null;
			// Only a private log that holds messages is reported. A generic error stands in when
			// an exception left no result.
			if ((localContext == null) && (log.getMessages().size() > 0)) {
				if (result == null) {
					result = new Status(IStatus.ERROR, "com.velmetia.umllab",
							new StringBuilder(
									"An error occurred while performing the current operation '")
									.append(getLabel()).append("'").toString());
				}

				log.logStatus(result);
			}
		}

		return result;
	}
	
	/**
	 * Queries the access mode for my execution.  The default implementation
	 * returns my {@link #defaultAccessMode() default access mode}, or
	 * <tt>WRITE</tt> if a writable transaction is currently active.
	 * 
	 * @return my access mode
	 * 
	 * @see #defaultAccessMode()
	 */
	protected AccessMode getAccessMode() {
		AccessMode result = defaultAccessMode();
		
		InternalTransactionalEditingDomain domain = OperationExecutor.getInstance()
				.getEditingDomain();

		// inside a writable transaction, run as a write operation
		if ((result != AccessMode.WRITE) && (domain != null)
				&& TransactionUtils.isWritableTransaction(domain)) {

			result = AccessMode.WRITE;
		}

		return result;
	}
	
	/**
	 * Enables me to do additional work after successful execution and
	 * before the operation executor is notified of my result.
	 */
	protected void afterExecute() {
		// do nothing by default
	}
	
	/**
	 * Performs my work.  Depending on my access mode, this is called within
	 * a read-only transaction, within a write transaction, or directly.
	 * 
	 * @see #getAccessMode()
	 */
	protected abstract IStatus doExecute(IProgressMonitor monitor,
			IAdaptable info) throws ExecutionException, CoreException;
	
	/**
	 * Queries the access mode to use if I place no override on the
	 * dynamically computed value.
	 * 
	 * @return my default access mode
	 * 
	 * @see #getAccessMode()
	 */
	protected AccessMode defaultAccessMode() {
		return AccessMode.WRITE;
	}
	
	/**
	 * Queries my effective scheduling rule.  The default implementation
	 * returns <code>null</code>.
	 */
	@Override
	public ISchedulingRule getSchedulingRule() throws CoreException {
		return null;
	}
	
	@Override
	public boolean canRedo() {
		boolean result = true;
		if (emfOperation != null) {
			result = emfOperation.canRedo();
		}

		return result;
	}
	
	/**
	 * Queries the changes that I made to the model, which are only
	 * recorded when I executed in a write transaction.
	 * 
	 * @return the emf-model changes that I represent, or <code>null</code>
	 * if I did not create a write transaction
	 * 
	 * @see #getAccessMode()
	 */
	public TransactionChangeDescription getChangeDescription() {
		TransactionChangeDescription result = null;
		if (emfOperation != null) {
			result = emfOperation.getChangeDescription();
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This override notifies the operation executor of the redo.
	 * </p>
	 */
	@Override
	public final IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		
		// Redo is allowed only after undo. If doRedo throws, the state becomes ERROR and the
		// executor is notified with null before the exception propagates.
		if (state != ExecutionState.UNDONE) {
			throw new ExecutionException("Not undone");
		}

		state = ExecutionState.REDOING;
		OperationExecutor.getInstance().beginOperation(this);
		
		try {
			doRedo(monitor, info);
			
			IStatus result = Status.OK_STATUS;
			state = ExecutionState.REDONE;
			
			OperationExecutor.getInstance().endOperation(this, result);
			
			return result;
		} finally {
			if (state != ExecutionState.REDONE) {
				state = ExecutionState.ERROR;
				OperationExecutor.getInstance().endOperation(this, null);
			}
		}
	}
	
	/**
	 * Coordinates redo with my internal EMF operation.
	 * 
	 * @param monitor a progress monitor, which may be used to report
	 *    my progress
	 * @param info additional information that may be for me
	 * 
	 * @throws ExecutionException on execution failure
	 */
	protected void doRedo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		
		if (emfOperation != null) {
			emfOperation.redo(monitor, info);
		}

		afterRedo();
	}
	
	/**
	 * Enables me to do additional work after undo and before the
	 * operation executor is notified of the result.
	 */
	protected void afterUndo() {
		// do nothing by default
	}
	
	/**
	 * Enables me to do additional work after redo and before the
	 * operation executor is notified of the result.
	 */
	protected void afterRedo() {
		// do nothing by default
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Note that I am able to undo whenever my internal operation is.
	 * </p>
	 * 
	 * @see #doExecute(IProgressMonitor, IAdaptable)
	 * @see #redo(IProgressMonitor, IAdaptable)
	 * @see #undo(IProgressMonitor, IAdaptable)
	 */ 
	@Override
	public boolean canUndo() {
		boolean result = true;
		if (emfOperation != null) {
			result = emfOperation.canUndo();
		}

		return result;
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * This override notifies the operation executor of the undo.
	 * </p>
	 */
	@Override
	public final IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		
		// Undo is allowed after execute or redo. Failures are handled as in redo.
		if (state != ExecutionState.EXECUTED
				&& state != ExecutionState.REDONE) {
			throw new ExecutionException("Not executed");
		}

		state = ExecutionState.UNDOING;
		OperationExecutor.getInstance().beginOperation(this);
		
		try {
			doUndo(monitor, info);
			
			IStatus result = Status.OK_STATUS;
			state = ExecutionState.UNDONE;
			
			OperationExecutor.getInstance().endOperation(this, result);
			
			return result;
		} finally {
			if (state != ExecutionState.UNDONE) {
				state = ExecutionState.ERROR;
				OperationExecutor.getInstance().endOperation(this, null);
			}
		}
	}
	
	/**
	 * Coordinates undo with my internal EMF operation.
	 * 
	 * @param monitor a progress monitor, which may be used to report
	 *    my progress
	 * @param info additional information that may be for me
	 * 
	 * @throws ExecutionException on execution failure
	 */
	protected void doUndo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		
		if (emfOperation != null) {
			emfOperation.undo(monitor, info);
		}

		afterUndo();
	}
	
	/**
	 * Runs doExecute inside the read-only transaction. A CoreException becomes an error status. An
	 * ExecutionException is stored in errors[0], with a cancel status returned in its place.
	 */
	private final class CalculateTask extends SafeRunnable.ResultRunnable<IStatus> {
		
		private final IAdaptable adaptable;
		private final IProgressMonitor monitor;
		private final ExecutionException[] errors;
		
		private CalculateTask(IAdaptable adaptable, IProgressMonitor monitor,
				ExecutionException[] errors) {
			
			this.adaptable = adaptable;
			this.monitor = monitor;
			this.errors = errors;
		}

		@Override
		public IStatus calculate() {
			try {
				return UmlCommand.this.doExecute(monitor, adaptable);
			} catch (CoreException e) {
				return new Status(IStatus.ERROR, "com.velmetia.umllab", e
						.getLocalizedMessage(), e);
			} catch (ExecutionException e) {
				errors[0] = e;
				return Status.CANCEL_STATUS;
			}
		}
	}
	
	/**
	 * Runs doExecute inside a write transaction on the editing domain, which records the change
	 * used by undo, redo and getChangeDescription.
	 */
	private final class EmfOperationWrapper extends AbstractEMFOperation {

		private EmfOperationWrapper(TransactionalEditingDomain domain,
				String label) {
			
			// A transaction takes the options of the domain's active one, even another thread's
			// (an undo's, or a refresh job's begun during one); outside one of its own thread's,
			// the command's transaction turns those off, so that its changes are recorded.
			super(domain, label, TransactionUtils.isInTransaction(domain) ? null : TransactionUtils.OWN_OPTIONS);
		}

		protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			
			try {
				return UmlCommand.this.doExecute(monitor, info);
			} catch (CoreException e) {
				return new Status(IStatus.ERROR, "com.velmetia.umllab", e
						.getLocalizedMessage(), e);
			}
		}
		
		public TransactionChangeDescription getChangeDescription() {
			return getChange();
		}

		/**
		 * Gives this operation the undo contexts of the resources that its transaction changed,
		 * which execute hands on to the command. The command stack of EMF Workspace 1.1, the only
		 * version served, gives them only to the operation that the history began last, on any
		 * thread: a command run beside another (a bring to front job beside an editor's command)
		 * got none and was not undone in the editor before the other's step, whose undo goes by
		 * list positions and so took out another node.
		 */
		@Override
		protected void didCommit(Transaction transaction) {
			super.didCommit(transaction);
			Set<Resource> changed = new HashSet<Resource>();
			// Walked as a list: the key set of the composite change's map fails (ArrayStoreException).
			for (Map.Entry<EObject, EList<FeatureChange>> entry : getChange().getObjectChanges()) {
				changed.add(entry.getKey().eResource());
			}
			for (ResourceChange change : getChange().getResourceChanges()) {
				changed.add(change.getResource());
			}
			for (Resource resource : changed) {
				if (resource != null && resource.isLoaded()) {
					addContext(new ResourceUndoContext(getEditingDomain(), resource));
				}
			}
		}
	}
}
