/*
 * Adapts a java.lang.annotation.Annotation to the framework's AnnotationHandler, reading element
 * values reflectively by name.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.error.InvocationException;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class AnnotationWrapper implements AnnotationHandler
{
    private final Annotation annotation;
    
    public AnnotationWrapper(Annotation annotation)
    {
        this.annotation = annotation;
    }
    
    @Override
    public Object get(String key)
    {
        try
        {
            // Calls the public no-argument method named key on the annotation type, so get("name")
            // on an AccessDescriptor returns its name element. An unknown key returns null, while
            // access or invocation failures are rethrown as InvocationException.
            return annotation.annotationType().getMethod(key).invoke(annotation);
        }
        catch (IllegalAccessException e)
        {
            throw new InvocationException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new InvocationException(e);
        }
        catch (NoSuchMethodException e)
        {
           return null;
        }
    }

    @Override
    public String getName()
    {
        return annotation.annotationType().getName();
    }
    
    public static List<com.velmetia.features.annotation.Annotation> wrapAnnotations(Annotation[] annotations)
    {
        // Keeps the array's order, with one wrapper per annotation; an empty array yields an empty
        // list.
        List<com.velmetia.features.annotation.Annotation> result = new ArrayList();
        for (Annotation anno : annotations)
            result.add(new AnnotationWrapper(anno));
        return result;
    }

    @Override
    public Annotation getAnnotation()
    {
        return this.annotation;
    }
}
