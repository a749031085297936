package com.velmetia.obf.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.editparts.AssociationEditPart;
import com.velmetia.obf.handles.Handle;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;
import com.velmetia.uml.diagrams.classifier.ClassifierFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.ui.parts.TreeViewer;
import org.junit.jupiter.api.Test;

class SelectionHandleProviderTest {

	@Test
	void theShownEndsAndLabelOfAnAssociationGetHandlesAtTheirParts() {
		AssociationEndPair association = ClassifierFactory.eINSTANCE.createAssociationEndPair();
		association.setSourceEnd(ClassifierFactory.eINSTANCE.createAssociationEnd());
		association.setTargetEnd(ClassifierFactory.eINSTANCE.createAssociationEnd());
		association.setLabel(DiagramsFactory.eINSTANCE.createTextLabel());
		TreeViewer viewer = new TreeViewer();
		AssociationEditPart part = new AssociationEditPart() {
			@Override
			public EditPartViewer getViewer() {
				return viewer;
			}
		};
		part.setModel(association);
		shown(viewer, association.getSourceEnd(), new Rectangle(0, 0, 40, 20));
		shown(viewer, association.getLabel(), new Rectangle(100, 0, 60, 20));

		List<String> handles = new ArrayList<>();
		for (Handle<GraphicalEditPart> handle : new SelectionHandleProvider(part).getHandles())
			handles.add(handle.getAnchor() + " " + handle.getLocation().getX() + "," + handle.getLocation().getY());
		// the end handles 10 below the centre of their part, the label's on it; the target end has no part
		assertEquals(List.of("START 20.0,20.0", "MIDDLE 130.0,10.0"), handles);
	}

	private static void shown(TreeViewer viewer, Object model, Rectangle bounds) {
		AbstractGraphicalEditPart part = new AbstractGraphicalEditPart() {
			@Override
			protected IFigure createFigure() {
				return new Figure();
			}

			@Override
			protected void createEditPolicies() {
			}
		};
		part.getFigure().setBounds(bounds);
		viewer.getEditPartRegistry().put(model, part);
	}
}
