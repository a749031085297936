package com.velmetia.fieldaccess;

import com.velmetia.features.FieldHandler;

/**
 * An access method that learns the property it belongs to: the property spec its annotation
 * declares, and the field handler it was added to.
 */
public interface SpecConfigurable
{
    /**
     * Called for each AccessDescriptor annotation naming the property of this method.
     */
    void configure(AnnotatedFieldResolver.PropertySpec propertySpec);

    /**
     * Called when this method becomes an access method of owner; <code>null</code> detaches it.
     */
    void setOwner(AbstractReferenceField owner);

    /**
     * @return the field this method reads or writes, or <code>null</code>
     */
    FieldHandler getAccessedField();
}
