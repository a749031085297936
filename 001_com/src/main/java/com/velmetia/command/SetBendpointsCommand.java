/*
 * Turns absolute bendpoint positions into EdgeGeometry entries that hold offsets from the source
 * and target anchor reference points, and replaces the edge's geometry list with them. Every
 * required argument is checked before anything changes. The new list is built in full before the
 * old entries are cleared.
 */
package com.velmetia.command;

import com.velmetia.diagrams.DiagramsFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.geometry.PointList;

import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.EdgeGeometry;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.EditorMessages;

/**
 * Replaces the bendpoints of an edge by the given points, stored relative to
 * the source and target anchors.
 */
public class SetBendpointsCommand extends EditorCommand {

	private PointList bendpoints;
	private EdgeElement edge;
	private final Connection connection;
	private ConnectionAnchor sourceAnchor;
	private ConnectionAnchor targetAnchor;

	public SetBendpointsCommand(DiagramEditor editor,
			EdgeElement edge,
			Connection connection,
			PointList bendpoints,
			ConnectionAnchor sourceAnchor,
			ConnectionAnchor targetAnchor) {

		super(EditorMessages.SetBendpointsCommand_0, editor);
		this.edge = edge;
		this.connection = connection;
		this.bendpoints = bendpoints;
		this.sourceAnchor = sourceAnchor;
		this.targetAnchor = targetAnchor;
	}

	@Override
	public void execute() {
		if (edge == null || bendpoints == null ||sourceAnchor == null || targetAnchor == null) {
			String errorMessage = "";
			if (edge == null) {
				errorMessage += "edge";
			}
			if (bendpoints == null) {
				errorMessage += " newPoints";
			}
			if (sourceAnchor == null) {
				errorMessage += " sourceAnchor";
			}
			if (targetAnchor == null) {
				errorMessage += " targetAnchor";
			}
			// Example: with edge and targetAnchor null the string is "edge targetAnchor", which
			// becomes "edge, targetAnchor is null".
			errorMessage = errorMessage.trim().replaceAll(" ", ", ");
			errorMessage += " is null";
			throw new IllegalArgumentException(errorMessage);
		}

		List tmp = new ArrayList();
		
		org.eclipse.draw2d.geometry.Point ref1 = sourceAnchor.getReferencePoint();
		// Both reference points are translated into the connection's relative coordinates before
		// any offset is taken.
		connection.translateToRelative(ref1);
		org.eclipse.draw2d.geometry.Point ref2 = targetAnchor.getReferencePoint();
		connection.translateToRelative(ref2);
		for (int i = 0; i < bendpoints.size(); i++) {
			// Each offset is the point minus the reference. With source reference (10,20), target
			// reference (100,20) and bendpoint (50,60), the source offset is (40,40) and the
			// target offset is (-50,40). Width stores x and height stores y.
			org.eclipse.draw2d.geometry.Dimension d1 = bendpoints.getPoint(i).getDifference(ref1);
			org.eclipse.draw2d.geometry.Dimension d2 = bendpoints.getPoint(i).getDifference(ref2);
			EdgeGeometry link = DiagramsFactory.eINSTANCE.createEdgeGeometry();
			link.setSourceX(d1.width);
			link.setSourceY(d1.height);
			link.setTargetX(d2.width);
			link.setTargetY(d2.height);
			tmp.add(link);
		}
		// Existing geometries are dropped only after every new entry exists, so a failure while
		// building leaves the old list in place.
		edge.getGeometries().clear();
		edge.getGeometries().addAll(tmp);
	}
}
