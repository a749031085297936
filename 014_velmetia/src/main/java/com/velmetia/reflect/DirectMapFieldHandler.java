/*
 * Field handler for Map-typed fields. It offers keyed read, write and removal, plus iteration over
 * the values, keys or entries of the map held by a given owner. The constructor derives key and
 * value handlers from the field's generic type arguments. Every operation reads the map through
 * getMap, so a null owner or a null field value makes reads return null, false or 0 and makes
 * writes do nothing.
 */
package com.velmetia.reflect;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.ValueFieldHandler;
import com.velmetia.obf.handlers.FeatureException;
import com.velmetia.obf.handlers.ReflectiveClassHandler;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;

public class DirectMapFieldHandler extends AbstractFieldHandler
	implements ValueFieldHandler
{
	/**
	 * Handler for the first generic type argument; it stays null for a raw Map field.
	 */
	private ClassHandler keyType;

	protected DirectMapFieldHandler(
			final ReflectiveClassHandler owner, final String name) 
					throws NoSuchFieldException 
	{
		super(owner, name);
		// Fields whose type is an array or a Map pass this check; any other type is rejected so
		// ObjectClassHandler moves on to the collection handler.
		if (!this.field.getType().isArray() && 
				!Map.class.isAssignableFrom(this.field.getType()))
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
				final ClassHandler classHandler = resolveClassHandler(t);
				// The first argument becomes keyType and the second becomes type, so for
				// Map<String, Integer> keyType is the String handler and type is the Integer
				// handler.
				if (this.keyType == null)
					this.keyType = classHandler;
				else if (this.type == null)
					this.type = classHandler;
			}
		}
	}
		
	public Map<Object, Object> getMap(final Object obj)
	{
		if (obj != null)
		{
			final Object val = this.readField(obj);
			// Any field value that is not a Map, such as an array, fails here with
			// FeatureException.
			if ((val != null) && !(val instanceof Map))
			{
				throw new FeatureException(
					"Attribute " + this.getName() + "is not instance of Map. ");
			}
			return (Map) val;
		}

		return null;
	}

	@Override
	public Object read2(final Object obj, final Object key)
		throws UnsupportedOperationException
	{
		final Map m = getMap(obj);
		if (m != null)
		{
			return m.get(key);
		}
		else
		{
			return null;
		}
	}

	@Override
	public Iterator iterator(final Object obj)
		throws UnsupportedOperationException
	{
		Iterator iterator = null;
		final Map m = getMap(obj);
		if (m != null)
			iterator = m.values().iterator();
		return iterator;
	}

	public Iterator iteratorOfKeys(final Object obj)
		throws UnsupportedOperationException
	{
		Iterator iterator = null;
		final Map m = getMap(obj);
		if (m != null)
			iterator = m.keySet().iterator();
		return iterator;
	}

	@Override
	public Iterator<Map.Entry> iteratorOfEntries(final Object obj) 
		throws UnsupportedOperationException
	{
		Iterator iterator = null;
		final Map m = getMap(obj);
		if (m != null)
			iterator = m.entrySet().iterator();
		return iterator;
	}

	@Override
	public void write(final Object obj, final Object key, final Object value) 
		throws UnsupportedOperationException
	{
		final Map m = getMap(obj);
		if (m != null)
			m.put(key, value);
	}

	@Override
	public void alter(final Object obj, final Object key, 
			final Object oldValue, final Object newValue)
	{
		// The old value is not checked against the map; newValue is put under key even when it is
		// null.
		write(obj, key, newValue);
	}

	public int size(final Object obj)
	{
		final Map collection = getMap(obj);
		if (collection != null)
			return collection.size();

		return 0;
	}

	public boolean containsKey(final Object obj, final Object key)
	{
		final Map map = getMap(obj);
		if (map != null)
			return map.containsKey(key);

		return false;
	}

	public boolean containsValue(final Object obj, final Object value)
	{
		final Map collection = getMap(obj);
		if (collection != null)
			return collection.containsValue(value);

		return false;
	}

	public void removeKey(final Object obj, final Object key)
		throws UnsupportedOperationException
	{
		final Map m = getMap(obj);
		if (m != null)
			m.remove(key);
	}

	public void removeValue(final Object obj, final Object value)
		throws UnsupportedOperationException
	{
		final Map m = getMap(obj);
		// Removing through values() drops only one entry mapped to value, even when several keys
		// share it.
		if (m != null)
			m.values().remove(value);
	}

	/**
	 * Removes the entry for the key only when it is mapped to the given value.
	 */
	public void remove(final Object obj, final Object key, final Object value)
		throws UnsupportedOperationException
	{
		final Map m = getMap(obj);
		if (m != null)
		{
			final Object o = m.get(key);
			// Null-safe match: a null value matches a key mapped to null or absent; with key
			// mapped to 5, value 5 removes the entry and value 6 leaves it.
			if (((value == null) && (o == null)) || ((value != null) && value.equals(o)))
				m.remove(key);
		}
	}

	@Override
	public Object read(final Object obj)
		throws UnsupportedOperationException
	{
		// Like the collection handler, read yields an iterator over the values rather than the Map
		// itself.
		return iterator(obj);
	}

	/**
	 * Returns the class handler for keys when this is a key-value 
	 * container. Otherwise returns null.
	 */
	public ClassHandler getKeyType()
	{
		return this.keyType;
	}

	public String getKeyName() 
		throws UnsupportedOperationException
	{
		// Map entries carry no key name here, so this method always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public ClassHandler getType()
	{
		return this.type;
	}
	
	
	@Override
	public String toString()
	{
		return "direct qualified collection " + super.toString();
	}


	

}
