package com.velmetia.obf.handlers;

import com.velmetia.features.AbstractParameterizedFeatureHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

/**
 * Constructor handler backed by one java.lang.reflect.Constructor of the owner's Java class. Its
 * name is the simple name of the class.
 */
public class ReflectiveConstructorHandler extends AbstractParameterizedFeatureHandler implements ConstructorFeatureHandler
{
    private final Constructor<?> constructor;

    private List<String> parameterNames;

    private List<Annotation> annotations;

    public ReflectiveConstructorHandler(ObjectClassHandler classHandler, Constructor<?> constructor)
            throws ClassNotFoundException
    {
        super(classHandler, classHandler.getSimpleName(),
                ReflectiveMethodHandler.parameterTypesOf(classHandler, constructor.getParameterTypes()));
        this.constructor = constructor;
        constructor.trySetAccessible();
    }

    /**
     * @throws NoSuchMethodException if the owner's Java class declares no such constructor
     */
    public ReflectiveConstructorHandler(ObjectClassHandler classHandler, List<ClassHandler> parameterTypes)
            throws NoSuchMethodException
    {
        super(classHandler, classHandler.getSimpleName(), parameterTypes);
        try
        {
            this.constructor = classHandler.getOwnerClass().getDeclaredConstructor(
                    ReflectiveMethodHandler.javaClassesOf(parameterTypes));
        }
        catch (ClassNotFoundException e)
        {
            NoSuchMethodException nsme = new NoSuchMethodException(classHandler.getName() + parameterTypes);
            nsme.initCause(e);
            throw nsme;
        }
        constructor.trySetAccessible();
    }

    public Constructor<?> getConstructor()
    {
        return constructor;
    }

    /**
     * @throws InvocationException wrapping the exception the constructor threw, or the failure to
     *         instantiate
     */
    public Object newInstance(Object... args) throws InvocationException
    {
        try
        {
            return constructor.newInstance(args);
        }
        catch (InvocationTargetException e)
        {
            throw new InvocationException(e.getCause());
        }
        catch (InstantiationException e)
        {
            throw new InvocationException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new InvocationException(e);
        }
    }

    /**
     * @return the handler of the class this constructor creates
     */
    public ClassHandler getType()
    {
        return getClassHandler();
    }

    public Visibility getVisibility()
    {
        return ReflectiveMethodHandler.visibilityOf(constructor.getModifiers());
    }

    /**
     * A constructor creates an instance rather than acting on one.
     */
    public boolean isStatic()
    {
        return true;
    }

    public Iterator<Annotation> iteratorOfDeclaredAnnotations()
    {
        if (annotations == null)
        {
            annotations = AnnotationWrapper.wrapAnnotations(constructor.getDeclaredAnnotations());
        }
        return annotations.iterator();
    }

    /**
     * Constructors are not inherited, so these are the declared annotations.
     */
    public Iterator<Annotation> iteratorOfAnnotations()
    {
        return iteratorOfDeclaredAnnotations();
    }

    /**
     * Set from the class file by the byte code analysis.
     */
    public void setParameterNames(List<String> parameterNames)
    {
        this.parameterNames = parameterNames;
    }

    @Override
    public Iterator<String> iteratorOfParameterNames()
    {
        return parameterNames != null ? parameterNames.iterator() : null;
    }
}
