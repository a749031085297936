/*
 * Supplies the accessor method names and the element type that CollectionFieldAccessor uses for a
 * collection-like field. A field named components is a special case: it maps to add and remove
 * with no suffix and to java.awt.Component elements. For any other field, each name is a prefix
 * followed by the field name passed through capitalizeFirstStrict, whose AlreadyUpperCaseException
 * propagates to the caller.
 */
package com.velmetia.reflect2;

import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.error.AlreadyUpperCaseException;
import com.velmetia.fieldaccess.CollectionFieldAccessor;
import com.velmetia.obf.handlers.ObjectClassHandler;

import java.awt.Component;

public class ComponentFieldHandler extends CollectionFieldAccessor
{
    public ComponentFieldHandler(ObjectClassHandler ownerClass, String fieldName, FieldHandler delegate) throws NoSuchFieldException
    {
        super(ownerClass, fieldName, delegate);
    }

    @Override
    protected String getAdderName() throws AlreadyUpperCaseException
    {
        if ("components".equals(getName()))
        {
            return "add";
        }
        return new StringBuilder().append("add").append(DefaultFeatureAccessModule.capitalizeFirstStrict(getName(), true)).toString();
    }

    @Override
    protected String getIteratorName() throws AlreadyUpperCaseException
    {
        // The components field has no special case here and still gets the get-prefixed name.
        return new StringBuilder().append("get").append(DefaultFeatureAccessModule.capitalizeFirstStrict(getName(), true)).toString();
    }

    @Override
    protected String getRemoverName() throws AlreadyUpperCaseException
    {
        if ("components".equals(getName()))
        {
            return "remove";
        }
        return new StringBuilder().append("remove").append(DefaultFeatureAccessModule.capitalizeFirstStrict(getName(), true)).toString();
    }

    @Override
    protected Class getElementClass()
    {
        if ("components".equals(getName()))
        {
            return Component.class;
        }
        return super.getElementClass();
    }
}
