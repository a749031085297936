package com.velmetia.obf.handlers;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.ConstructorHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.PrimitiveClassHandler;
import com.velmetia.features.annotation.Annotation;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Handler for a primitive type or its wrapper class. Values are plain: they have no fields,
 * methods or constructors and are written as their text. PrimitiveHandlerFactory creates one for
 * each primitive and one for its wrapper and links them, so a primitive and its wrapper compare
 * through the same unwrapped handler.
 */
public class PrimitiveClassHandler2 extends AbstractClassHandler implements PrimitiveClassHandler, ReflectiveClassHandler
{
    private final Class<?> ownerClass;

    /**
     * For a primitive, the handler of its wrapper class; null for a wrapper.
     */
    private PrimitiveClassHandler2 wrapperHandler;

    /**
     * For a wrapper, the handler of its primitive type; null for a primitive.
     */
    private PrimitiveClassHandler2 primitiveHandler;

    public PrimitiveClassHandler2(Class<?> ownerClass, DefaultFeatureAccessModule module)
    {
        super(module, null, ObjectClassHandler.canonicalNameOf(ownerClass));
        this.ownerClass = ownerClass;
    }

    /**
     * Links this primitive handler with the handler of its wrapper class.
     */
    public void setWrapperHandler(PrimitiveClassHandler2 wrapperHandler)
    {
        this.wrapperHandler = wrapperHandler;
        wrapperHandler.primitiveHandler = this;
    }

    /**
     * @return the primitive handler for a wrapper handler, else this handler
     */
    public ClassHandler getUnwrappedHandler()
    {
        return primitiveHandler != null ? primitiveHandler : this;
    }

    /**
     * @return the wrapper class, e.g. Integer for int
     */
    protected Class<?> getValueClass()
    {
        return wrapperHandler != null ? wrapperHandler.getOwnerClass() : ownerClass;
    }

    public Class<?> getOwnerClass()
    {
        return ownerClass;
    }

    public void prepare()
    {
        // nothing to analyze
    }

    @Override
    public boolean isPlain()
    {
        return true;
    }

    public boolean isInstance(Object object)
    {
        return getValueClass().isInstance(object);
    }

    public boolean isInterface()
    {
        return false;
    }

    public boolean isAbstract()
    {
        return false;
    }

    public boolean isSingleton()
    {
        return false;
    }

    public ClassHandler getDeclaringClass()
    {
        return null;
    }

    public void deleteInstance(Object instance)
    {
        // values are not deleted
    }

    /**
     * Writes the value's text, "null" for null.
     */
    public void serialize(Object value, Appendable out) throws IOException
    {
        out.append(String.valueOf(value));
    }

    /**
     * Reads the text written by serialize through the wrapper's valueOf(String); a Character is
     * its first char and Void is always null.
     */
    public Object deserialize(String value)
    {
        Class<?> valueClass = getValueClass();
        if (value == null || "null".equals(value) || valueClass == Void.class)
        {
            return null;
        }
        if (valueClass == Character.class)
        {
            return Character.valueOf(value.charAt(0));
        }
        try
        {
            Method valueOf = valueClass.getMethod("valueOf", String.class);
            return valueOf.invoke(null, value);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("cannot read " + getName() + " from '" + value + "'", e);
        }
    }

    public Iterator<Annotation> iteratorOfAnnotations()
    {
        return Collections.emptyIterator();
    }

    public Iterator<Annotation> iteratorOfDeclaredAnnotations()
    {
        return Collections.emptyIterator();
    }

    @Override
    protected FieldHandler loadField(String fieldName) throws NoSuchFieldException
    {
        if (getFeatureAccessModule().isDebuggingEnabled())
        {
            throw new NoSuchFieldException(getName() + "." + fieldName);
        }
        throw noSuchFieldException;
    }

    @Override
    protected MethodHandler doLoadMethod(String methodName, List<ClassHandler> parameters) throws NoSuchMethodException
    {
        if (getFeatureAccessModule().isDebuggingEnabled())
        {
            throw new NoSuchMethodException(getName() + "." + methodName + parameters);
        }
        throw noSuchMethodException;
    }

    @Override
    protected ConstructorHandler createConstructor(List<ClassHandler> parameterClasses) throws NoSuchMethodException
    {
        if (getFeatureAccessModule().isDebuggingEnabled())
        {
            throw new NoSuchMethodException(getName() + parameterClasses);
        }
        throw noSuchMethodException;
    }

    @Override
    protected void doLoadSuperClasses()
    {
        // plain values have no super classes
    }

    @Override
    protected void doLoadFields()
    {
        // plain values have no fields
    }

    @Override
    protected void doLoadMethods()
    {
        // plain values have no methods
    }

    @Override
    protected void doLoadConstructors()
    {
        // plain values have no constructors
    }
}
