package com.velmetia.obf.handlers;

import com.velmetia.features.AbstractMethodHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;
import com.velmetia.fieldaccess.AbstractReferenceField;
import com.velmetia.fieldaccess.AnnotatedFieldResolver;
import com.velmetia.fieldaccess.SpecConfigurable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Method handler backed by one java.lang.reflect.Method of the owner's Java class.
 */
public class ReflectiveMethodHandler extends AbstractMethodHandler implements MethodFeatureHandler, SpecConfigurable
{
    private final Method method;

    private ClassHandler type;

    private List<String> parameterNames;

    private List<Annotation> annotations;

    private AnnotatedFieldResolver.PropertySpec propertySpec;

    /**
     * The field this method was added to as an access method.
     */
    private AbstractReferenceField owner;

    public ReflectiveMethodHandler(ObjectClassHandler classHandler, Method method) throws ClassNotFoundException
    {
        super(classHandler, method.getName(), parameterTypesOf(classHandler, method.getParameterTypes()));
        this.method = method;
    }

    /**
     * @throws NoSuchMethodException if the owner's Java class declares no such method
     */
    public ReflectiveMethodHandler(ReflectiveClassHandler classHandler, String name, List<ClassHandler> parameterTypes)
            throws NoSuchMethodException
    {
        super(classHandler, name, parameterTypes);
        try
        {
            this.method = classHandler.getOwnerClass().getDeclaredMethod(name, javaClassesOf(parameterTypes));
        }
        catch (ClassNotFoundException e)
        {
            NoSuchMethodException nsme = new NoSuchMethodException(classHandler.getName() + "." + name + parameterTypes);
            nsme.initCause(e);
            throw nsme;
        }
    }

    /**
     * The handlers of the given Java classes, resolved through the owner's module and factory.
     */
    static List<ClassHandler> parameterTypesOf(ClassHandler classHandler, Class<?>[] javaClasses)
            throws ClassNotFoundException
    {
        FeatureAccessModule module = classHandler.getFeatureAccessModule();
        List<ClassHandler> result = new ArrayList<ClassHandler>(javaClasses.length);
        for (Class<?> javaClass : javaClasses)
        {
            result.add(module.getClassHandlerForType(javaClass, classHandler.getClassHandlerFactory()));
        }
        return result;
    }

    static Class<?>[] javaClassesOf(List<ClassHandler> parameterTypes) throws ClassNotFoundException
    {
        Class<?>[] result = new Class<?>[parameterTypes.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = ObjectClassHandler.resolveClass(parameterTypes.get(i));
        }
        return result;
    }

    /**
     * Makes the method callable from here, also when its class is not public.
     *
     * @return this handler
     */
    public ReflectiveMethodHandler initialize()
    {
        method.trySetAccessible();
        return this;
    }

    public Method getMethod()
    {
        return method;
    }

    /**
     * @throws InvocationException wrapping the exception the method threw, or the access failure
     */
    public Object invoke(Object instance, Object... args) throws InvocationException
    {
        try
        {
            return method.invoke(instance, args);
        }
        catch (InvocationTargetException e)
        {
            throw new InvocationException(e.getCause());
        }
        catch (IllegalAccessException e)
        {
            throw new InvocationException(e);
        }
    }

    /**
     * The handler of the return type, resolved on first use.
     */
    public ClassHandler getType()
    {
        if (type == null)
        {
            try
            {
                type = loadClassHandlerForValue(method.getReturnType());
            }
            catch (ClassNotFoundException e)
            {
                throw new FeatureException("Classloader problems?", e);
            }
        }
        return type;
    }

    public Visibility getVisibility()
    {
        return visibilityOf(method.getModifiers());
    }

    static Visibility visibilityOf(int modifiers)
    {
        if (Modifier.isPublic(modifiers))
            return Visibility.PUBLIC;
        if (Modifier.isPrivate(modifiers))
            return Visibility.PRIVATE;
        if (Modifier.isProtected(modifiers))
            return Visibility.PROTECTED;
        return Visibility.PACKAGE;
    }

    public boolean isStatic()
    {
        return Modifier.isStatic(method.getModifiers());
    }

    public Iterator<Annotation> iteratorOfDeclaredAnnotations()
    {
        if (annotations == null)
        {
            annotations = AnnotationWrapper.wrapAnnotations(method.getDeclaredAnnotations());
        }
        return annotations.iterator();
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

    public void configure(AnnotatedFieldResolver.PropertySpec propertySpec)
    {
        this.propertySpec = propertySpec;
    }

    public void setOwner(AbstractReferenceField owner)
    {
        this.owner = owner;
    }

    /**
     * @return the field this method was added to as an access method, or <code>null</code>
     */
    @Override
    public FieldHandler getAccessedField()
    {
        return owner;
    }
}
