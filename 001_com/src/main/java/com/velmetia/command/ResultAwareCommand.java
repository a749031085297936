/*
 * Base for commands that act on a DiagramObject an operation result delivers later. onCompleted
 * queues a runnable on the context, and that runnable stores the result's element and then calls
 * the subclass's execute.
 */
package com.velmetia.command;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

public abstract class ResultAwareCommand extends EditorCommand implements ResultListener {

	private DiagramObject element;

	public ResultAwareCommand(String label, DiagramEditor editor) {
		this(label, null, editor);
	}

	public ResultAwareCommand(String label, DiagramObject element,
			DiagramEditor editor) {
		super(label, editor);
		this.element = element;
	}

	public DiagramObject getElement() {
		return element;
	}

	public void setElement(DiagramObject element) {
		this.element = element;
	}

	@Override
	public abstract void execute();

	@Override
	public void onCompleted(final ExecutionResult<?> result) {
		// Execution is deferred through the context's queue rather than run inside the callback.
		getContext().queueRunnable(new Runnable() {
			@Override
			public void run() {
				executeWithResult(result);
			}
		});
	}

	@Override
	public void onPending(ExecutionResult<?> request) {
	}

	protected void executeWithResult(ExecutionResult<?> result) {
		if (result.getElement() != null) {
			setElement(result.getElement());
			execute();
		} else {
			// A result with no element is an error here; subclasses may override this method to
			// ignore such a result instead.
			throw new NullPointerException(String.format(
					EditorMessages.PostExecuteCommand_0, result));
		}
	}
}
