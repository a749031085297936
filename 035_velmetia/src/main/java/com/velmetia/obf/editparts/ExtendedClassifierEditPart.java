/*
 * A classifier edit part that draws its node as a stereotyped figure. Its source connections are
 * those the superclass reports, followed by each extension of the model whose two ends are both
 * shown on the diagram.
 */
package com.velmetia.obf.editparts;


import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.classdiagram.figures.StereotypedNodeFigure;
import com.velmetia.obf.figures.BaseNodeFigure;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.Generalization2;
import com.velmetia.uml.diagrams.classifier.Extension2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExtendedClassifierEditPart
        extends ClassifierEditPart {

    @Override
    protected BaseNodeFigure createMainFigure() {
        return new StereotypedNodeFigure(this);
    }

    /**
     * @return Extension2
     */
    protected Extension2 getExtendedModel() {
        // If the model is not an Extension2, this cast throws ClassCastException.
        return (Extension2) getModel();
    }

    /**
     * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#getModelSourceConnections()
     * @return List of connections
     */
    @Override
    public List<EdgeElement> getModelSourceConnections() {
        // Get the source connections
        List<EdgeElement> result = new ArrayList<>(super.getModelSourceConnections());
        // The result is a new ArrayList, so adding to it leaves the superclass list unchanged.
        // Each element is cast to Generalization2, so an element of any other type throws.
        for (Iterator i = getExtendedModel().getExtensions().iterator(); i.hasNext();) {
            // Get the extension
            Generalization2 extension = (Generalization2) i.next();

            // If both ends of the extension are contained within this
            // diagram then add it.
            if (DiagramUtils.isShown(extension)
                    && DiagramUtils.isShown(extension.getGeneral())) {
                result.add(extension);
            }
        }

        // Superclass connections come first, then the qualifying extensions in the order they are
        // iterated.
        return result;
    }
}
