package com.velmetia.diagrams.handlers;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.jface.viewers.IStructuredSelection;

import com.velmetia.command.SelectVisualElementCommand;
import com.velmetia.editor.commands.ConnectionCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editpolicies.ConnectionCreationEditPolicy.ConnectionCommandListener;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagrams.tools.ToolInput;
import com.velmetia.diagrams.tools.UniversalTool;

/**
 * Base class for handlers that fulfill the request to create a specific type of connection from the tool input of a
 * connection drag.
 *
 */
public abstract class ConnectionCreationHandler extends AbstractHandler {

	
	/**
	 * 
	 * @param editor 
	 * @return new command to create the elements
	 */
	protected abstract ConnectionCommand<?, ?> createConnectionCommand(DiagramEditor editor);

	/**
	 * 
	 * @param toolInput mouse input information from the tooling
	 * @param label used as undo command label
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void applyConnection(ToolInput<?> toolInput, String label) {
		// A null input is logged with a new RuntimeException so the entry carries the caller's
		// stack, and the label is passed along with it; nothing is created.
		if (toolInput == null) {
			UmlLabLogger.getInstance().log(EditorMessages.AbstractConnectionCreationHandler_0,
					new RuntimeException(), label);
			return;
		}

		DiagramEditor editor = toolInput.getDiagram();
		UniversalTool universalTool = toolInput.getActiveTool();
		UniversalTool.ActiveTool activeTool = toolInput.getDragMode();

		// The drag tool's target request must be a CreateConnectionRequest. Its start command, set
		// by the first click, holds the source and target chosen so far.
		CreateConnectionRequest targetRequest = (CreateConnectionRequest) activeTool
				.getTargetRequest();
		ConnectionCommand startCommand = (ConnectionCommand) targetRequest
				.getStartCommand();
		// Without a start command no connection drag is under way, so the editor, request and tool
		// mode stay unchanged.
		if (startCommand != null) {
			ConnectionCommand connectionCommand = createConnectionCommand(editor);
			connectionCommand.setLabel(label);

			// The subclass command takes over source and target from the generic start command and
			// then replaces it in the request, so the rest of the drag works with this connection
			// type.
			connectionCommand.setSource(startCommand.getSource());
			connectionCommand.setTarget(startCommand.getTarget());
			connectionCommand.addListener(new SelectVisualElementCommand(
					editor, Collections.emptyList(), false, true));
			connectionCommand.addListener(new ConnectionCommandListener(editor, toolInput
					.getViewer()));
			targetRequest.setStartCommand(connectionCommand);

			// The tool's original mouse event is fed to the drag mode again with the replaced
			// start command, then the tool returns to selection mode.
			activeTool.mouseDown(universalTool.getOriginalEvent(), toolInput.getViewer());
			universalTool.setMode(UniversalTool.ToolMode.SELECTION);
			editor.refresh();
		}
	}

	/**
	 * 
	 * @param event
	 * @return the uml lab diagram editor context
	 */
	protected ToolInput<?> getRequestContext(ExecutionEvent event) {
		// Only an IEvaluationContext is searched. Its default variable may be a structured
		// selection or a plain list; any other value counts as an unknown context.
		if (event.getApplicationContext() instanceof IEvaluationContext) {
			Object defaultVariable = ((IEvaluationContext) event.getApplicationContext())
					.getDefaultVariable();
			
			List<?> selection = null;
			if(defaultVariable instanceof IStructuredSelection) {
				selection = ((IStructuredSelection) defaultVariable).toList();
			} else {
				if(defaultVariable instanceof List<?>) {
					selection = (List<?>) defaultVariable;
				}
			}
			
			if(selection != null){
				// search for the ToolInput instance in the selection list
				for (Object object : selection) {
					if(object instanceof ToolInput<?>) {
						return (ToolInput<?>) object;
					}
				}
				// A selection without a ToolInput returns null without a log entry; only a missing
				// or unknown context is logged.
				return null;
			}
		}

		// if we reach this point, there is no active editor, or the context is unknown - report an error
		UmlLabLogger.getInstance().log(EditorMessages.AbstractConnectionCreationHandler_1, (Throwable) null);
		return null;
	}


}
