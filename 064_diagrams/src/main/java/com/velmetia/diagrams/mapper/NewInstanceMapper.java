/*
 * Creates target objects by instantiating the target class handler's type. It then asks the
 * DiagramMapper to record a mapping for the new object, using the handler it finds for the source
 * and target. Reflection failures are wrapped in RuntimeException, so create throws no checked
 * exceptions.
 */
package com.velmetia.diagrams.mapper;

import com.velmetia.features.ClassHandler;

import org.eclipse.emf.ecore.EObject;

public class NewInstanceMapper extends AbstractFilteredMapping {
    
    public NewInstanceMapper() {
    }

    public NewInstanceMapper(ClassHandler sourceHandler,ClassHandler targetHandler,AbstractFilteredMapping.Filter filter) {
        super(sourceHandler,targetHandler,filter);
    }
    
    public NewInstanceMapper(ClassHandler sourceHandler,ClassHandler targetHandler) {
        super(sourceHandler,targetHandler,null);
    }
    
    @Override
    public Object create(Object source, Object target, DiagramMapper mapper) {
        try {
            EObject object = (EObject) getTargetHandler().newInstance();
            // Source and target are cast to EObject, so any other type fails here with
            // ClassCastException.
            mapper.createMapping(mapper.findHandler(source,target), (EObject)source, object, (EObject)target);
            return object;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }

    }

}
