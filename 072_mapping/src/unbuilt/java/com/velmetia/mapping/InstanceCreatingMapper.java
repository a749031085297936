package com.velmetia.mapping;

import com.velmetia.features.ClassHandler;

import org.eclipse.emf.ecore.EObject;

/**
 * Mapper that builds a new semantic instance for each child and registers the mapping itself.
 */
public class InstanceCreatingMapper extends AbstractMapper
{
    /** Default constructor. */
    public InstanceCreatingMapper() {
    }

    /**
     * Creates a new mapping handler for the given classes
     * 
     * @param primaryClass Any element in the source model
     * @param secondaryClass Any element in the destination model
     * @param options Mapping configuration options
     */
    public InstanceCreatingMapper(final ClassHandler primaryClass, final ClassHandler secondaryClass, Options options) {
        super(primaryClass, secondaryClass, options);
    }

    /**
     * Creates a new mapping handler for the given classes
     * 
     * @param primaryClass Any element in the source model
     * @param secondaryClass Any element in the destination model
     */
    public InstanceCreatingMapper(final ClassHandler primaryClass, final ClassHandler secondaryClass) {
        super(primaryClass, secondaryClass, null);
    }

    /**
     * Creates the secondary instance and registers a mapping for it.
     */
    @Override
    public Object createChild(final Object primaryInstance, final Object secondaryClass, final ElementMapper serviceHandler) {
        try
        {
            // Reflective creation failures are rethrown unchecked, with the cause kept.
            final EObject secondaryInstance = (EObject) getSemanticHandler().newInstance();
            // The mapping is registered before returning, so the caller receives an instance that
            // is already mapped.
            serviceHandler.createMapping(serviceHandler.findHandler(primaryInstance, secondaryClass), (EObject)primaryInstance, secondaryInstance, (EObject)secondaryClass);
            return secondaryInstance;
        }
        catch (final IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        catch (final InstantiationException e)
        {
            throw new RuntimeException(e);
        }
        catch (final NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        }
    }
}
