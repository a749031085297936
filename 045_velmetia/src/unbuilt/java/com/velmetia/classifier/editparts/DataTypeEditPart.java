/*
 * Classifier edit part for data types: the node figure's caption depends on whether the underlying
 * element is a UML PrimitiveType, and an extra "tentacleRole" policy supplies
 * RelationshipPaletteEntries after the inherited policies are installed.
 */
package com.velmetia.classifier.editparts;

import org.eclipse.uml2.uml.PrimitiveType;

import com.velmetia.classdiagram.figure.DataTypeNodeFigure;
import com.velmetia.diagram.editpolicies.RelationshipPaletteEntries;

/**
 * edit part of a data type
 */
public class DataTypeEditPart extends ClassifierEditPart {

    @Override
    protected com.velmetia.obf.figures.AbstractNodeFigure createNodeFigure() {
        if (getDiagramModel().getElement() instanceof PrimitiveType) {
            return new DataTypeNodeFigure(this, "primitive");
        }
        else {
            return new DataTypeNodeFigure(this, "data type");
        }
    }

    @Override
    protected void createEditPolicies() {

        super.createEditPolicies();
        installEditPolicy("tentacleRole",
                new RelationshipPaletteEntries());
    }

}
