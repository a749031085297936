/*
 * Describes a Java array class to the feature framework. It offers one field, "values", which
 * treats the owner object itself as the array and reads, writes and sizes it by index. It also
 * offers one constructor, taking an int length, that creates arrays through
 * java.lang.reflect.Array. No methods are loaded, and any other field name or constructor
 * signature is rejected. The component type is resolved lazily, and class names and assignability
 * are settled by resolving handlers to Java classes through ObjectClassHandler.resolveClass.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.AbstractArrayClassHandler;
import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.AbstractParameterizedFeatureHandler;
import com.velmetia.features.ArrayHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.ConstructorHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.ValueFieldHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;
import com.velmetia.obf.pg.SingleValueIterator;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ArrayClassHandler
extends AbstractArrayClassHandler
implements ReflectiveClassHandler
{
    private final Class javaClass;
    
    /**
     * Cached by getComponentType on first use.
     */
    private ClassHandler componentType;
    
    protected ArrayClassHandler(Class javaClass, DefaultFeatureAccessModule accessModule, ClassHandlerFactory factory)
    {
        // Registration with the access module happens only after the array check passes.
        super(accessModule, factory, javaClass.getCanonicalName());
        if (!javaClass.isArray())
            throw new IllegalArgumentException("javaClass must be an array");
        this.javaClass = javaClass;
        accessModule.registerClassHandlerType(this, javaClass);
    }
    
    @Override
    public Class getOwnerClass()
    {
        return this.javaClass;
    }
    
    @Override
    public void prepare() {
        // nothing to do here
    }
    
    @Override
    public ClassHandler getComponentType()
    {
        // Resolved once: for String[] this is the handler of String, and for int[][] the handler
        // of int[]. A ClassNotFoundException becomes the unchecked FeatureException.
        if (this.componentType == null)
        {
            try
            {
                this.componentType = getClassHandlerForObject(this.javaClass.getComponentType());
            }
            catch (ClassNotFoundException e)
            {
                throw new FeatureException("Classloader problems?", e);
            }
        }
        return this.componentType;
    }
    
    /**
     * The only field of an array handler: indexed element access, with the component type as its
     * type and no annotations.
     */
    public class ValuesField extends ArrayElementAccess
    implements ValueFieldHandler
    {
        ValuesField()
        {
            super(ArrayClassHandler.this, "values");
        }

        @Override
        public ClassHandler getType()
        {
            return ArrayClassHandler.this.getComponentType();
        }

        @Override
        protected final Object getArray(Object owner)
        {
            // The owner object is the array itself, so get(a, 2) reads a[2] directly.
            return owner;
        }

        @Override
        public Iterator<com.velmetia.features.annotation.Annotation> iteratorOfAnnotations()
        {
            return Collections.emptyIterator();
        }

        @Override
        public Iterator<com.velmetia.features.annotation.Annotation> iteratorOfDeclaredAnnotations()
        {
            return Collections.emptyIterator();
        }
    }

    @Override
    protected FieldHandler loadField(String fieldName) throws NoSuchFieldException
    {
        // Only "values" exists. Any other name gives NoSuchFieldException, with a message in debug
        // mode and the shared AbstractClassHandler instance otherwise.
        if ("values".equals(fieldName))
            return new ValuesField();
        
        if (getFeatureAccessModule().isDebuggingEnabled())
            throw new NoSuchFieldException("only field 'values' is defined for an array");
        else
            throw AbstractClassHandler.noSuchFieldException;
    }

    @Override
    protected ConstructorHandler createConstructor(List<ClassHandler> parameterTypes)
    throws NoSuchMethodException
    {
        // Exactly one parameter whose handler is named "int" is accepted; every other signature,
        // including an empty one, gives NoSuchMethodException.
        if (parameterTypes.size() == 1 && "int".equals(parameterTypes.get(0).getName()))
        {
            try
            {
                return new LengthConstructor();
            }
            catch (ClassNotFoundException ex)
            {
                // A ClassNotFoundException while resolving the "int" parameter is reported as
                // NoSuchMethodException, which carries the cause only in debug mode.
                if (getFeatureAccessModule().isDebuggingEnabled())
                {
                    NoSuchMethodException exNew = new NoSuchMethodException();
                    exNew.initCause(ex);
                    throw exNew;
                }
                else
                    throw noSuchMethodException; 
            }
        }
        else
        {
            if (getFeatureAccessModule().isDebuggingEnabled())
                throw new NoSuchMethodException();
            else
                throw noSuchMethodException;
        }
    }
    
    @Override
    protected String getClassName(ClassHandler handler)
    {
        try
        {
            // Uses the resolved Java class name, for example "[Ljava.lang.String;" for String[].
            // It falls back to the superclass naming when the handler cannot be resolved to a
            // class.
            return ObjectClassHandler.resolveClass(handler).getName();
        }
        catch (ClassNotFoundException ex)
        {
            return super.getClassName(handler);
        }
    }
    
    @Override
    protected void doLoadMethods()
    {
        // nothing to do here
    }
    
    /**
     * The array constructor: a public static feature with one int parameter named "size". It is
     * named after the handler's simple name and has this handler as its type.
     */
    public class LengthConstructor
    extends AbstractParameterizedFeatureHandler
    implements ConstructorHandler
    {
        private LengthConstructor()
        throws ClassNotFoundException
        {
            super(ArrayClassHandler.this, ArrayClassHandler.this.getSimpleName(), "int");
        }
    
        @Override
        public ClassHandler getType()
        {
            return ArrayClassHandler.this;
        }
    
        @Override
        public Visibility getVisibility()
        {
            return Visibility.PUBLIC;
        }
    
        @Override
        public boolean isStatic()
        {
            return true;
        }
    
        @Override
        public Iterator<String> iteratorOfParameterNames()
        throws UnsupportedOperationException
        {
            return new SingleValueIterator("size");
        }
    
        @Override
        public Object newInstance(Object... args)
        throws InvocationException
        {
            // The single argument must be an Integer. For int[] with args {3}, this returns a new
            // int[3] filled with zeros. A negative length makes Array.newInstance throw
            // NegativeArraySizeException, and any argument count other than one gives
            // IllegalArgumentException.
            if (args.length == 1)
                return Array.newInstance(ArrayClassHandler.this.javaClass.getComponentType(), ((Integer)args[0]).intValue());
            else
                throw new IllegalArgumentException("too many parameters");
        }
    
        @Override
        public Iterator<? extends FeatureHandler> iteratorOfOverriddenFeatures()
        {
            return Collections.emptyIterator();
        }
    
        @Override
        public Iterator<Annotation> iteratorOfAnnotations()
        {
            return Collections.emptyIterator();
        }
    
        @Override
        public Iterator<Annotation> iteratorOfDeclaredAnnotations()
        {
            return Collections.emptyIterator();
        }
    }

    @Override
    protected void doLoadConstructors()
    {
        try
        {
            // Loading constructors means creating the single int constructor; a failure is
            // rethrown unchecked as FeatureException.
            getConstructor("int");
        }
        catch (NoSuchMethodException e)
        {
            throw new FeatureException(e);
        }
    }

    protected String[] getDeclaredNames()
    {
        return null;
    }

    public void deleteInstance(Object instance)
    throws ClassCastException,
    IllegalStateException
    {
        // nothing to do here        
    }

    @Override
    public void serialize(Object sensitiveData, Appendable targetString) 
    {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public Object deserialize(String sensitiveString) 
    {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public boolean isAssignableFrom(ClassHandler other) 
    throws UnsupportedOperationException
    {
        // Java's array assignability applies when the other handler's class can be resolved.
        if (!(other instanceof ArrayHandler))
            return false;
        try
        {
            // Java's own rule decides: an Object[] handler accepts a String[] handler but not the
            // reverse, and int[] is not assignable from Integer[].
            return this.javaClass.isAssignableFrom(ObjectClassHandler.resolveClass(other));
        }
        catch (ClassNotFoundException ex)
        {
            // A handler that cannot be resolved to a class is treated as assignable.
            return true;
        }
    }

    public int getLength(Object array) 
    {
        // Array.getLength throws IllegalArgumentException when the argument is not an array.
        return Array.getLength(array);
    }

    @Override
    protected void doLoadFields() 
    {
        try
        {
            // Loading fields means creating the "values" field; a failure is rethrown unchecked as
            // FeatureException.
            getField("values");
        }
        catch (NoSuchFieldException e)
        {
            throw new FeatureException(e);
        }
    }

    public boolean isInstance(Object operand) 
    {
        // Uses Class.isInstance, so a String[] is an instance of an Object[] handler and null is
        // an instance of none.
        return this.javaClass.isInstance(operand);
    }

    @Override
    public boolean isSingleton() 
    {
        return false;
    }

    public boolean isAbstract()
    {
        return false;
    }

    public boolean isInterface()
    {
        return false;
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
    public String toString()
    {
        return "array " + getName();
    }
}
