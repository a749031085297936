/*
 * Draws a dependency as a directed, dashed polyline with an arrow decoration at the target and a
 * label wrapped in guillemets near the line, and deletes it as a UML element tagged "dependency".
 * refreshVisuals keeps the label text in step with the model name. The edge cannot be reconnected,
 * and an extra policy that understands only "move" requests is installed under its own role.
 */
package com.velmetia.obf.editparts;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.Dependency;
import com.velmetia.diagram.locators.OffsetConnectionLocator;
import com.velmetia.diagram.ui.LineConnectionStyler;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.commands.delete.DeleteUmlElementCommand;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.DelegatingLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Element;

public class DependencyEditPart extends BaseConnectionEditPart {
	/**
	 * The dashes are 10 units drawn and 6 units blank; the styler below returns this array for
	 * every appearance.
	 */
	private static final float[] DASH_PATTERN = {10.0F, 6.0F};
	private PolylineDecoration arrowDecoration;
	private Label stereotypeLabel;

	protected PolylineConnection createConnectionFigure() {
		PolylineConnection connection = new PolylineConnection();
		arrowDecoration = new PolylineDecoration();
		arrowDecoration.setBackgroundColor(ColorConstants.white);
		// Scales the decoration's template to 14 along the line and 6 across it.
		arrowDecoration.setScale(14.0, 6.0);
		connection.setLayoutManager(new DelegatingLayout());
		connection.setTargetDecoration(arrowDecoration);
		// With the DelegatingLayout, the OffsetConnectionLocator constraint positions the label
		// relative to the connection, using the arguments exactly as given.
		connection.add(getStereotypeLabel(), new OffsetConnectionLocator(connection, 4, new Point(10, -15)));
		return connection;
	}

	public boolean isDirected() {
		return true;
	}

	protected LineConnectionStyler createStyleUpdater() {
		return new LineConnectionStyler() {
			protected int resolveLineStyle(VisualStyle appearance) {
				// Ignores the appearance and returns the same line style constant for every
				// dependency.
				return 6;
			}

			@Override
			protected float[] lineDashPattern(GraphicalEditPart part, IFigure connection, VisualStyle appearance) {
				return DependencyEditPart.DASH_PATTERN;
			}
		};
	}

	protected Label createStereotypeLabel() {
		// The first text wraps the raw name, so a null name reads «null» until
		// refreshStereotypeLabel replaces the text on the next visual refresh.
		stereotypeLabel = new Label(new StringBuilder("\u00ab").append(getDependency().getName()).append("\u00bb").toString());
		return stereotypeLabel;
	}

	protected Label getStereotypeLabel() {
		// Creates the label lazily; createConnectionFigure calls this first, so the field is
		// already set when refreshStereotypeLabel runs.
		if (stereotypeLabel == null) {
			stereotypeLabel = createStereotypeLabel();
		}
		return stereotypeLabel;
	}

	public Dependency getDependency() {
		return (Dependency) getModel();
	}

	public Command createDeleteCommand(GroupRequest request) {
		Element element = getUmlElement();
		return element == null ? null
				: new DeleteUmlElementCommand(DiagramUtils.getEditorOf(this), element, "dependency");
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		refreshStereotypeLabel();
	}

	protected void refreshStereotypeLabel() {
		String s = "";
		String name = getDependency().getName();
		// Null or blank names clear the label. Example: "  " gives "", and "trace" gives «trace».
		if (name != null && name.trim().length() > 0) {
			s = new StringBuilder("\u00ab").append(name).append("\u00bb").toString();
		}
		stereotypeLabel.setText(s);
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy("PrimaryDrag Policy", new AbstractEditPolicy() {
			// Only requests of type "move" are claimed; all other request types return false.
			public boolean understandsRequest(Request request) {
				if ("move".equals(request.getType())) {
					return true;
				}
				return false;
			}
		});
	}

	public boolean isReconnectable() {
		return false;
	}

	public Object getConnectionType() {
		return DependencyEditPart.class;
	}

	public boolean isExplorable() {
		return true;
	}
}
