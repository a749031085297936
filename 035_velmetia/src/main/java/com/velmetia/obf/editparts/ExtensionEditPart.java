/*
 * Draws a directed, routable connection ending in a black-filled arrowhead. Deletion passes its
 * UML element, read as an Extension, to DeleteAssociationCommand. The diagram model itself is read
 * as a Generalization2.
 */
package com.velmetia.obf.editparts;


import com.velmetia.diagram.ui.DiagramUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Extension;

import com.velmetia.obf.delete.DeleteAssociationCommand;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.Generalization2;

public class ExtensionEditPart extends BaseConnectionEditPart {
	protected PolylineConnection createConnectionFigure() {
		PolylineConnection connection = new PolylineConnection();
		PointList pl = new PointList();
		pl.addPoint(0, 0);
		pl.addPoint(-1, -1);
		pl.addPoint(-1, +1);
		pl.addPoint(0, 0);
		PolygonDecoration decoration = new PolygonDecoration();
		decoration.setBackgroundColor(ColorConstants.black);
		// The decoration keeps its default triangle template. Scaling by 14 along the line and 6
		// across it gives the arrowhead its size, and the black background fills it.
		decoration.setScale(14, 6);
		connection.setTargetDecoration(decoration);
		return connection;
	}

	public boolean isDirected() {
		return true;
	}

	public Object getEditPartClass() {
		return ExtensionEditPart.class;
	}

	/**
	 * Reads getModel, the diagram model, whereas createDeleteCommand reads getUmlElement.
	 */
	protected Generalization2 getExtensionModel() {
		return (Generalization2) getModel();
	}

	public Command createDeleteCommand(GroupRequest request) {
		// With no UML element there is no command. Otherwise the element must be an Extension, or
		// this cast throws.
		Extension extension = (Extension) getUmlElement();
		if (extension == null) {
			return null;
		}
		return new DeleteAssociationCommand(DiagramUtils.getEditorOf(this), extension);
	}

	@Override
	public boolean isRoutable() {
		return true;
	}
}
