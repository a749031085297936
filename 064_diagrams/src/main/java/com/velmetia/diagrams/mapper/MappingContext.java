/*
 * Lets a mapping create target objects, check compatibility, handle unresolved elements, list its
 * field handlers, reach the source and target class handlers, and release resources.
 */
package com.velmetia.diagrams.mapper;

import com.velmetia.features.ClassHandler;

import java.util.List;

public interface MappingContext {

    Object create(Object sourceRoot,Object element,DiagramMapper mapper);
    
    boolean isCompatible(Object sourceElement,Object targetSemantic);
    
    void onUnresolved(VisualElementAdapter mapping,Object elementId,DiagramMapper mapper);

    List<Handler> getFieldMappings();
    
    ClassHandler getElementHandler();
    
    ClassHandler getTargetHandler();
    
    void dispose();
}
