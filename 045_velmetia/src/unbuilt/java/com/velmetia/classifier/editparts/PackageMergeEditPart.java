package com.velmetia.classifier.editparts;

import com.velmetia.classdiagram.figure.LabeledConnection;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.draw2d.PolylineConnection;

/**
 * Edit part for package merges
 * <ul>
 * <li>Customize the label on the link
 * </ul>
 * 
 */

public class PackageMergeEditPart extends DashedConnectionEditPart {

    /**
     * A merge link always has this one label, so refreshVisuals is not overridden.
     */
    private static final String MERGE_STEREOTYPE = "\u00abmerge\u00bb";

    /**
     * Create a labeled connection.
     */
    protected PolylineConnection createConnectionFigure() {
        return new LabeledConnection(MERGE_STEREOTYPE);
    }

    /**
     * Provide name for the link type.
     */
    @Override
    public String getEditPartLabel() {
        return Messages.PackageMergeEditPart_0;
    }

}
