package com.velmetia.diagrams.editpolicies;

import com.velmetia.obf.handles.BaseHandle;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editparts.node.ConnectionToolEditPart;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.gef.GraphicalEditPart;

/**
 * Supplies the connection tools shown in the palette next to the host node.
 */
public class ConnectionPaletteEditPolicy extends TentacleHandlePolicy {

	protected Collection<BaseHandle<?>> getTentacles() {
		// Tools are added in a fixed order, and the returned collection keeps it: bidirectional
		// association, association (the palette's reference), generalization. Each tool is owned by the host and pairs a
		// palette entry id with its icon.
		Collection<BaseHandle<?>> parts = new ArrayList<BaseHandle<?>>();
		ConnectionToolEditPart part;
		part = new ConnectionToolEditPart((GraphicalEditPart) getHost(), "com.velmetia.diagrams.classdiagram.gef.PaletteAssociationBi", //$NON-NLS-1$
				ElementTypeIcons.associationIcon);
		parts.add(part);
		part = new ConnectionToolEditPart((GraphicalEditPart) getHost(), "com.velmetia.diagrams.classdiagram.gef.PaletteAssociation", //$NON-NLS-1$
				ElementTypeIcons.referenceIcon);
		parts.add(part);
		part = new ConnectionToolEditPart((GraphicalEditPart) getHost(), "com.velmetia.diagrams.classdiagram.gef.PaletteGeneralization", //$NON-NLS-1$
				ElementTypeIcons.generalizationIcon);
		parts.add(part);
		
		return parts;
	}
	
	

}
