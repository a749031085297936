/*
 * Draws a package merge as a dashed connection labelled «merge».
 */
package com.velmetia.obf.editparts;

import com.velmetia.diagrams.classdiagram.figures.LabeledConnection;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.draw2d.PolylineConnection;

public class PackageMergeEditPart extends DashedConnectionEditPart {

	private static final String MERGE_LABEL = "«merge»";  //$NON-NLS-1$

	protected PolylineConnection createConnectionFigure() {
		// The merge label is fixed, because no refreshVisuals override changes it.
		return new LabeledConnection(MERGE_LABEL);
	}

	@Override
	public String getLabelText() {
		return Messages.PackageMergeEditPart_0;
	}	
}
