/*
 * Builds the selection handles for an association edit part. It looks up, in the viewer's edit
 * part registry, the edit parts that show the link's owner end, its label and its type end. Each
 * part it finds yields one handle at that part's anchor point, tagged START, MIDDLE or END. The
 * two end handles are shifted down by OFFSET. An end or label that is null, or that has no
 * registered edit part, produces no handle, so the result holds zero to three handles in that
 * order.
 */
package com.velmetia.obf.adapters;

import com.velmetia.diagrams.OperationNode;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.TextLabel;
import com.velmetia.diagrams.util.Located;
import com.velmetia.obf.anchors.AnchorUtil;
import com.velmetia.diagrams.editparts.AssociationEditPart;
import com.velmetia.obf.handles.Handle;
import com.velmetia.obf.handles.SelectionHandleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.gef.GraphicalEditPart;

public class SelectionHandleProvider implements SelectionHandleSource {

	private static final int NO_OFFSET = 0;
	private static final int OFFSET = 10;
	private final AssociationEditPart editor;

	public SelectionHandleProvider(AssociationEditPart editor) {
		this.editor = editor;
	}
	
	public Collection<Handle<GraphicalEditPart>> getHandles() {
		Collection<Handle<GraphicalEditPart>> handles = new ArrayList<Handle<GraphicalEditPart>>();
		Map<?, ?> registry = editor.getViewer().getEditPartRegistry();
		
		OperationNode connection = editor.getLinkModel();
		AssociationEnd source = connection.getOwnerLink();
		
		if (source != null) {
			GraphicalEditPart sourceHost = (GraphicalEditPart)registry.get(source);
			if (sourceHost != null) {
				handles.add(new Handle<GraphicalEditPart>(
						sourceHost,
						offset(AnchorUtil.getAnchorPoint(sourceHost, true), NO_OFFSET, OFFSET),
						Handle.Anchor.START));
			}
		}
		
		TextLabel label = connection.getLabel();
		if (label != null) {
			GraphicalEditPart labelHost = (GraphicalEditPart)registry.get(label);
			if (labelHost != null) {
				handles.add(new Handle<GraphicalEditPart>(
						labelHost,
						AnchorUtil.getAnchorPoint(labelHost, true),
						Handle.Anchor.MIDDLE));
			}
		}
		
		AssociationEnd target = connection.getTypeLink();
		if (target != null) {
			GraphicalEditPart targetHost = (GraphicalEditPart)registry.get(target);
			if (targetHost != null) {
				handles.add(new Handle<GraphicalEditPart>(
						targetHost,
						offset(AnchorUtil.getAnchorPoint(targetHost, true), NO_OFFSET, OFFSET),
						Handle.Anchor.END));
			}
		}
		
		return handles;
	}
	
	/**
	 * Changes the given point itself and returns that same object, so the anchor point from
	 * AnchorUtil is the one that gets shifted. With x 0 and y 10, a point at (40, 25) becomes (40,
	 * 35).
	 */
	private Located offset(Located point, int x, int y) {
		Located result = point;
		result.setX(result.getX() + x);
		result.setY(result.getY() + y);
		return result;
	}
}
