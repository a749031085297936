/*
 * Draws a class node with a StereotypeFigure. It adds the class's extensions to the source
 * connections inherited from ClassifierEditPart.
 */
package com.velmetia.classifier.editparts;

import com.velmetia.diagrams.DiagramConnection;
import com.velmetia.classdiagram.figure.StereotypeFigure;
import com.velmetia.obf.figures.AbstractNodeFigure;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.Class;
import com.velmetia.uml.diagrams.classifier.ExtensionModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClassEditPart extends ClassifierEditPart {
    @Override
    protected AbstractNodeFigure createNodeFigure() {
        return new StereotypeFigure(this);
    }

    protected Class getClassModel() {
        return (Class) getModel();
    }

    @Override
    public List<DiagramConnection> getModelSourceConnections() {

        // Copies the inherited list, so adding extensions leaves the superclass's list unchanged.
        List list = new ArrayList(super.getModelSourceConnections());

        List extensions = getClassModel().getExtensions();
        for (Iterator iterator = extensions.iterator(); iterator.hasNext();) {
            ExtensionModel anExtension = (ExtensionModel) iterator.next();
            final boolean extensionHasData = DiagramUtils.isShown(anExtension);
            // An extension is listed only when both the extension itself and its target are shown;
            // if either is hidden, it is left out.
            if (extensionHasData && DiagramUtils.isShown(anExtension.getTarget())) {
                list.add(anExtension);
            }
           
        }
        return list;
    }

}
