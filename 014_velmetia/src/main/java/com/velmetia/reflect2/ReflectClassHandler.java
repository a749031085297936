/*
 * Class handler whose field lookup chooses between a collection-style accessor and a plain field
 * handler, both built over the class's declared field when there is one.
 */
package com.velmetia.reflect2;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.fieldaccess.DefaultPlainFieldHandler;
import com.velmetia.obf.handlers.ObjectClassHandler;

public class ReflectClassHandler extends ObjectClassHandler
{
    public ReflectClassHandler(String name, DefaultFeatureAccessModule module, ClassHandlerFactory classHandlerFactory) throws ClassNotFoundException
    {
        super(name, module, classHandlerFactory);
    }

    protected ReflectClassHandler(Class<?> ownerClass, DefaultFeatureAccessModule module, ClassHandlerFactory classHandlerFactory)
    {
        super(ownerClass, module, classHandlerFactory);
    }

    /**
     * A missing declared field is not an error here: delegate stays null and each handler
     * constructor works with that. Either construction may fail with NoSuchFieldException, leaving
     * that candidate null.
     */
    @Override
    protected FieldHandler loadField(String fieldName) throws NoSuchFieldException
    {
        FieldHandler accessor = null;
        FieldHandler delegate = null;
        try
        {
            delegate = findDeclaredField(fieldName);
        }
        catch (NoSuchFieldException ex)
        {
        }

        try
        {
            accessor = new ComponentFieldHandler(this, fieldName, delegate);
        }
        catch (NoSuchFieldException ex)
        {
        }
        FieldHandler other = null;
        try
        {
            other = new DefaultPlainFieldHandler(this, fieldName, delegate);
        }
        catch (NoSuchFieldException nsf)
        {
        }


        // Preference order: a writable plain handler, then a writable collection accessor, then a
        // read-only plain handler. A read-only collection accessor is never returned.
        if (other != null && !other.isReadOnly())
        {
            return other;
        }
        if (accessor != null && !accessor.isReadOnly())
        {
            return accessor;
        }
        if (other != null)
        {
            return other;
        }

        // With debugging on, a new exception names Class.field. Otherwise one shared exception
        // instance is thrown, with no message for this lookup.
        if (getFeatureAccessModule().isDebuggingEnabled())
        {
            throw new NoSuchFieldException(new StringBuilder().append(getName()).append(".").append(fieldName).toString());
        }
        else
        {
            throw AbstractClassHandler.noSuchFieldException;
        }
    }
}
