package com.velmetia.commands;


import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.mapper.DiagramMapper;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.diagram.ui.DiagramUtils;

import java.util.Collection;
import java.util.Collections;

/**
 * Operation to modify the visual (diagram) properties of the diagram shapes for
 * a collection of model elements.
 * <p>
 * The shape of each model element is resolved by {@link #createShapeFor}.
 */
public class CreateShapeOperation extends VisualPropertiesOperation<org.eclipse.uml2.uml.Element, CreateShapeOperation.Parameters> {

	/**
	 * Initializes me with my parameters.
	 * 
	 * @param parameters my parameters
	 */
	public CreateShapeOperation(Parameters parameters) {
		super(parameters);
	}

	/**
	 * Find the diagram shape associated with a model {@code element}
	 * in the given {@code editor}'s diagram.
	 * 
	 * @param editor a diagram editor
	 * @param element a UML model element
	 * 
	 * @return the diagram shape for the {@code element} in the {@code editor}
	 * diagram, or {@code null} if the editor has no layout
	 */
	protected DiagramObject createShapeFor(DiagramEditor editor, org.eclipse.uml2.uml.Element element) {
		// An editor without a layout yields null for every element.
		DiagramMapper layout = editor.getLayout();
		
		if (layout != null) {
			// The shape is the diagram element that DiagramUtils finds containing the model
			// element within the editor's resolved diagram.
			return DiagramUtils.findContainingDiagramElement(element, editor.getResolvedDiagram(), layout);
		}
		
		return null;
	}

	@Override
	protected DiagramObject findView(DiagramEditor editor, org.eclipse.uml2.uml.Element view) {
		// Every view handed in must be a UML Element; anything else fails here with a
		// ClassCastException.
		return createShapeFor(editor, view);
	}

	public static class Factory extends UmlCommand.UmlCommandFactory<CreateShapeOperation, Parameters> {
		@Override
		public CreateShapeOperation create(Parameters parameters) {
			return new CreateShapeOperation(parameters);
		}
	}

	/**
	 * The editing parameters for the operation.
	 */
	public static class Parameters extends VisualPropertiesData<org.eclipse.uml2.uml.Element> {

		/**
		 * Initializes me with a single property to set on multiple elements.
		 * 
		 * @param editor the editor to modify
		 * @param elements the elements whose views to modify
		 * @param property the property to apply on the {@code elements}
		 * @param value the value of the {@code property} on the {@code elements}
		 */
		public Parameters(DiagramEditor editor, Collection<org.eclipse.uml2.uml.Element> elements, Integer property,
				Object value) {
			// One property and value are applied to every element, held in an immutable one-entry
			// map.
			super(editor, elements, Collections.singletonMap(property, value));
		}
	}
}
