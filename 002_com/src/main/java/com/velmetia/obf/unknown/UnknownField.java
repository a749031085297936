/*
 * Creates and caches placeholder field handlers, keyed first by owning class handler and then by
 * field name, so repeated lookups for the same class and name share one object. getType answers
 * with the unknown class of the owner's access module, toString names the owner and field, and
 * reading, altering and the modifier and annotation queries throw UnsupportedOperationException.
 */
package com.velmetia.obf.unknown;

import com.velmetia.features.AbstractFieldHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class UnknownField extends AbstractFieldHandler implements UnknownMember
{
	private static Map<ClassHandler, Map<String, UnknownField>> fieldsByClass;
	/**
	 * The descriptor is stored only when the field is first created: getInstance(c, "x", d1)
	 * followed by getInstance(c, "x", d2) returns the same object, whose getDescriptor is still
	 * d1.
	 */
	public static UnknownField getInstance(ClassHandler ch, String fieldName,
		String descriptor)
	{
		// retrieve field map for given class
		Map<String, UnknownField> fieldMap = fieldsByClass.get(ch);
		// Each class handler gets its own name map on first use, so equal field names under
		// different classes stay separate.
		if(fieldMap == null)
		{
			// create new field map for given class
			fieldMap = new LinkedHashMap<String, UnknownField>();
			fieldsByClass.put(ch, fieldMap);
		}
		// retrieve known field or create new one
		UnknownField knownField = fieldMap.get(fieldName);
		if(knownField == null)
		{
			knownField = new UnknownField(ch, fieldName, descriptor);
			fieldMap.put(fieldName, knownField);
		}
		return knownField;
	}

	/**
	 * Drops every cached field for all classes; fields already returned keep working, but later
	 * lookups create new objects.
	 */
	public static void clearInstances()
	{
		fieldsByClass.clear();
	}

	static
	{
		// create instance cache
		fieldsByClass = new LinkedHashMap<ClassHandler, Map<String, UnknownField>>();
	}

	private final String descriptor;
	private UnknownField(ClassHandler ch, String fieldName, String descriptor)
	{
		super(ch, fieldName);
		this.descriptor = descriptor;
	}

	public String getDescriptor()
	{
		return descriptor;
	}

	/*--------------------------------------------------------------------------------------
	 * INTERFACE METHODS
	 */

	@Override
	public void alter(Object object, Object value, Object delta, Object kind)
		throws UnsupportedOperationException, InvocationException
	{
		throw new UnsupportedOperationException ();
	}

	@Override
	public ClassHandler getType()
	{
		// The type is resolved through the owner's access module, so fields of classes in
		// different modules report different unknown-class instances.
		return UnknownClass.getInstance (getClassHandler().getFeatureAccessModule());
	}

	public Visibility getVisibility()
	{
		throw new UnsupportedOperationException ();
	}

	@Override
	public boolean isReadOnly()
	{
		throw new UnsupportedOperationException ();
	}

	@Override
	public boolean isStatic()
	{
		throw new UnsupportedOperationException ();
	}

	public Boolean isTransient()
	{
		throw new UnsupportedOperationException ();
	}

	public Iterator<MethodHandler> iteratorOfDeclaredAccessMethods()
	{
		throw new UnsupportedOperationException ();
	}

	@Override
	public Object read(Object o)
		throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException ();
	}

	public Iterator<Annotation> iteratorOfAnnotations()
	{
		throw new UnsupportedOperationException ();
	}

	@Override
	public Iterator<Annotation> iteratorOfDeclaredAnnotations()
	{
		throw new UnsupportedOperationException ();
	}

	@Override
	public String toString()
	{
		return "unknown field '" + getClassHandler().toString() + "." + getName() + "'";
	}
}
