/*
 * Runs a list of child commands as one command. The children are built lazily from the argument
 * objects in Data and cached in createdChildren, so canExecute, doExecute, the access mode and the
 * scheduling rule all see the same child instances. doExecute runs the children in order through
 * OperationExecutor, gives each one progress unit, and merges their statuses into one result. Undo
 * walks the children in reverse after the composite's own undo, and redo walks them forward before
 * its own redo. Both fall back to the inherited behaviour alone when the run was in WRITE mode or
 * the children were never built.
 */
package com.velmetia.umllab.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.emf.util.StatusUtils;

/**
 * A composite operation is a container for one or more child operations. The
 * child operations are initialized by the {@link #createChildren()} method. The
 * default implementation of the
 * {@link #doExecute(IProgressMonitor, IAdaptable)} method iterates those
 * children operations and executes them in sequence. Undo and redo behave
 * similarly.
 */
public class CompositeOperation extends UmlCommand<CompositeOperation.Data> {

	/**
	 * Builds a composite straight from its Data; the child commands are not created until they are
	 * first requested.
	 */
	public static class Factory
	extends UmlCommandFactory<CompositeOperation, CompositeOperation.Data> {

		@Override
		public CompositeOperation
		create(CompositeOperation.Data data) {
			return new CompositeOperation(data);
		}
	}

	public static class Data extends UmlCommandArguments {

		private final String label;

		/**
		 * Argument objects for the children, in execution order. Entries may be null, and
		 * createChildren reports each null as an error rather than skipping it.
		 */
		private final List<? extends UmlCommandArguments> children;

		public Data(String label, List<? extends UmlCommandArguments> children) {
			this.label = label;
			this.children = children;
		}

		public Data(String label, UmlCommandArguments...children) {
			// Arrays.asList wraps the varargs array, so the list has a fixed size and writes
			// through to that array.
			this(label, Arrays.asList(children));
		}

		public List<UmlCommandArguments> getChildren() {
			// Unchecked cast from the wildcard list; callers should only read from it, since the
			// list's real element type may be a narrower subclass.
			return (List<UmlCommandArguments>) children;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * Set in doExecute from the access mode and false before any run, so undo or redo before
	 * execution only call the inherited implementation.
	 */
	private boolean undoable;

	/**
	 * Filled once by internalGetChildren; it stays null if createChildren threw, so the next
	 * request tries again.
	 */
	private List<UmlCommand<?>> createdChildren;

	public CompositeOperation(CompositeOperation.Data data) {
		super(data.getLabel(), data);
	}

	@Override
	public boolean canExecute() {
		final List<UmlCommand<?>> children = getChildren();
		final List<? extends UmlCommandArguments> dataChildren = getData().children;
		// Refuses when creation failed (null) or when the built list differs in length from the
		// argument list, which an override of createChildren could produce.
		if (children == null || children.size() != dataChildren.size()) {
			return false;
		}
		
		// The first child that refuses makes the whole composite refuse.
		for (UmlCommand<?> x : children) {
			if (!x.canExecute()) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected final IStatus doExecute(
			IProgressMonitor monitor,
			IAdaptable info)
	throws CoreException {

		IStatus status = null;
		final List<UmlCommand<?>> children = getChildren();
		
		final SubMonitor progress = SubMonitor.convert(monitor);
		// One work unit per child, so with four children each finished child advances the progress
		// by a quarter.
		progress.beginTask(getLabel() + ": Executing children", children.size()); //$NON-NLS-1$

		// Records whether this run was in a non-WRITE mode; doUndo and doRedo replay the children
		// only when this is true.
		undoable = getAccessMode() != AccessMode.WRITE;

		for (UmlCommand<?> child : children) {
			// Cancellation is checked only between children, and the CANCEL status is merged with
			// whatever the finished children already reported.
			if (progress.isCanceled()) {
				return StatusUtils.mergeStatuses(new Status(IStatus.CANCEL, "com.velmetia.umllab", "", null), status);
			}

			final SubMonitor p = progress.newChild(1);
			// Each child is run through the executor rather than directly, with its own one-unit
			// sub-monitor.
			final IStatus s = OperationExecutor.getInstance().runOperation(child, p, null);
			status = StatusUtils.mergeStatuses(status, s);
			p.done();
		}

		progress.done();
		// A null merged status, as with an empty child list, is reported as OK.
		return status == null ? Status.OK_STATUS : status;
	}

	@Override
	protected void doUndo(
			IProgressMonitor monitor,
			IAdaptable info)
	throws ExecutionException {
		final List<UmlCommand<?>> children = createdChildren;
		// Falls back to the inherited undo when the run was in WRITE mode or never built the
		// children.
		if (!undoable || children == null) {
			super.doUndo(monitor, info);
			return;
		}

		final SubMonitor progress = SubMonitor.convert(monitor);
		final int size = children.size();
		// Size + 1 units: one for the composite's own undo and one per child.
		progress.beginTask("Undoing " + getLabel(), size + 1);
		super.doUndo(progress.newChild(1), info);

		progress.setWorkRemaining(size);
		// Children are undone last to first, the reverse of execution order, so children A, B, C
		// are undone as C, B, A.
		for (int i = size - 1; i != -1; --i) {
			children.get(i).undo(progress.newChild(1), info);
		}
	}

	@Override
	protected void doRedo(
			IProgressMonitor monitor,
			IAdaptable info)
	throws ExecutionException {
		final List<UmlCommand<?>> children = createdChildren;
		if (!undoable || children == null) {
			super.doRedo(monitor, info);
			return;
		}

		final SubMonitor progress = SubMonitor.convert(monitor);
		final int size = children.size();
		progress.beginTask("Redoing " + getLabel(), size + 1); //$NON-NLS-1$
		
		// Redo replays the children in execution order and then the composite's own redo, the
		// mirror of doUndo's order.
		for (int i = 0; i != size; ++i) {
			children.get(i).redo(progress.newChild(1), info);
		}

		super.doRedo(progress.newChild(1), info);
	}

	/**
	 * Returns the children operations' internal list, creating it on first
	 * use.
	 */
	protected final List<UmlCommand<?>> internalGetChildren()
	throws CoreException {
		// The first call builds and caches the list; if createChildren throws, the field stays
		// null and the exception reaches the caller.
		if (createdChildren == null) {
			createdChildren = createChildren();
		}

		return createdChildren;
	}

	/**
	 * Gets my children operations, or {@code null} if they could not be
	 * created or initialized.
	 * 
	 * @return my children operations
	 */
	public final List<UmlCommand<?>> getChildren() {
		// Turns a creation failure into a logged error and a null return, which canExecute treats
		// as not executable.
		try {
			return internalGetChildren();
		} catch (CoreException e) {
			UmlLabLogger.getInstance().log(e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * Creates my children operations.
	 * 
	 * @return my child operations
	 * @throws CoreException
	 *             on failure to create any of the child operations
	 */
	protected List<UmlCommand<?>> createChildren()
	throws CoreException {
		final List<? extends UmlCommandArguments> children = getData().getChildren();
		final List<UmlCommand<?>> result = new ArrayList<UmlCommand<?>>(children.size());

		IStatus status = null;

		// Every argument is examined before failing, so one CoreException reports every null entry
		// and every argument the executor could not turn into a command.
		for (UmlCommandArguments x : children) {
			if (x == null) {
				status = StatusUtils.mergeStatuses(status, new Status(IStatus.ERROR, "com.velmetia.umllab", "Null parameter", new NullPointerException()));
			} else {
				final UmlCommand<?> command = OperationExecutor.getInstance().createOperation(x);
				if (command == null) {
					status = StatusUtils.mergeStatuses(status, new Status(IStatus.ERROR, "com.velmetia.umllab", "Unable to create operation for " + x, null));
				} else {
					result.add(command);
				}
			}
		}
		
		// Any error discards the partly built list, so a list is returned only when every argument
		// produced a command.
		if (status != null) {
			throw new CoreException(status);
		}
		
		return result;
	}

	@Override
	protected AccessMode defaultAccessMode() {
		// This composite is no-write if all of its writing constituents are non-
		// writing
		AccessMode result = AccessMode.NONE;

		List<UmlCommand<?>> children;
		try {
			// Fills the same cache that doExecute uses. A failure is rethrown unchecked because
			// this override cannot throw CoreException.
			children = internalGetChildren();
		} catch (CoreException e) {
			throw new RuntimeException("Error creating child operations", e);
		}

		for (UmlCommand<?> child : children) {
			// Once we find a write operation, we cannot become anything else,
			// so our work here is done
			if (result == AccessMode.WRITE) {
				break;
			}

			final AccessMode accessMode = child.defaultAccessMode();
			// NONE children are skipped, and otherwise the latest mode wins until WRITE is seen;
			// children with modes NONE, WRITE give WRITE, and an empty list or all-NONE children
			// give NONE.
			if (accessMode == AccessMode.NONE) {
				continue;
			}

			result = accessMode;
		}

		return result;
	}

	@Override
	public ISchedulingRule getSchedulingRule()
	throws CoreException {
		final List<UmlCommand<?>> children = internalGetChildren();
		ISchedulingRule result = null;
		
		for (UmlCommand<?> child : children) {
			// MultiRule.combine returns the other rule when one side is null, so a single child
			// with a rule yields that rule unchanged, and children with no rules yield null.
			result = MultiRule.combine(result, child.getSchedulingRule());
		}
		
		return result;
	}
}
