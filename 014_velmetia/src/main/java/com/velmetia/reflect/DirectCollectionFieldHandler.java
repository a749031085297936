/*
 * Field handler for Collection-typed fields; it lets callers add, remove, test and iterate the
 * elements of the collection held by a given owner. The constructor refuses other field types and
 * derives the element type from the generic signature. Every operation goes through getCollection,
 * which reads the field reflectively and treats a null owner or a null field value as no
 * collection.
 */
package com.velmetia.reflect;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.obf.handlers.FeatureException;
import com.velmetia.obf.handlers.ReflectiveClassHandler;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Iterator;

public class DirectCollectionFieldHandler extends AbstractFieldHandler
	implements CollectionFieldHandler
{
	protected DirectCollectionFieldHandler(
			final ReflectiveClassHandler owner, final String name) 
					throws NoSuchFieldException 
	{
		super(owner, name);
		// Non-collection fields are rejected so ObjectClassHandler can go on to the plain handler;
		// with debugging off, the shared preallocated exception is thrown instead of a new one.
		if (!Collection.class.isAssignableFrom(this.field.getType()))
		{
			if (this.getClassHandler().getFeatureAccessModule().
					isDebuggingEnabled())
			{
				throw new NoSuchFieldException();
			}
			else
			{
				throw AbstractClassHandler.noSuchFieldException;
			}
		}
		
		final Type genericType = this.field.getGenericType();
		
		if (genericType instanceof ParameterizedType)
		{
			for (final Type t: 
				((ParameterizedType) genericType).getActualTypeArguments())
			{
				// Each type argument overwrites type, so the last one is kept; a Collection has
				// one, so a List<String> field yields the String handler.
				this.type = resolveClassHandler(t);
			}
		}
		else
		{
			// A raw collection field gets the java.lang.Object handler as its element type.
			ClassHandler objectClassHandler = null;
			try
			{
				objectClassHandler = this.getClassHandler().getFeatureAccessModule().
					getClassHandler("java.lang.Object");
			}
			catch (final ClassNotFoundException e)
			{
				// will never happen;
			}
			if (this.type == null)
				this.type = objectClassHandler;
		}

	}
	
	public Collection getCollection(final Object obj)
	{
		if (obj != null)
		{
			final Object val = this.readField(obj);
			// A null value is passed back as is, and the callers below turn it into false, 0, a
			// null iterator, a no-op or, in add, an exception.
			if ((val != null) && !(val instanceof Collection))
			{
				throw new FeatureException(
					"Attribute " + this.getName() + "is not instance of Collection. ");
			}

			return (Collection) val;

		}

		return null;
	}

	@Override
	public void add(final Object obj, final Object value)
		throws UnsupportedOperationException
	{
		final Collection collection = getCollection(obj);
		if (collection != null) collection.add(value);
		else
			throw new FeatureException("Do not know which collection to create.");
	}

	public boolean contains(final Object obj, final Object value)
	{
		final Collection collection = getCollection(obj);
		if (collection != null)
			return collection.contains(value);
		else
			return false;
	}

	public Iterator iterator(final Object obj)
	{
		Iterator iterator = null;
		final Collection collection = getCollection(obj);
		if (collection != null)
			iterator = collection.iterator();
		return iterator;
	}

	@Override
	public void remove(final Object obj, final Object value)
		throws UnsupportedOperationException
	{
		final Collection collection = getCollection(obj);
		if (collection != null) 
			collection.remove(value);
	}

	@Override
	public void alter(final Object obj, final Object key, final Object oldValue, 
			final Object newValue)
	{
		// The key is ignored: with a null old value only the add runs, and with a null new value
		// only the remove.
		if (oldValue != null) remove(obj, oldValue);
		if (newValue != null) add(obj, newValue);
	}

	public int size(final Object obj)
	{
		final Collection collection = getCollection(obj);
		if (collection != null) 
			return collection.size();
		return 0;
	}

	@Override
	public Object read(final Object obj) 
		throws UnsupportedOperationException
	{
		// Gives an iterator over the elements, not the collection itself, or null when there is no
		// collection.
		return iterator(obj);
	}

	@Override
	public ClassHandler getType()
	{
		return this.type;
	}
	
	@Override
	public String toString()
	{
		return "direct collection " + super.toString();
	}

}
