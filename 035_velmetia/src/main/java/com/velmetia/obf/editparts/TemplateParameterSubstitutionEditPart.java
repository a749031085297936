/*
 * A node edit part for a template parameter substitution, drawn as a directed label. The source
 * text is the name of the actual's specification and the target text is the formal's name. Direct
 * editing uses a text cell editor through the default-value manager under a type direct-edit
 * policy. Every hit test answers TYPE, which maps to the target label. createContentFigure sets
 * the two texts once; refreshVisuals sets both again on every refresh.
 */
package com.velmetia.obf.editparts;


import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.classdiagram.figures.DirectedLabelFigure;
import com.velmetia.commands.delete.DeleteUmlElementCommand;
import com.velmetia.diagrams.editpolicies.DefaultValueDirectEditManager;
import com.velmetia.diagrams.editpolicies.TypeDirectEditPolicy;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.uml2.uml.TemplateParameterSubstitution;

public class TemplateParameterSubstitutionEditPart
    extends AbstractNodeEditPart {

    /**
     * @see com.velmetia.obf.parts.AbstractNodeEditPart#getNameLabel()
     * @return Label
     */
    public Label getNameLabel() {
        // The name label is the target label showing the formal, the same label findFigure returns
        // for TYPE.
        return ((DirectedLabelFigure) getContentFigure()).getTargetLabel();
    }

    /**
     * @see com.velmetia.obf.parts.AbstractNodeEditPart#createContentFigure()
     * @return name figure
     */
    protected IFigure createContentFigure() {
        DirectedLabelFigure result = new DirectedLabelFigure(this);
        com.velmetia.uml.diagrams.classifier.TemplateParameterSubstitution prop = (com.velmetia.uml.diagrams.classifier.TemplateParameterSubstitution) getModel();
        // Both null checks guard the chained call; if either value is null, the source text is
        // left unset.
        if ((prop.getActual() != null)
                && (prop.getActual().getSpecification() != null)) {
            result.setSourceText(prop.getActual().getSpecification().getName());
        }
        // With no formal, the target text is left unset.
        if (prop.getFormal() != null) {
            result.setTargetText(prop.getFormal().getName());
        }

        return result;
    }

    /**
     * @see com.velmetia.obf.parts.AbstractNodeEditPart#createDirectEditManager(org.eclipse.gef.tools.CellEditorLocator)
     * @param locator the cell editor locator
     * @return DefaultValueDirectEditManager
     */
    protected DirectEditManager createDirectEditManager(
            CellEditorLocator locator) {
        // The editor is passed as a class, so the manager builds the TextCellEditor itself.
        return new DefaultValueDirectEditManager(this, TextCellEditor.class, locator);
    }

    @Override
    protected void createEditPolicies() {
        // The superclass policies are installed first, so installing DIRECT_EDIT_ROLE afterwards
        // replaces any policy the superclass put in that role.
        super.createEditPolicies();
        installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new TypeDirectEditPolicy());
    }

    public Command createDeleteCommand(GroupRequest arg0) {
        // Get the substitution
        TemplateParameterSubstitution element = (TemplateParameterSubstitution) DiagramUtils.getModelElementOf(this);
        // If no substitution element is found, no delete command is made.
        if (element == null) {
            return null;
        }

        // Create the command
        return new DeleteUmlElementCommand(DiagramUtils.getEditorOf(this), element, Messages.TemplateParameterSubstitutionEditPart_0);
    }

    public ElementPart findModelAt(Point pt) {
        // Every point maps to TYPE.
        return ElementPart.TYPE;
    }

    public ElementPart findModel(IFigure fig) {
        return ElementPart.TYPE;
    }

    public IFigure findFigure(ElementPart feature) {
        IFigure result = null;
        // Any part other than TYPE, NAME included, yields null.
        if (feature == ElementPart.TYPE) {
            result = ((DirectedLabelFigure) getContentFigure())
                    .getTargetLabel();
        }
        return result;
    }

    @Override
    protected void refreshVisuals() {
        super.refreshVisuals();
        // This cast requires the content figure built by createContentFigure.
        DirectedLabelFigure fig = (DirectedLabelFigure) getContentFigure();
        com.velmetia.uml.diagrams.classifier.TemplateParameterSubstitution model = (com.velmetia.uml.diagrams.classifier.TemplateParameterSubstitution) getModel();

        // Update the source
        String sourceName = null;
        // Unlike createContentFigure, a missing formal or classifier passes null here rather than
        // keeping the old text.
        if ((model.getActual() != null)
                && (model.getActual().getSpecification() != null)) {
            sourceName = model.getActual().getSpecification().getName();
        }
        fig.setSourceText(sourceName);

        // Update the target
        String targetName = null;
        if (model.getFormal() != null) {
            targetName = model.getFormal().getName();
        }
        // For an actual whose specification is named Integer and a formal named T, the source
        // shows Integer and the target shows T.
        fig.setTargetText(targetName);
    }
}
