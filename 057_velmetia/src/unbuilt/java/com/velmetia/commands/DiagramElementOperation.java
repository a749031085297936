package com.velmetia.commands;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Operation that sets properties of diagram elements.
 */
public class DiagramElementOperation extends AbstractElementOperation {

    /**
     * Static factory implementation for {@link DiagramElementOperation}.
     */
    public static class Factory extends UmlCommand.Factory<DiagramElementOperation, Parameters> {

        @Override
        public DiagramElementOperation create(Parameters parameters) {
            return new DiagramElementOperation(parameters);
        }
    }

    /**
     * Parameters for the {@link DiagramElementOperation}.
     */
    public static class Parameters extends AbstractElementOperation.Parameters<DiagramObject> {

        /**
         * Initializes me with the elements and a new value to assign to one of their properties.
         * 
         * @param editor the {@link DiagramEditor} containing these elements
         * @param elements the elements to set
         * @param propertyValues properties key-value pairs mapping properties to their values
         */
        public Parameters(DiagramEditor editor, Collection<DiagramObject> elements,
                Map<Integer, Object> propertyValues) {
            // propertyValues maps integer property ids to the values assigned to every element.
            super(editor, elements, propertyValues);
        }

        /**
         * Initializes me with a single element and a new value to assign to one of its properties.
         * 
         * @param element the element to set
         * @param editor the {@link DiagramEditor} containing these elements
         * @param propertyId the element's property id
         * @param value the new value to assign to the element's property
         */
        public Parameters(DiagramEditor editor, DiagramObject element, Integer propertyId, Object value) {
            // The single element and single property become an immutable one-element list and
            // one-entry map.
            super(editor, Collections.singletonList(element), Collections
                    .<Integer, Object> singletonMap(propertyId, value));
        }
    }

    /**
     * Initializes me with my parameters.
     * @param parameters my parameters
     */
    public DiagramElementOperation(Parameters parameters) {
        super(parameters);
    }

    /**
     * Transforms the element to set.  For use by subclasses.
     * 
     * @param editor the editor from which the elements originated
     * @param element an element to transform
     * @return the transformed element
     */
    protected DiagramObject transformElement(DiagramEditor editor, DiagramObject element) {
        // Identity by default; subclasses can return a different DiagramObject for each element.
        return element;
    }
    
    @Override
    protected DiagramObject transform(DiagramEditor editor, Object parameter) {
    	// Every parameter element must be a DiagramObject, since a ClassCastException is thrown for
    	// any other type.
    	return transformElement(editor, (DiagramObject)parameter);
    }
}
