/*
 * Lists a classifier's compartment contents, adding each item of the classifier node model that
 * DiagramUtils reports as shown after the children the base class supplies, and lays them out with
 * an XY constraint policy.
 */
package com.velmetia.classifier.editparts;

import com.velmetia.diagrams.DiagramItem;
import com.velmetia.obf.parts.ListCompartmentEditPart;
import com.velmetia.diagram.editpolicies.XYLayoutConstraintEditPolicy;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.ClassifierNodeModel;

import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.XYLayout;
import org.eclipse.gef.EditPolicy;

public class CompartmentEditPart extends ListCompartmentEditPart {
	
	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		// The cast requires the compartment figure to use an XYLayout; any other layout manager
		// throws ClassCastException here.
		installEditPolicy(EditPolicy.LAYOUT_ROLE,
				new XYLayoutConstraintEditPolicy((XYLayout) getFigure()
						.getLayoutManager()));
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected List getModelChildren() {
		// Shown items are appended to the list super returns instead of to a copy, and they come
		// after super's children.
		List children = super.getModelChildren();
		
		for (Iterator iterator = getClassifierModel().getItems().iterator(); iterator.hasNext();) {
			DiagramItem element = (DiagramItem) iterator.next();
			if (DiagramUtils.isShown(element)) {
				children.add(element);
			}
		}		
						
		return children;
	}
	
	public ClassifierNodeModel getClassifierModel(){
		return (ClassifierNodeModel)getNodeModel();
	}
}
