/*
 * Compartment inside a classifier node that places its children by XY coordinates. Its model
 * children are those of the superclass followed by the visible classifiers nested in its owner
 * through containment edges.
 */
package com.velmetia.obf.editparts;


import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.Generalization2;
import com.velmetia.diagrams.editpolicies.DiagramXYLayoutEditPolicy;
import com.velmetia.obf.parts.CompartmentEditPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.XYLayout;
import org.eclipse.gef.EditPolicy;

public class ClassifierCompartmentEditPart extends CompartmentEditPart {


	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		// The cast requires the figure's layout manager to be an XYLayout; the policy is built on
		// that same layout.
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new DiagramXYLayoutEditPolicy((XYLayout)getFigure().getLayoutManager())); 
	}

	
	@Override
	protected List getModelChildren() {
		List children = super.getModelChildren();
		// Visible child elements are appended after the children returned by super.
		// the child elements are the classifiers nested in this one: the contained ends of its containments
		for(Iterator it = getClassifierModel().getContainments().iterator(); it.hasNext();) {
			Generalization2 containment = (Generalization2)it.next();
			DiagramObject child = containment.getContainedItem();
			// The enclosing check skips containments in which the owner is the nested end, so
			// neither the owner nor its own container is added here.
			if(containment.getEnclosingItem() == getClassifierModel() && DiagramUtils.isShown(child)) {
				children.add(child);
			}
		}
		return children;
	}


	public Classifier2 getClassifierModel() {
		// The owner model is assumed to be a Classifier2.
		return (Classifier2)getOwnerModel();
	}

}
