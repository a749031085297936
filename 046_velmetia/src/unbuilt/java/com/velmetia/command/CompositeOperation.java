/*
 * Runs a list of child operations as one labelled operation. Children are built lazily from their
 * argument objects through the OperationContext runner and cached in undoOperations. That cache is
 * shared by canExecute, doExecute, undo, redo, the access-level calculation and the scheduling
 * rule. Execution runs children in order and merges their statuses. Undo and redo walk the cached
 * children in reverse and forward order, with the composite's own undo or redo around them.
 */
package com.velmetia.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.velmetia.obf.problem.StatusMerger;
import com.velmetia.obf.logging.StatusLogger;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;

public class CompositeOperation extends ModelOperation<CompositeOperation.Parameters> {

	public static class Factory extends ModelOperation.OperationFactory<CompositeOperation, CompositeOperation.Parameters> {
		@Override
		public CompositeOperation create(Parameters params) {
			return new CompositeOperation(params);
		}
	}

	/** Flag indicating whether we can/should attempt to undo the operation */
	private boolean undoable;
	/** The child operations, created on demand */
	private List<ModelOperation<?>> undoOperations;


	public static class Parameters extends Arguments {
		private final String label;
		private final List<? extends Arguments> children;


		/**
		 * The list is stored as given, not copied.
		 */
		public Parameters(String label, List<? extends Arguments> children) {
			this.label = label;
			this.children = children;
		}

		/**
		 * The varargs form wraps the array in a fixed-size list.
		 */
		public Parameters(String label, Arguments... children) {
			this(label, Arrays.asList(children));
		}


		@SuppressWarnings("unchecked")
		public List<Arguments> getChildren() {
			// An unchecked cast that lets the wildcard list be read as List<Arguments>.
			return (List<Arguments>) children;
		}

		public String getLabel() {
			return label;
		}
	}


	public CompositeOperation(Parameters parameters) {
		super(parameters.getLabel(), parameters);
	}


	@Override
	public boolean canExecute() {
		// A null list means child creation failed and was logged. A size mismatch with the
		// argument list is also treated as not executable.
		List<ModelOperation<?>> operations = getChildOperations();
		List<? extends Arguments> args = getArguments().children;
		if (operations == null || operations.size() != args.size())
			return false;
		for (ModelOperation<?> next : operations)
			if (!next.canExecute())
				return false;
		return true;
	}


	@Override
	protected final IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws CoreException {
		IStatus result = null;

		List<ModelOperation<?>> operations = getChildOperations();
		SubMonitor progress = SubMonitor.convert(monitor);
		// One unit per child. For three children, each newChild(1) is a third of the total.
		progress.beginTask(getLabel() + ": Executing children", operations.size());

		// children are undone and redone one by one unless the operation writes
		this.undoable = (resolveAccessLevel() != AccessLevel.WRITE);

		for (ModelOperation<?> next : operations) {
			// On cancel, the statuses gathered so far are merged behind a CANCEL status, and the
			// remaining children are not run.
			if (progress.isCanceled())
				return StatusMerger.merge(new Status(IStatus.CANCEL, "com.example.modeler", "", null), result);
			SubMonitor operationProgress = progress.newChild(1);
			IStatus nextStatus = OperationContext.getRunner().executeOperation(next, operationProgress, null);
			result = StatusMerger.merge(result, nextStatus);
			operationProgress.done();
		}

		progress.done();
		// A null result after the loop means there were no children or no child returned a status.
		return result == null ? Status.OK_STATUS : result;
	}


	@Override
	protected void performUndo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		List<ModelOperation<?>> uoperations = undoOperations;
		// With no cached children, or when undoable is false, undo is left entirely to the
		// superclass.
		if (!undoable || uoperations == null) {
			super.performUndo(monitor, info);
		} else {
			SubMonitor progress = SubMonitor.convert(monitor);
			final int n = uoperations.size();
			progress.beginTask("Undoing " + getLabel(), n + 1); //$NON-NLS-1$

			// The composite's own undo runs before any child, and the children are then undone
			// last-to-first, so the steps mirror redo in reverse.
			super.performUndo(progress.newChild(1), info);

			progress.setWorkRemaining(n);

			// reverse-order the child operations for undo
			for (int i = n - 1; i != -1; i--) {
				ModelOperation<?> next = uoperations.get(i);
				next.undo(progress.newChild(1), info);
			}
		}
	}


	@Override
	protected void performRedo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		List<ModelOperation<?>> uoperations = undoOperations;
		if (!undoable || uoperations == null) {
			super.performRedo(monitor, info);
		} else {
			SubMonitor progress = SubMonitor.convert(monitor);
			final int n = uoperations.size();
			progress.beginTask("Redoing " + getLabel(), n + 1); //$NON-NLS-1$

			// forward-order the child operations for redo
			for (int i = 0; i != n; i++) {
				ModelOperation<?> next = uoperations.get(i);
				next.redo(progress.newChild(1), info);
			}

			// For redo the superclass step comes last, after the children have been redone
			// first-to-last.
			super.performRedo(progress.newChild(1), info);
		}
	}


	//
	// Child operation creation
	//

	protected final List<ModelOperation<?>> getOrCreateChildren() throws CoreException {
		// Cached after the first success. If creation throws, the field stays null and the next
		// call tries again.
		if (undoOperations == null)
			undoOperations = createChildOperations();
		return undoOperations;
	}


	/**
	 * Swaps the checked exception for a logged error and a null return.
	 */
	public final List<ModelOperation<?>> getChildOperations() {
		try {
			return getOrCreateChildren();
		} catch (CoreException e) {
			StatusLogger.getInstance().logError(e.getLocalizedMessage(), e);
		}
		return null;
	}


	protected List<ModelOperation<?>> createChildOperations() throws CoreException {
		List<Arguments> args = getArguments().getChildren();
		List<ModelOperation<?>> result = new ArrayList<ModelOperation<?>>(args.size());
		IStatus status = null;

		// Every argument is checked before anything is thrown, so one CoreException carries the
		// merged errors for all null arguments and all arguments without a factory.
		for (Arguments next : args) {
			if (next == null)
				status = StatusMerger.merge(status, new Status(IStatus.ERROR, "com.example.modeler", "Null parameter", new NullPointerException())); //$NON-NLS-1$
			else {
				ModelOperation<?> op = OperationContext.getRunner().createOperation(next);
				if (op == null)
					status = StatusMerger.merge(status, new Status(IStatus.ERROR, "com.example.modeler", "Unable to create operation for " + next, null)); //$NON-NLS-1$
				else
					result.add(op);
			}
		}

		if (status != null)
			throw new CoreException(status);

		return result;
	}


	@Override
	protected AccessLevel defaultAccessLevel() {
		AccessLevel result = AccessLevel.NONE;

		List<ModelOperation<?>> operations;
		try {
			operations = getOrCreateChildren();
		} catch (CoreException e) {
			// A failure in child creation becomes an unchecked exception, because this override
			// cannot throw CoreException.
			throw new RuntimeException("Error creating child operations", e); //$NON-NLS-1$
		}

		// The scan stops at the first WRITE. Otherwise the last non-NONE level wins. For children
		// [NONE, WRITE, X], the second child sets WRITE and X is never asked.
		for (ModelOperation<?> next : operations) {
			if (result == AccessLevel.WRITE)
				break;
			AccessLevel acc = next.defaultAccessLevel();
			if (acc != AccessLevel.NONE)
				result = acc;
		}

		return result;
	}


	@Override
	public ISchedulingRule getSchedulingRule() throws CoreException {
		List<ModelOperation<?>> operations = getOrCreateChildren();
		ISchedulingRule result = null;

		for (ModelOperation<?> next : operations) {
			// MultiRule.combine joins the rules of all children. With no children the result is
			// null.
			result = MultiRule.combine(result, next.getSchedulingRule());
		}

		return result;
	}


}
