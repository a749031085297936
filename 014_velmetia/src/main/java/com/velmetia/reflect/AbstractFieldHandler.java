/*
 * Base for reflective field handlers. The constructor resolves one java.lang.reflect.Field from
 * the owner class and name, and type, modifier, visibility, transient and annotation queries are
 * all answered from that Field. Subclasses read values through readField and turn generic type
 * arguments into class handlers with resolveClassHandler. The type handler and the wrapped
 * annotations are computed on first use and then cached.
 */
package com.velmetia.reflect;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.obf.access.AccessDescriptor;
import com.velmetia.obf.handlers.AnnotationWrapper;
import com.velmetia.obf.handlers.FeatureException;
import com.velmetia.obf.handlers.FieldFeatureHandler;
import com.velmetia.obf.handlers.ReflectiveClassHandler;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractFieldHandler extends com.velmetia.features.AbstractFieldHandler 
	implements FieldFeatureHandler 
{
	/**
	 * Cached handler for the value type: getType fills it on first call, and the collection and
	 * map subclasses set it from generic type arguments in their constructors.
	 */
	ClassHandler type;
	protected final Field field;
	
	protected AbstractFieldHandler(
			final ReflectiveClassHandler owner, final String name) 
					throws NoSuchFieldException 
	{
		this(owner, name, true);
	}
	
	protected AbstractFieldHandler(
			final ReflectiveClassHandler owner, final String name, 
			final boolean declaredOnly) throws NoSuchFieldException 
	{
		super(owner, name);
		// The lookup has to come before the transient check because that check reads the modifiers
		// of the Field found; a missing field ends construction with NoSuchFieldException.
		this.field = this.findField(owner.getOwnerClass(), name, declaredOnly);
		this.transientFlag = Modifier.isTransient(this.field.getModifiers());
	}
	
	/**
	 * Looks up the field by its name or by the name given in its 
	 * AccessDescriptor annotation; superclasses are searched as well 
	 * unless declaredOnly is set.
	 */
	private Field findField(
			final Class clazz, final String name, final boolean declaredOnly) 
					throws NoSuchFieldException
	{
		// Walks upward from clazz. In each class an exact name match wins, then any declared field
		// whose AccessDescriptor name equals name, so asking for "id" returns a field "key"
		// annotated with the name "id". With declaredOnly, or once getSuperclass returns null
		// above Object, the NoSuchFieldException from the last class tried is rethrown.
		for (Class c = clazz; ; )
		{
			try
			{
				return c.getDeclaredField(name);
			}
			catch (final NoSuchFieldException e)
			{
				for (final Field f: c.getDeclaredFields())
				{
					final AccessDescriptor descriptor = f.getAnnotation(
							AccessDescriptor.class);
					if (descriptor != null && name.equals(descriptor.name()))
						return f;
				}
				
				if (declaredOnly)
					throw e;
				
				c = c.getSuperclass();
				if (c == null)
					throw e;
			}
		}		
	}
	
	@Override
	public Field getField2()
	{
		return this.field;
	}

	public Class getOwnerClass()
	{
		return this.field.getDeclaringClass();
	}

	@Override
	public ClassHandler getType() 
	{
		if (this.type == null) 
		{
			try
			{
				this.type = loadClassHandlerForValue(this.field.getType());
			} 
			catch (final ClassNotFoundException cnex) 
			{
				// Rewrapping as the unchecked FeatureException means callers of getType never
				// handle a checked exception.
				throw new FeatureException("Classloader problems?", cnex);
			}
		}
		return this.type;
	}
 
	@Override
	public boolean isStatic()
	{
		return Modifier.isStatic(this.field.getModifiers());
	}
	
	@Override
	public boolean isReadOnly()
	{
		return Modifier.isFinal(this.field.getModifiers());
	}
	
	@Override
	public Visibility getVisibility()
	{
		// The checks run public, then private, then protected; a field with none of these
		// modifiers is reported as package visibility.
		final int modifiers = this.field.getModifiers();
		if (Modifier.isPublic(modifiers))
			return Visibility.PUBLIC;
		if (Modifier.isPrivate(modifiers))
			return Visibility.PRIVATE;
		if (Modifier.isProtected(modifiers))
			return Visibility.PROTECTED;
		return Visibility.PACKAGE;
	}
	
	protected Object readField(final Object owner)
	{
		// The earlier accessible flag is restored in finally, so the Field is left as it was
		// whether get succeeds or throws; any failure, such as an owner of the wrong class,
		// surfaces as FeatureException.
		final boolean save = this.field.isAccessible();
		this.field.setAccessible(true);
		try
		{
			return this.field.get(owner);
		}
		catch (final Exception e)
		{
			throw new FeatureException(
					"Error occured when accessing field " + this.field.getName() 
					+ ".", e);
		}
		finally
		{
			this.field.setAccessible(save);
		}
	}
	
	private final Boolean transientFlag;
	
	/**
	 * Returns true if this object was obtained by introspecting a field that is
	 * flagged as transient.
	 * 
	 * @return boolean flag determining whether this object is transient 
	 * attribute.
	 */
	@Override
	public Boolean isTransient() 
	{
		return this.transientFlag;
	}

	public Iterator<MethodHandler> iteratorOfDeclaredAccessMethods() 
	{
		return Collections.emptyIterator();
	}

	@Override
	public Iterator<Annotation> iteratorOfDeclaredAnnotations() 
	{
		if (this.annotations == null)
		{
			this.annotations = AnnotationWrapper.wrapAnnotations(
					this.field.getDeclaredAnnotations());
		}
		return this.annotations.iterator();
	}
	
	private List<Annotation> annotations;
	
	/**
	 * Resolves the class handler for the given type, falling back to the 
	 * handler of java.lang.Object when the type cannot be loaded.
	 */
	protected ClassHandler resolveClassHandler(final Type t) 
	{
		ClassHandler classHandler = null;
		final FeatureAccessModule fam = this.getClassHandler().
				getFeatureAccessModule();
		try
		{
			// A plain Class is looked up by its name; any other Type, such as a nested
			// parameterized argument, goes to the module's Type overload.
			if (t instanceof Class)
				classHandler = fam.getClassHandler(((Class) t).getName());
			else
				classHandler = fam.getClassHandler(t);
		}
		catch (final ClassNotFoundException e)
		{
			try
			{
				classHandler = fam.getClassHandler("java.lang.Object");
			}
			catch (final ClassNotFoundException cnfe)
			{
				// will never happen;
			}
		}
		return classHandler;
	}

	@Override
	public AccessibleObject getAccessibleObject() 
	{
		return this.getField2();
	}
}
