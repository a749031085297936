/*
 * Builds the label list for an association edit part, with up to three entries in the order source
 * end, middle label, target end. Each model object is looked up in the viewer's edit part
 * registry, and any object with no registered edit part is skipped. The bounds come from
 * LabelBounds.computeBounds, and only the two end labels are grown by the offsets below.
 */
package com.velmetia.obf.adapters;

import com.velmetia.diagrams.OperationNode;
import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.util.Rectangle;
import com.velmetia.diagrams.editparts.AssociationEditPart;
import com.velmetia.obf.geometry.LabelBounds;
import com.velmetia.obf.labels.LabelEntry;
import com.velmetia.obf.labels.LabelProvider2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

public class ConnectionLabelProvider implements LabelProvider2 {

	private final AssociationEditPart diagramPart;

	public ConnectionLabelProvider(AssociationEditPart diagramPart) {
		this.diagramPart = diagramPart;
	}

	/**
	 * The offsets are added to the width and height of the end labels only; for example, a 40×15
	 * end label becomes 40×25, while the middle label keeps its computed size.
	 */
	private static final int offsetX = 0;
	private static final int offsetY = 10;

	@SuppressWarnings("unchecked")
	public Collection<LabelEntry<GraphicalEditPart>> getLabels() {
		Collection<LabelEntry<GraphicalEditPart>> labels = new ArrayList<LabelEntry<GraphicalEditPart>>();

		Map<Object, EditPart> regs = diagramPart.getViewer().getEditPartRegistry();
		OperationNode connEnd = diagramPart.getLinkModel();
		AssociationEnd srcPoints = connEnd.getOwnerLink();

		// A missing owner link or an unregistered one leaves the source entry out, so the list can
		// hold zero to three entries.
		if (srcPoints != null) {
			GraphicalEditPart srcPart = (GraphicalEditPart) regs.get(srcPoints);
			if (srcPart != null) {
				Rectangle bounds = LabelBounds.computeBounds(srcPart, true);
				bounds = expandBounds(bounds, offsetX, offsetY);
				labels.add(new LabelEntry<GraphicalEditPart>(srcPart, bounds, LabelEntry.LabelPosition.SOURCE));
			}
		}

		// The middle label is added without expandBounds, so its bounds stay exactly as computed.
		if (connEnd.getLabel() != null) {
			GraphicalEditPart lblPart = (GraphicalEditPart) regs.get(connEnd.getLabel());
			if (lblPart != null) {
				Rectangle bounds = LabelBounds.computeBounds(lblPart, true);
				labels.add(new LabelEntry<GraphicalEditPart>(lblPart, bounds, LabelEntry.LabelPosition.MIDDLE));
			}
		}

		AssociationEnd trgPoints = connEnd.getTypeLink();

		if (trgPoints != null) {
			GraphicalEditPart trgPart = (GraphicalEditPart) regs.get(trgPoints);
			if (trgPart != null) {
				Rectangle bounds = LabelBounds.computeBounds(trgPart, true);
				bounds = expandBounds(bounds, offsetX, offsetY);
				labels.add(new LabelEntry<GraphicalEditPart>(trgPart, bounds, LabelEntry.LabelPosition.TARGET));
			}
		}

		return labels;
	}

	/**
	 * Changes the given rectangle in place and returns the same instance.
	 */
	private Rectangle expandBounds(Rectangle bounds, int dx, int dy) {
		bounds.setWidth(bounds.getWidth() + dx);
		bounds.setHeight(bounds.getHeight() + dy);
		return bounds;
	}
}
