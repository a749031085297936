package com.velmetia.diagrams.editpolicies;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.jface.viewers.CellEditor;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.command.SetNameCommand;
import com.velmetia.diagrams.editparts.AbstractModelElementEditPart;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ElementPart;

/**
 * A policy for directly editing node names.
 * <p>
 * A direct editing policy is used to handle in-place editing a element's name,
 * such as the direct editing of a name.
 * </p>
 */
public class NameDirectEditPolicy extends DirectEditPolicy {

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.gef.editpolicies.DirectEditPolicy#getDirectEditCommand(org
     * .eclipse.gef.requests.DirectEditRequest)
     */
    protected Command getDirectEditCommand(final DirectEditRequest request) {
        // Stays null when the cell editor holds no value, so no command is returned and nothing is
        // renamed.
        Command cmd = null;

        // get the edited name from the cell editor
        final CellEditor cellEditor = request.getCellEditor();

        // editing may have been cancelled
        if (cellEditor == null) {
            return null;
        }

        // The cast assumes the cell editor yields a String; any other value type throws a
        // ClassCastException here.
        String name = (String) cellEditor.getValue();
        if (name != null) {
            // if the direct editing feature is not the body, trim spaces around
            final Object directEditFeature = request.getDirectEditFeature();
            // This is a reference comparison with the BODY constant. Body text keeps its
            // surrounding whitespace, while every other feature is trimmed, so "  Foo " becomes
            // "Foo".
            if (directEditFeature != ElementPart.BODY) {
                name = name.trim();
            }
            // A name made only of blanks trims to the empty string and still produces a command;
            // empty names are not rejected here.
            cmd = createNameCommand((name.length() > 0) ? name : "", request); //$NON-NLS-1$
        }

        return cmd;
    }

    /**
     * Only hosts whose model is a DiagramObject can be renamed. Any other host gets
     * UnexecutableCommand, which disables the edit instead of returning null.
     */
    protected Command createNameCommand(final String name, final Request request) {
        Command command;
        if (getHost().getModel() instanceof DiagramObject) {
            command = new SetNameCommand(DiagramUtils.getEditorOf(getHost()), (DiagramObject) getHost().getModel(), name);
        } else {
            command = UnexecutableCommand.INSTANCE;
        }

        return command;
    }

    /**
     * Live preview while typing: the cell editor's text is written into the figure, not into the
     * model. A request location takes precedence over the direct edit feature. Each problem is
     * logged with a fresh RuntimeException only to capture the caller's stack, and nothing is
     * thrown.
     */
    protected void showCurrentEditValue(final DirectEditRequest request) {
        // Text was modified by user, update figure
        final String value = (String) request.getCellEditor().getValue();
        final Point location = request.getLocation();
        final EditPart host = getHost();

        // The cast assumes the feature is either an ElementPart or null.
        ElementPart directEditFeature = (ElementPart) request.getDirectEditFeature();
        if (directEditFeature == null && location != null) {
            // Log with a stack trace to find who is calling this.
            UmlLabLogger.getInstance().log(EditorMessages.GenericNameDirectEditPolicy_0, new RuntimeException(), new Object[0]);

        }

        if (!(host instanceof AbstractModelElementEditPart || host instanceof BaseConnectionEditPart)) {
            // Request originated from somewhere other than a proper diagram
            // element. Log with a stack trace to find who is calling this.
            UmlLabLogger.getInstance().log(EditorMessages.GenericNameDirectEditPolicy_4, new RuntimeException(), new Object[0]);

        } else if (location != null) { // Determine the figure by location.

            // The search covers only the host figure's tree. Only a Label hit is updated; any
            // other figure at that point is left unchanged.
            final IFigure oldFigure = ((AbstractGraphicalEditPart) host).getFigure().findFigureAt(location);

            if (oldFigure != null && oldFigure instanceof Label) {
                ((Label) oldFigure).setText(value);
            }

        } else if (directEditFeature != null) { // Request explicitly
            // identified an ElementPart; determine correct figure.
            final IFigure oldFeatureFigure = ((FigureModelMapper) host).findFigure(directEditFeature);
            // A null result means the feature has no mapped figure. The feature is passed to the
            // log message.
            if (oldFeatureFigure == null) {
                UmlLabLogger.getInstance().log(EditorMessages.GenericNameDirectEditPolicy_1, new RuntimeException(), new Object[] { directEditFeature });
            } else if (oldFeatureFigure instanceof Label) {
                ((Label) oldFeatureFigure).setText(value);
            } else if (oldFeatureFigure instanceof org.eclipse.draw2d.text.TextFlow) {
                ((TextFlow) oldFeatureFigure).setText(value);
                // Forces pending revalidation and repaint now, so the typed text appears in the
                // flow layout without waiting for the next update cycle.
                oldFeatureFigure.getUpdateManager().performUpdate();
            } else {
                // the mapped figure is neither a label nor a text flow
                UmlLabLogger.getInstance().logWarning(EditorMessages.GenericNameDirectEditPolicy_2, new RuntimeException(), new Object[] { oldFeatureFigure.getClass().getName() });
            }

        } else {
            // Direct Edit request does not include a Point or an ElementPart.
            UmlLabLogger.getInstance().logWarning(EditorMessages.GenericNameDirectEditPolicy_3, new RuntimeException(), new Object[0]);
        }
    }

}
