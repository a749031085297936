/*
 * Draws a package import as a dashed, labelled connection whose label is «import» when the
 * import's header label is "+" and «access» in every other case.
 */
package com.velmetia.obf.editparts;

import com.velmetia.diagrams.classdiagram.figures.LabeledConnection;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.uml.diagrams.classifier.PackageImport;

import org.eclipse.draw2d.PolylineConnection;

public class PackageImportEditPart extends DashedConnectionEditPart {

	private static final String IMPORT_LABEL = "«import»"; //$NON-NLS-1$

	private static final String ACCESS_LABEL = "«access»"; //$NON-NLS-1$

	protected PolylineConnection createConnectionFigure() {
		// The figure starts with the import label, and refreshVisuals may replace it.
		return new LabeledConnection(IMPORT_LABEL);
	}

	@Override
	public String getLabelText() {
		// This is the localized name from Messages, not the stereotype text drawn on the line.
		return Messages.PackageImportEditPart_0;
		
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();

		PackageImport model = (PackageImport) getModel();
		LabeledConnection figure = (LabeledConnection) getFigure();
		// set the label according to the visibility
		if (model != null &&
		    model.getHeader() != null &&
		    model.getHeader().getLabel() != null &&
		    model.getHeader().getLabel().equals(
			"+")) { //$NON-NLS-1$
			figure.setLabelText(IMPORT_LABEL);
		} else {
			figure.setLabelText(ACCESS_LABEL);
		}
	}
}
