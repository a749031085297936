package com.velmetia.editor.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.jface.viewers.IStructuredSelection;

import com.velmetia.diagram.ui.ElementKind;
import com.velmetia.diagram.ui.TypeCreationFactory;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.tools.UniversalTool;
import com.velmetia.obf.tool.ElementCreationTool;

/**
 * Abstract Creation Handler that contains generic functions for creating Diagram Elements in a Diagram.
 */
public abstract class AbstractCreationHandler extends AbstractHandler {
    /**
     * Creates a child element at the bounds given by the creation feedback and selects the created element.
     *
     * @param creationFeedback <code>ElementCreationTool.CreationFeedback</code> that contains information to construct a creation command
     * @param enumValue        <code>ElementKind</code> that specifies the kind of element to create
     *
     * @return <strong>null</strong>: no object is returned when this handler is executed
     */
    public Object createChild(ElementCreationTool.CreationFeedback creationFeedback, ElementKind enumValue) {
        // Missing feedback is logged with the expected type and element kind, and nothing is
        // created.
        if (creationFeedback == null) {
            UmlLabLogger.getInstance().log(Messages.AbstractCreationHandler_0, new IllegalArgumentException(), ElementCreationTool.CreationFeedback.class.getSimpleName(), enumValue);
            return null;
        }
        // Location and size come from the feedback bounds, so the child appears where the feedback
        // was drawn.
        CreateRequest createRequest = new CreateRequest("create child");
        createRequest.setLocation(creationFeedback.getBounds().getLocation());
        createRequest.setSize(creationFeedback.getBounds().getSize());
        createRequest.setFactory(new TypeCreationFactory(enumValue));

        // obtain the creation command from the target edit part
        Command command = creationFeedback.getEditPart().getCommand(createRequest);

        // Executed on the viewer's command stack so it can be undone; a command that cannot
        // execute is skipped, but the selection and tool steps below still run.
        if (command != null && command.canExecute()) {
            creationFeedback.getViewer().getEditDomain().getCommandStack().execute(command);
            creationFeedback.getEditPart().eraseTargetFeedback(createRequest);
        }

        // Selection works only for ElementCommand, whose result is the new model element;
        // it is mapped to its diagram element, then to the registered edit part. Without an edit
        // part nothing is selected.
        if (command instanceof ElementCommand) {
            // get newly created model element
            Object modelElement = ((ElementCommand) command).getResult();
            Object diagramElement = creationFeedback.getDiagram().getLayout().findExisting(modelElement, null);
            EditPart editPart = (EditPart) creationFeedback.getViewer().getEditPartRegistry().get(diagramElement);
            if (editPart != null) {
                // select the newly created element
                creationFeedback.getViewer().select(editPart);
            }
        }
        // Runs whether or not the command executed; the tool returns to selection before
        // handleFinished and ends in its initial drag state.
        creationFeedback.getDiagram().refresh();
        creationFeedback.getSourceTool().setMode(UniversalTool.ToolMode.SELECTION);
        creationFeedback.getSourceTool().handleFinished();
        creationFeedback.getSourceTool().setDragState(UniversalTool.DragState.INITIAL);
        return null;
    }

    /**
     * Returns the selected item from the current selection based on the <code>event</code> that was passed
     *
     * @param event <code>ExecutionEvent</code> from which the Application context will be determined
     *
     * @return <strong>creationFeedback</strong>: <code>ElementCreationTool.CreationFeedback</code> that contains creationFeedback information or <code>null</code>
     */
    protected ElementCreationTool.CreationFeedback getSelectedItem(ExecutionEvent event) {
        // Reads activeMenuSelection, so only a context-menu call whose first selected item is a
        // CreationFeedback returns one; anything else is logged and yields null.
        Object applicationContext = event.getApplicationContext();
        if (applicationContext instanceof IEvaluationContext) {
            Object selection = ((IEvaluationContext) applicationContext).getVariable("activeMenuSelection");
            if (selection instanceof IStructuredSelection) {
                IStructuredSelection structuredSelection = (IStructuredSelection) selection;
                if (!structuredSelection.isEmpty() && structuredSelection.getFirstElement() instanceof ElementCreationTool.CreationFeedback) {
                    return (ElementCreationTool.CreationFeedback) structuredSelection.getFirstElement();
                }
            }
        }
        UmlLabLogger.getInstance().log(Messages.AbstractCreationHandler_1, null);
        return null;

    }
}
