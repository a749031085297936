package com.velmetia.classifier.editparts;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Extension;

import com.velmetia.obf.extension.ExtensionDeleteCommand;
import com.velmetia.obf.parts.ConnectionEditPart3;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.ExtensionModel;

/**
 * Connection edit part for a UML Extension, drawn as a polyline ending in a black-filled polygon
 * arrowhead. It is selectable and routed, uses its class as key, and deletes through an
 * ExtensionDeleteCommand when its model element resolves.
 */
public class ExtensionEditPart extends ConnectionEditPart3 {
  protected PolylineConnection createConnection() {
    PolylineConnection connection = new PolylineConnection();
    PointList singleLine = new PointList();
    singleLine.addPoint(0, 0); //point
    singleLine.addPoint(-1, -1); //top line
    singleLine.addPoint(-1, 1); //bottom line
    singleLine.addPoint(0, 0); //close the line
    PolygonDecoration arrowDecoration = new PolygonDecoration();
    arrowDecoration.setBackgroundColor(ColorConstants.black);
    // Stretches the decoration template to 14 pixels long and 6 pixels to each side of the line.
    arrowDecoration.setScale(14, 6);

    connection.setTargetDecoration(arrowDecoration);
    return connection;
  }

  public boolean isSelectableConnection() {
    return true;
  }
  public Object getKey() {
    // Every instance shares the same key.
    return ExtensionEditPart.class;
  }
  protected ExtensionModel getExtensionModel() {
    return (ExtensionModel) getModel();
  }

  public Command createDeleteCommand(GroupRequest req) {
    final Extension extension = (Extension) getModelElement();
    // When no model element resolves, null is returned and no delete command is offered.
    return extension == null ? null : new ExtensionDeleteCommand(DiagramUtils.getEditorOf(this), extension);
  }

  @Override
  public boolean isRoutingEnabled() {
    return true;
  }
}
