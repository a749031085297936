package com.velmetia.editor;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;

import com.velmetia.commands.CommandOperation;
import com.velmetia.logging.StatusLog;
import com.velmetia.umllab.operation.OperationExecutor;

/**
 * The command stack of a diagram editor. Commands run as operations of the operation executor,
 * so their model changes are made in a transaction and recorded in the operation history under
 * the editor's undo context; undo and redo go through that history. Every undo or redo of an
 * operation in that context, the stack's own or the Edit menu's, reaches the stack's listeners
 * from the history's events.
 */
public class DiagramCommandStack extends CommandStack {

	private final DiagramEditor editor;

	/**
	 * The operation that was on top of the editor's undo history when the editor was last saved.
	 */
	private IUndoableOperation saveLocation;

	/**
	 * The post event of the undo or redo under way, sent once the history has done it or failed.
	 */
	private int pendingDetail;

	private final IOperationHistoryListener historyListener = new IOperationHistoryListener() {
		public void historyNotification(OperationHistoryEvent event) {
			if (!event.getOperation().hasContext(getUndoContext())) {
				return;
			}
			switch (event.getEventType()) {
			case OperationHistoryEvent.ABOUT_TO_UNDO:
				pendingDetail = POST_UNDO;
				notifyListeners(null, PRE_UNDO);
				break;
			case OperationHistoryEvent.ABOUT_TO_REDO:
				pendingDetail = POST_REDO;
				notifyListeners(null, PRE_REDO);
				break;
			case OperationHistoryEvent.UNDONE:
			case OperationHistoryEvent.REDONE:
			case OperationHistoryEvent.OPERATION_NOT_OK:
				if (pendingDetail != 0) {
					int detail = pendingDetail;
					pendingDetail = 0;
					notifyListeners(null, detail);
					notifyListeners();
				}
				break;
			default:
				break;
			}
		}
	};

	public DiagramCommandStack(DiagramEditor editor) {
		this.editor = editor;
		getHistory().addOperationHistoryListener(historyListener);
	}

	@Override
	public void dispose() {
		getHistory().removeOperationHistoryListener(historyListener);
		super.dispose();
	}

	private IUndoContext getUndoContext() {
		return editor.getOperationContext();
	}

	private IOperationHistory getHistory() {
		return OperationExecutor.getInstance().getOperationHistory();
	}

	@Override
	public void execute(Command command) {
		if ((command == null) || !command.canExecute()) {
			return;
		}
		notifyListeners(command, PRE_EXECUTE);
		try {
			CommandOperation operation = new CommandOperation(new CommandOperation.Parameters(command));
			operation.addContext(getUndoContext());
			OperationExecutor.getInstance().runOperation(operation, null, StatusLog.getCurrent());
		} catch (OperationExecutor.OperationException e) {
			StatusLog.getCurrent().log(new Status(IStatus.ERROR, "com.velmetia.diagrams.editor", //$NON-NLS-1$
					"Failed to execute " + command.getLabel(), e)); //$NON-NLS-1$
		} finally {
			notifyListeners(command, POST_EXECUTE);
			notifyListeners();
		}
	}

	@Override
	public boolean canUndo() {
		return getHistory().canUndo(getUndoContext());
	}

	@Override
	public boolean canRedo() {
		return getHistory().canRedo(getUndoContext());
	}

	@Override
	public void undo() {
		try {
			getHistory().undo(getUndoContext(), null, null);
		} catch (ExecutionException e) {
			StatusLog.getCurrent().log(new Status(IStatus.ERROR, "com.velmetia.diagrams.editor", "Undo failed", e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void redo() {
		try {
			getHistory().redo(getUndoContext(), null, null);
		} catch (ExecutionException e) {
			StatusLog.getCurrent().log(new Status(IStatus.ERROR, "com.velmetia.diagrams.editor", "Redo failed", e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * The editor is dirty while the top of its undo history differs from the save location.
	 */
	@Override
	public boolean isDirty() {
		return getHistory().getUndoOperation(getUndoContext()) != saveLocation;
	}

	@Override
	public void markSaveLocation() {
		saveLocation = getHistory().getUndoOperation(getUndoContext());
		notifyListeners();
	}
}
