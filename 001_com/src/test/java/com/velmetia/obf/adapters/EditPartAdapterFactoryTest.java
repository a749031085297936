package com.velmetia.obf.adapters;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.junit.jupiter.api.Test;

import com.velmetia.diagrams.DiagramObject;

/**
 * A diagram element asked of an edit part without a model, such as a root edit part.
 */
class EditPartAdapterFactoryTest {

	@Test
	void anEditPartWithoutModelGivesNoDiagramElement() {
		AbstractGraphicalEditPart part = new AbstractGraphicalEditPart() {
			@Override
			protected IFigure createFigure() {
				return null;
			}

			@Override
			protected void createEditPolicies() {
			}
		};

		assertNull(EditPartAdapterFactory.resolveAdapter(part, DiagramObject.class));
	}
}
