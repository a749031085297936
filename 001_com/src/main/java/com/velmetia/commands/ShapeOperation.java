package com.velmetia.commands;


import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Operation that sets visual (diagram) properties on the given diagram shapes.
 * Subclasses may override {@link #adjustShape} to choose the shape on which the
 * properties are actually applied.
 */
public class ShapeOperation extends VisualPropertiesOperation<DiagramObject, ShapeOperation.Parameters> {

	/**
	 * Initializes me with my parameters.
	 * 
	 * @param parameters my parameters
	 */
	public ShapeOperation(Parameters parameters) {
		super(parameters);
	}
	
	/**
	 * Adjust the {@code shape} in the {@code editor}'s diagram.
	 * 
	 * @param editor a diagram editor
	 * @param shape the shape in the {@code editor} diagram
	 * 
	 * @return the shape upon which to actually apply the diagram visual
	 * properties effected by this operation
	 */
	protected DiagramObject adjustShape(DiagramEditor editor, com.velmetia.diagrams.DiagramObject shape) {
		// By default the properties apply to the given shape itself; subclasses override this to
		// redirect them to another shape.
		return shape;
	}

	@Override
	protected DiagramObject findView(DiagramEditor editor, DiagramObject view) {
		// Every view handed in must be a DiagramObject; anything else fails here with a
		// ClassCastException.
		return adjustShape(editor, view);
	}
	
	/**
	 * Concrete factory for the {@link ShapeOperation} hierarchy.
	 */
	public static class Factory extends UmlCommand.UmlCommandFactory<ShapeOperation, Parameters> {
		@Override
		public ShapeOperation create(Parameters parameters) {
			// The factory always builds a plain ShapeOperation, so a subclass needs its own
			// factory to be created this way.
			return new ShapeOperation(parameters);
		}
	}
	
	/**
	 * The editing parameters for the operation.
	 */
	public static class Parameters extends VisualPropertiesOperation.VisualPropertiesData<DiagramObject> {
		
		/**
		 * Initializes me.
		 * 
		 * @param editor the editor to modify
		 * @param elements the elements to modify
		 * @param properties the properties to apply
		 */
		public Parameters(DiagramEditor editor, Collection<DiagramObject> elements, Map<Integer, Object> properties) {
			super(editor, elements, properties);
		}
		
		/**
		 * Initializes me.
		 * 
		 * @param editor the editor to modify
		 * @param element the element to modify
		 * @param property the property to apply on the {@code element}
		 * @param value the value of the {@code property} on the {@code element}
		 */
		public Parameters(DiagramEditor editor, DiagramObject element, Integer property, Object value) {
			// The single element and property are wrapped in an immutable singleton list and map.
			super(editor, Collections.singletonList(element), Collections.singletonMap(property, value));
		}
	}
}
