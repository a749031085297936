package com.velmetia.obf.editparts;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.uml.diagrams.classifier.Association2;

import java.util.List;

/**
 * Edit part for the box of qualifiers at an association end: one row per qualifier, below the
 * box's own items. The factory gives the qualifiers in it the attribute owner edit part.
 */
public class QualifiersEditPart extends AbstractNodeEditPart {

	@Override
	protected List<DiagramObject> getModelChildren() {
		List<DiagramObject> children = super.getModelChildren();
		children.addAll(((Association2) getModel()).getQualifiers());
		return children;
	}
}
