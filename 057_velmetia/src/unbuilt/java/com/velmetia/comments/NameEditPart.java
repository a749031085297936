/*
 * Draws a Labeled node as an auto-sized gradient rectangle with one name label centered at the
 * top. Direct editing runs an editor command that writes the typed text into the model's label,
 * and refreshVisuals copies that label back into the figure. Hit testing reports ElementPart.NAME
 * only for the name label, and deleting removes the node model with DeleteEObjectCommand.
 */
package com.velmetia.comments;

import com.velmetia.diagrams.editparts.ShadowedEditPart;

import com.velmetia.diagrams.shapes.Labeled;
import com.velmetia.command.EditorCommand;
import com.velmetia.obf.delete.DeleteEObjectCommand;
import com.velmetia.diagrams.editpolicies.NameDirectEditPolicy;
import com.velmetia.obf.figures.GradientRectangleFigure;
import com.velmetia.diagram.ui.AbstractFigureStyler;
import com.velmetia.diagrams.editparts.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.swt.SWT;

/**
 * Edit part that shows one name label for a Labeled node. Direct editing the label replaces
 * the model's label text.
 */
public class NameEditPart extends ShadowedEditPart {

    /**
     * Created once and reused, so createFigure, hit testing and refreshVisuals all work on the
     * same Label.
     */
    private Label nameLabel;

    @Override
    public Label getNameLabel() {
        if (nameLabel == null) {
            nameLabel = new Label();
            // Non-opaque, so the rectangle's gradient shows behind the text.
            nameLabel.setOpaque(false);
        }
        return nameLabel;
    }

    @Override
    protected void createEditPolicies() {
        super.createEditPolicies();
        installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new NameDirectEditPolicy() {

            @Override
            protected Command getDirectEditCommand(final String text, Request request) {
                // The command is named "Set name"; running it sets the typed text as the Labeled
                // model's label.
                return new EditorCommand("Set name", DiagramUtils
                        .getEditorOf(getHost())) {

                    @Override
                    public void execute() {
                        getShapeModel().setLabel(text);
                    }
                };
            }
        });
    }

    @Override
    public ElementPart getPartAt(Point globalPoint) {
        // A null point counts as a hit on the name.
        if (globalPoint == null)
            return ElementPart.NAME;
        // Any point outside the label's bounds gives NONE.
        return getNameLabel().containsPoint(globalPoint) ? ElementPart.NAME
                : ElementPart.NONE;
    }

    @Override
    public ElementPart getPartFor(IFigure figure) {
        return figure == getNameLabel() ? ElementPart.NAME : ElementPart.NONE;
    };

    @Override
    public IFigure getFigureFor(ElementPart part) {
        // Only NAME is answered here; other parts go to the superclass.
        if (part == ElementPart.NAME)
            return getNameLabel();
        else
            return super.getFigureFor(part);
    }

    @Override
    public org.eclipse.gef.commands.Command createDeleteCommand(GroupRequest req) {
        // Deletes the whole node model, with the command label "Delete Rectangle".
        return new DeleteEObjectCommand(DiagramUtils.getEditorOf(this),
                getNodeModel(), "Delete Rectangle");
    }

    @Override
    protected AbstractFigureStyler<? extends AbstractDiagramItemEditPart, ? extends IFigure> createFigureFactory() {
        return new FigureFactory<>(false);
    }

    /**
     * Assumes the node model is a Labeled; any other model type fails with a
     * ClassCastException.
     */
    private Labeled getShapeModel() {
        return (Labeled) getNodeModel();
    }

    @Override
    protected IFigure createFigure() {
        GradientRectangleFigure f = new GradientRectangleFigure();
        f.setAutoSize(true);
        // One-column grid; the label is centered horizontally, aligned to the top, and takes extra
        // horizontal space but no extra vertical space.
        GridLayout layout = new GridLayout(1, false);
        f.setLayoutManager(layout);
        GridData nameLayout = new GridData(SWT.CENTER, SWT.BEGINNING, true, false);
        f.add(getNameLabel(), nameLayout);
        return f;
    }

    @Override
    protected void refreshVisuals() {
        super.refreshVisuals();
        // The superclass refresh runs first, then the label text is copied from the model.
        getNameLabel().setText(getShapeModel().getLabel());
    }
}
