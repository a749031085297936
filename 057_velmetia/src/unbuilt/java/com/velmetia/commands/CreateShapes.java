package com.velmetia.commands;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.mapper.DiagramMapper;
import com.velmetia.umllab.operation.UmlCommand;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.uml2.uml.Element;

/**
 * Operation that creates diagram objects for the specified UML elements.
 *
 */
public class CreateShapes extends AbstractElementOperation {

    /**
     * Static factory implementation for {@link CreateShapes}.
     */
    public static class Factory extends UmlCommand.Factory<CreateShapes, Parameters> {
        @Override
        public CreateShapes create(Parameters parameters) {
            return new CreateShapes(parameters);
    }
    }

    /**
     * Parameters for the {@link CreateShapes}.
     */
    public static class Parameters extends AbstractElementOperation.Parameters<Element> {

        /**
         * Initializes me with the elements and a new value to assign to one of their properties.
         * 
         * @param editor the {@link DiagramEditor} containing these elements
         * @param elements the elements to set
         * @param propertyId the properties id
         * @param value the new value to assign to the element's property
         */
        public Parameters(DiagramEditor editor, Collection<Element> elements, Integer propertyId, Object value) {
            // The one property id and value apply to every element; the map is an immutable single
            // entry.
            super(editor, elements, Collections.singletonMap(propertyId, value));
        }
    }

    /**
     * Initializes me with my parameters.
     * @param parameters my parameters
     */
    public CreateShapes(Parameters parameters) {
        super(parameters);
    }

    /**
     * Creates a <tt>DiagramObject</tt> shape for a specified element in a specified editor
     *   
     * @param editor the editor in which to put the new shape
     * @param element the UML element to be represented on the shape
     * @return new <tt>DiagramObject</tt> shape for <tt>element</tt>
     */
    protected DiagramObject createShape(DiagramEditor editor, Element element) {
        DiagramMapper mapper = editor.getMapper();
        // Returns null instead of failing when the editor has no mapper.
        return (mapper == null)? null : DiagramUtils.createChildModel(element, editor.getResolvedDiagram(), mapper);
    }
    @Override
    protected DiagramObject transform(DiagramEditor editor, Object parameter) {
    	// Every parameter element must be a UML Element, since a ClassCastException is thrown for
    	// any other type.
    	return createShape(editor, (Element)parameter);
    }
}
