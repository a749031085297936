package com.velmetia.classifier.editparts;

import com.velmetia.classdiagram.figure.LabeledConnection;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.uml.diagrams.classifier.PackageRelation;

import org.eclipse.draw2d.PolylineConnection;

/**
 * Edit part for package imports (access/import)
 * <ul>
 * <li>Customize the label on the link
 * </ul>
 * 
 */

public class PackageImportEditPart extends DashedConnectionEditPart {

    private static final String IMPORT_STEREOTYPE = "\u00abimport\u00bb";
    private static final String ACCESS_STEREOTYPE = "\u00abaccess\u00bb";

    /**
     * Create a labeled connection.
     */
    protected PolylineConnection createConnectionFigure() {
        // Starts as import; refreshVisuals sets the final label.
        return new LabeledConnection(IMPORT_STEREOTYPE);
    }

    /**
     * Provide name for the link type.
     */
    @Override
    public String getEditPartLabel() {
        return Messages.PackageImportEditPart_0;
    }

    /**
     * Refresh stereotype labels to reflect access mode.
     */
    @Override
    protected void refreshVisuals() {
        super.refreshVisuals();
        PackageRelation link = (PackageRelation) getModel();
        LabeledConnection conn = (LabeledConnection) getFigure();
        // Only a stereotype labelled "+" means import. Every other case, including a null link,
        // stereotype or label, shows access.
        if (link != null
                && link.getStereotype() != null
                && link.getStereotype().getLabel() != null
                && link.getStereotype().getLabel().equals("+")) conn.setLabel(IMPORT_STEREOTYPE); //$NON-NLS-1$
        else
            conn.setLabel(ACCESS_STEREOTYPE);

    }
}
