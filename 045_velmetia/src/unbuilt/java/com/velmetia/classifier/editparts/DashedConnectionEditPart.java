package com.velmetia.classifier.editparts;

import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Element;

import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.obf.parts.ConnectionEditPart3;
import com.velmetia.obf.routing.ConnectionRouter;
import com.velmetia.obf.util.ConnectionDecorationStyle;
import com.velmetia.diagram.ui.DiagramUtils;

/**
 * Base for connections drawn with a fixed dash pattern and an arrow length of 6. Subclasses supply
 * the delete label through getDeleteLabel.
 */
public abstract class DashedConnectionEditPart extends ConnectionEditPart3 implements ConnectionRouter {
	/**
	 * The dash pattern for the connection.
	 */
	private final static float[] dashPattern = new float[] { 7, 7 };
	/**
	 * Creates the decoration style for dashed connections.
	 * 
	 * @return the decoration style a dashed connection should have
	 */
	protected ConnectionDecorationStyle createDecorationStyle() {
		return new ConnectionDecorationStyle() {
			@Override
			protected float[] getDashPattern(AbstractConnectionEditPart editPart, final PolylineConnection connectionFigure, final ConnectionModel drawingElement) {
				// The shared static array is returned on every call. Every dashed connection
				// therefore uses 7 on, 7 off, regardless of zoom.
				return dashPattern;
			}

			protected int getArrowLength(ConnectionModel drawingElement) {
				return 6;
			}
		};
	}

	public Command createDeleteCommand(GroupRequest req) {
		// The element is resolved through DiagramUtils.If it is null, no delete command is
		// produced.
		final Element element = (Element) DiagramUtils.getModelElementOf(this);
		return element == null ? null : new DeleteCommand(DiagramUtils.getEditorOf(this), element, getDeleteLabel());
	}

  @Override
  public boolean isRoutingEnabled() {
    return true;
  }
}
