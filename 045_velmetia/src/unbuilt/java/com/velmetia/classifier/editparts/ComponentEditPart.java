/*
 * Classifier edit part for components: it draws a ComponentNodeFigure and relabels the inherited
 * delete command with a component-specific message.
 */
package com.velmetia.classifier.editparts;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.classdiagram.figure.ComponentNodeFigure;

public class ComponentEditPart extends ClassifierEditPart {

    public com.velmetia.uml.diagrams.classifier.ComponentModel getComponent() {
        return (com.velmetia.uml.diagrams.classifier.ComponentModel) getModel();
    }

    @Override
    public Command createDeleteCommand(GroupRequest deleteRequest) {

        Command l_sC = super.createDeleteCommand(deleteRequest);

        // The label is set only when super produced a command; super returns null when there is no
        // semantic element.
        if (l_sC != null) {
            l_sC.setLabel(Messages.DeleteComponentCommand_0);
        }

        return l_sC;
    }

    @Override
    protected com.velmetia.obf.figures.AbstractNodeFigure createNodeFigure() {
        return new ComponentNodeFigure(this);
    }
}
