package com.velmetia.command;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.transaction.TransactionChangeDescription;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.workspace.AbstractEMFOperation;

import com.velmetia.obf.logging.Logger2;
import com.velmetia.model.undo.ModelTasks;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.obf.problem.Calculation;

/**
 * A model operation is an undoable operation that tracks its own state,
 * optionally runs in a transaction or calculation and reports its
 * status to the {@link OperationContext}.
 */
public abstract class ModelOperation<P extends ModelOperation.Arguments> extends AbstractOperation
	implements RuleProvider 
{
	/**
	 * Initializes me.
	 * 
	 * @param label my label
	 * @param arguments my arguments
	 */
	protected ModelOperation(String label, P arguments) {
		super(label);
		
		this.arguments = arguments;
	}
	
	private final P arguments;
	
	private Logger2 context;
	
	private TransactionalDelegate transaction;
	
	/**
	 * Queries the logger2 in the scope of which this operation is currently
	 * executing, if any.
	 *
	 * @return my current logger2, which is {@code null} if I am not
	 *    executing
	 */
	public Logger2 getContext() {
		return context;
	}
	
	/**
	 * Queries my arguments object.
	 * 
	 * @return my arguments
	 */
	public P getArguments() {
		return arguments;
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Executes me according to my {@link #resolveAccessLevel() access level}
	 * and notifies the {@link OperationContext} of the outcome.  If the
	 * adaptable does not provide a logger2, a new one is used, and if it
	 * collected errors, my result status is added to it.
	 * </p> 
	 */
	@Override
	public final IStatus execute(IProgressMonitor monitor, IAdaptable adaptable)
			throws ExecutionException {
		
		// The state is set before listeners are notified, so they see EXECUTING. Each exit either
		// reaches EXECUTED or goes through the finally block, which records CANCELLED or ERROR.
		state = OperationState.EXECUTING;
		OperationContext.getInstance().notifyStarting(this);
		
		IStatus result = null;
		boolean success = false;
		
		// use the logger2 provided by the adaptable, if any, else a new empty one
		Logger2 adapted = AdapterUtil.getAdapter(adaptable, Logger2.class);
		// A logger supplied by the caller never receives this operation's status. Only the
		// fallback logger created here gets it, in the finally block.
		Logger2 report = adapted != null ? adapted : Logger2.of(Logger2.EMPTY);
		
		// Visible through getContext only while execute runs, and cleared in the finally block on
		// every exit.
		context = report;
		try {
			AccessLevel requirement = resolveAccessLevel();
			
			switch(requirement) {
			case WRITE:
				// start a transaction
				transaction = new TransactionalDelegate(
					OperationContext.getInstance().getEditingDomain(),
					getLabel());
				// The delegate calls back into doExecute, so subclass work runs inside an EMF
				// write transaction on the context's editing domain.
				result = transaction.execute(monitor, adaptable);
				
				// Inherit undo contexts from the transaction
				IUndoContext[] contexts = transaction.getContexts();
				// Callers hold this operation, not the delegate, so it takes over the undo
				// contexts the delegate gained while executing. A null array leaves my contexts
				// unchanged.
				if(contexts != null) {
					for(IUndoContext next : contexts) {
						addContext(next);
					}
				}
				
				break;
			case READ:
				// execute in a calculation
				ExecutionException[] error = new ExecutionException[1];
				result = ModelTasks.runExclusive(
					new ExecuteCalculation(adaptable, monitor, error));
				if(error[0] != null) {
					throw error[0];
				}
				
				break;
			default:
				// execute the operation right here
				try {
					result = doExecute(monitor, adaptable);
				} catch(CoreException e) {
					// This status is returned without being stored in result. The finally block
					// still marks the state ERROR, and if the fallback logger collected errors, it
					// receives the generic message rather than this status.
					return new Status(IStatus.ERROR, "com.velmetia.umllab", e.getLocalizedMessage(), e);
				}
				break;
			}
			
			// A CANCEL result does not count as success. The finally block notifies with a null
			// status, flags the monitor cancelled and keeps CANCELLED.
			if(result.getSeverity() == IStatus.CANCEL) {
				state = OperationState.CANCELLED;
			} else if(result.getSeverity() == IStatus.ERROR) {
				// An ERROR result skips afterExecute and the success notification, and the finally
				// block sets the state to ERROR.
				return result;
			} else {
				// successfully executed
				afterExecute();
				
				state = OperationState.EXECUTED;
				success = true;
				
				OperationContext.getInstance().notifyFinished(this, result);
			}
		} catch(ExecutionException e) {
			// An interruption wrapped in an ExecutionException becomes a CANCEL status. Any other
			// execution failure propagates once the finally block has run.
			if(e.getCause() instanceof InterruptedException) {
				result = new Status(IStatus.CANCEL, "com.velmetia.umllab", e.getLocalizedMessage(), e);
			} else {
				throw e;
			}
		} catch(InterruptedException e) {
			// cancelled
			result = new Status(IStatus.CANCEL, "com.velmetia.umllab", e.getLocalizedMessage(), e);
			
		} finally {
			// Reached on cancel, on an ERROR status and on exceptions alike. Only a state already
			// set to CANCELLED survives; every other outcome ends as ERROR.
			if(!success) {
				boolean wasCancelled = state == OperationState.CANCELLED;
				OperationContext.getInstance().notifyFinished(this, null);
				
				if(monitor != null) {
					// The caller's monitor is flagged cancelled on every unsuccessful outcome,
					// including plain errors.
					monitor.setCanceled(true);
				}
				
				state = wasCancelled ?
					OperationState.CANCELLED : OperationState.ERROR;
			}
			
			context = null;
			
			// For example, an ExecutionException rethrown from the WRITE branch leaves result
			// null, so the fallback logger gets the generic error message naming my label.
			if(adapted == null && report.getErrors().size() > 0) {
				if(result == null) {
					// no status of my own to report
					result = new Status(IStatus.ERROR, "com.velmetia.umllab",
						"An error occurred while performing the current operation '" + getLabel() + "'");
				}
				
				report.addStatus(result);
			}
		}
		
		return result;
	}
	
	/**
	 * Queries/computes the level of access to the workspace that I require
	 * for my execution as an operation.  The default implementation computes
	 * the required level of access from the {@link #defaultAccessLevel() default}
	 * and the {@link OperationContext#getEditingDomain() current editing
	 * domain} state.
	 * 
	 * @return my required level of access.  Must not be {@code null}
	 */
	protected AccessLevel resolveAccessLevel() {
		AccessLevel result = defaultAccessLevel();
		
		InternalTransactionalEditingDomain domain =
			OperationContext.getInstance().getEditingDomain();
		// A READ or NONE operation started while the editing domain is already in a transaction is
		// escalated to WRITE. With no editing domain, the default stands.
		if((result != AccessLevel.WRITE) && (domain != null) &&
				ModelTasks.isInTransaction(domain)) {
			
			// already in a transaction.  Must ensure that we can modify
			result = AccessLevel.WRITE;
		}
		
		return result;
	}
	
	/**
	 * Called when I have executed successfully.  Implementations may
	 * override this method to cache information required to undo/redo their
	 * work.
	 */
	protected void afterExecute() {
		// null implementation
	}
	
	/**
	 * Called by my {@link #execute(IProgressMonitor, IAdaptable)} implementation
	 * to perform the real work of the operation.  Implementations may
	 * throw exceptions to indicate failure.
	 * 
	 * @param monitor a progress monitor
	 * @param adaptable adapter to obtain other context
	 * 
	 * @return the execution status
	 * 
	 * @throws ExecutionException on any error
	 * @throws CoreException on execution failure
	 */
	protected abstract IStatus doExecute(IProgressMonitor monitor,
			IAdaptable adaptable)
			throws ExecutionException, CoreException;
	
	/**
	 * Queries the required level of access to the workspace by default.  The
	 * required level of access can be escalated further if a transaction
	 * is currently in progress.
	 * 
	 * @return my access level requirements.  Must not be {@code null}
	 */
	protected AccessLevel defaultAccessLevel() {
		// Subclasses that only read, or need no model access, override this to return READ or
		// NONE.
		return AccessLevel.WRITE;
	}
	
	@Override
	public ISchedulingRule getSchedulingRule() throws CoreException {
		// No scheduling rule by default.
		return null;
	}
	

	/**
	 * Overridden so that we return false if the transaction cannot be redone.
	 */
	@Override
	public boolean canRedo() {
		// Only the transaction can veto here; without one this is always true. The redo method
		// still rejects any state other than UNDONE.
		if(transaction != null && !transaction.canRedo()) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Obtains the description of the change that this operation's
	 * transaction made.
	 * 
	 * @return a description of the change, or {@code null} if I did not
	 *    run in a transaction
	 */
	public TransactionChangeDescription getChangeDescription() {
		
		return transaction == null ? null : transaction.getChangeDescription();
	}
	
	@Override
	public final IStatus redo(IProgressMonitor monitor, IAdaptable adaptable)
			throws ExecutionException {
		
		// Redo is only allowed directly after a successful undo.
		if(state != OperationState.UNDONE) {
			throw new ExecutionException("Not undone");
		}
		
		state = OperationState.REDOING;
		OperationContext.getInstance().notifyStarting(this);
		
		try {
			performRedo(monitor, adaptable);
			
			IStatus result = Status.OK_STATUS;
			state = OperationState.REDONE;
			
			OperationContext.getInstance().notifyFinished(this, result);
			
			return result;
		} finally {
			// The state reaches REDONE only after performRedo returns, so any exception from it
			// leaves ERROR and a null-status notification.
			if(state != OperationState.REDONE) {
				state = OperationState.ERROR;
				OperationContext.getInstance().notifyFinished(this, null);
			}
		}
	}
	
	/**
	 * Performs my redo operation, such that the {@link #redo(IProgressMonitor, IAdaptable)}
	 * method does not have to duplicate any common redo behaviour in
	 * different implementations of the method.  The base implementation
	 * ensures that an underlying transaction is redone, if there is one,
	 * and then calls the {@link #onRedone()} callback.
	 *  
	 * @param monitor a progress monitor
	 * @param adaptable adapter to obtain other context
	 * 
	 * @throws ExecutionException on any redo error
	 */
	protected void performRedo(IProgressMonitor monitor, IAdaptable adaptable)
			throws ExecutionException {
		
		// Without a transaction, as under READ or NONE access, only the onRedone callback runs.
		if(transaction != null) {
			transaction.redo(monitor, adaptable);
		}
		
		onRedone();
	}
	
	protected void onUndone() {
		// null implementation
	}
	
	protected void onRedone() {
		// null implementation
	}
	
	@Override
	public boolean canUndo() {
		if(transaction != null && !transaction.canUndo()) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public final IStatus undo(IProgressMonitor monitor, IAdaptable adaptable)
			throws ExecutionException {
		
		// Undo is allowed only after a successful execute or redo.
		if(state != OperationState.EXECUTED && state != OperationState.REDONE) {
			throw new ExecutionException("Not executed");
		}
		
		state = OperationState.UNDOING;
		OperationContext.getInstance().notifyStarting(this);
		
		try {
			performUndo(monitor, adaptable);
			
			IStatus result = Status.OK_STATUS;
			state = OperationState.UNDONE;
			
			OperationContext.getInstance().notifyFinished(this, result);
			
			return result;
		} finally {
			// As in redo, an exception from performUndo leaves ERROR and a null-status
			// notification.
			if(state != OperationState.UNDONE) {
				state = OperationState.ERROR;
				OperationContext.getInstance().notifyFinished(this, null);
			}
		}
	}
	
	/**
	 * Queries my current operation state.
	 *
	 * @return my operation state
	 */
	public OperationState getState() {
		// This is null until execute is first called.
		return state;
	}
	
	/**
	 * Performs my undo operation, such that the {@link #undo(IProgressMonitor, IAdaptable)}
	 * method does not have to duplicate any common undo behaviour in
	 * different implementations of the method.  The base implementation
	 * ensures that an underlying transaction is undone, if there is one,
	 * and then calls the {@link #onUndone()} call-back.
	 *  
	 * @param monitor a progress monitor
	 * @param adaptable adapter to obtain other context
	 * 
	 * @throws ExecutionException on any undo error
	 */
	protected void performUndo(IProgressMonitor monitor, IAdaptable adaptable)
			throws ExecutionException {
		
		// Without a transaction, only the onUndone callback runs.
		if(transaction != null) {
			transaction.undo(monitor, adaptable);
		}
		
		onUndone();
	}
	
	/**
	 * My current operation state.
	 */
	private OperationState state;
	
	/**
	 * Runs my execution, undo and redo within an EMF transaction.
	 */
	private final class TransactionalDelegate extends AbstractEMFOperation {
		
		/**
		 * Construct the transactional delegate for 'this' operation.
		 * 
		 * @param editingDomain
		 *                   the editing domain to use for the operation.
		 * @param label
		 *                   the operation's label.
		 */
		private TransactionalDelegate(TransactionalEditingDomain editingDomain, String label) {
			super(editingDomain, label);
		}
		
		@Override
		protected IStatus doExecute(IProgressMonitor monitor, IAdaptable adaptable)
				throws ExecutionException {
			
			try {
				return ModelOperation.this.doExecute(monitor, adaptable);
			} catch(CoreException e) {
				// AbstractEMFOperation.doExecute declares only ExecutionException, so a
				// CoreException becomes an ERROR status, as in the NONE branch.
				return new Status(IStatus.ERROR, "com.velmetia.umllab", e.getLocalizedMessage(), e);
			}
		}
		
		public TransactionChangeDescription getChangeDescription() {
			// The change recorded by this delegate's transaction, exposed through the outer
			// operation's getChangeDescription.
			return getChange();
		}
	}
	
	/**
	 * Transactional requirements of the model operation.
	 */
	public enum AccessLevel {
		/**
		 * The operation requires no access to the workspace and thus is
		 * not run in a calculation
		 */
		NONE,
		/**
		 * The operation requires read access to the workspace and thus is
		 * run in a calculation
		 */
		READ,
		/**
		 * The operation requires write access to the workspace and thus is
		 * run in a write transaction
		 */
		WRITE;
	}
	
	/**
	 * Used to indicate my current state in executing, undoing, redoing.
	 */
	public enum OperationState {
		/**
		 * Operation has been created, but not executed.
		 */
		CREATED,
		/**
		 * Operation is currently executing.
		 */
		EXECUTING,
		/**
		 * Operation has been executed successfully.
		 */
		EXECUTED,
		/**
		 * Operation is currently undoing.
		 */
		UNDOING,
		/**
		 * Operation was successfully undone.
		 */
		UNDONE,
		/**
		 * Operation is currently redoing.
		 */
		REDOING,
		/**
		 * Operation was successfully redone.
		 */
		REDONE,
		/**
		 * Operation failed to execute, undo or redo.
		 */
		ERROR,
		/**
		 * The operation has been cancelled.
		 */
		CANCELLED;
	}
	
	/**
	 * Base class of the arguments of a model operation.
	 */
	public static abstract class Arguments {
	}
	
	/**
	 * Factory creating model operations from their arguments.
	 * 
	 * @param <O> The operation that can be created, must extend {@link ModelOperation}
	 * @param <P> The arguments used to provide arguments to the operation, must extend
	 * 			{@link ModelOperation.Arguments}.
	 */
	public static abstract class OperationFactory<O extends ModelOperation<P>, P extends Arguments> {
		
		/**
		 * Create the operation instance from the given arguments.
		 * 
		 * @param arguments The arguments to be used by the operation when executed.
		 * @return an instance of the operation of type given by the type argument.
		 */
		public abstract O create(P arguments);
	}
	
	/**
	 * A {@link Calculation} that runs a {@link ModelOperation}'s execution,
	 * storing any execution exception for the caller.
	 */
	private final class ExecuteCalculation extends Calculation {
		
		/**
		 * Initializes me.
		 * 
		 * @param adaptable my adaptable
		 * @param monitor my monitor
		 * @param error storage for an execution error
		 */
		private ExecuteCalculation(IAdaptable adaptable,
				IProgressMonitor monitor, ExecutionException[] error) {
			this.adaptable = adaptable;
			this.monitor = monitor;
			this.error = error;
		}
		
		private final IAdaptable adaptable;
		private final IProgressMonitor monitor;
		private final ExecutionException[] error;
		
		public IStatus runDoExecute() {
			try {
				return ModelOperation.this.doExecute(monitor, adaptable);
			} catch(CoreException e) {
				return new Status(IStatus.ERROR, "com.velmetia.umllab", e.getLocalizedMessage(), e);
			} catch(ExecutionException e) {
				// Kept for the caller, which rethrows it. The CANCEL status returned here is only
				// a placeholder.
				error[0] = e;
				return Status.CANCEL_STATUS;
			}
		}
		
		@Override
		public Object calculate() {
			return runDoExecute();
		}
	}
}
