/*
 * Provides one placeholder class handler, named UNKNOWN_NAME, per feature access module; the
 * unknown field and method handlers return it as their type and as the type behind unnamed or null
 * argument types. getInstance looks the module up in a static map and builds and stores the
 * handler on first use, and clearInstances empties that map. The load hooks do nothing. Method and
 * field lookups fail with the ordinary checked not-found exceptions, while serialization, modifier
 * queries, annotations, constructor creation and instance checks throw
 * UnsupportedOperationException.
 */
package com.velmetia.obf.unknown;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.ConstructorHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.SerializationNotSupportedException;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UnknownClass extends AbstractClassHandler
{
	public static final String UNKNOWN_NAME = "[unknown]";

	/*--------------------------------------------------------------------------------------
	 * STATIC AREA
	 */

	private static Map<FeatureAccessModule, UnknownClass> instances;

	/**
	 * The module must be a DefaultFeatureAccessModule, because a new handler is built with a cast
	 * to that type and any other module type throws ClassCastException on the first call for it.
	 */
	public static UnknownClass getInstance(FeatureAccessModule am)
	{
		UnknownClass uc = instances.get(am);

		if (uc == null)
		{
			// one unknown class per access module
			uc = new UnknownClass((DefaultFeatureAccessModule)am, null);
			// Storing the handler means every later call with the same module returns this same
			// object, so callers may compare unknown types by identity.
			instances.put(am, uc);
		}

		return uc;
	}

	/**
	 * Handlers handed out before clearing stay usable but are no longer cached; the next
	 * getInstance for a module builds a new object that is not identical to the old one.
	 */
	public static void clearInstances()
	{
		instances.clear();
	}

	/*--------------------------------------------------------------------------------------
	 * STATIC AREA
	 */
	static
	{
		instances = new LinkedHashMap<FeatureAccessModule, UnknownClass>();
	}

	/**
	 * Only getInstance constructs this class, always with a null class handler factory.
	 */
	private UnknownClass(DefaultFeatureAccessModule fa, ClassHandlerFactory ni)
	{
		super (fa, ni, UNKNOWN_NAME);
	}

	/*--------------------------------------------------------------------------------------
	 * INTERFACE METHODS
	 */

	@Override
	public void serialize(Object obj, Appendable out) throws IOException, SerializationNotSupportedException,
		ClassCastException
	{
		throw new UnsupportedOperationException ("Not implemented.");
	}

	@Override
	public Object deserialize(String encoded)
	{
		throw new UnsupportedOperationException ("Not implemented.");
	}

	public Iterator<Annotation> iteratorOfDeclaredAnnotations()
	{
		throw new UnsupportedOperationException ("Not implemented.");
	}

	@Override
	public boolean isInterface()
	{
		throw new UnsupportedOperationException ("Not implemented.");
	}

	@Override
	public boolean isAbstract()
	{
		throw new UnsupportedOperationException ("Not implemented.");
	}

	public ClassHandler getDeclaringClass()
	{
		throw new UnsupportedOperationException ("Not implemented.");
	}

	public Iterator<Annotation> iteratorOfAnnotations()
	{
		throw new UnsupportedOperationException ("Not implemented.");
	}

	protected ConstructorHandler createConstructor(List<ClassHandler> chParams)
		throws NoSuchMethodException
	{
		throw new UnsupportedOperationException ("Not implemented.");
	}

	protected MethodHandler doLoadMethod(String name, List<ClassHandler> chParams)
		throws NoSuchMethodException
	{
		// Reporting a missing method through NoSuchMethodException, with a message built from the
		// name and parameter classes, lets lookups on this placeholder fail the same way as on a
		// real class.
		throw new NoSuchMethodException (AbstractClassHandler.MethodSignature.formatWithClasses(name, chParams));
	}

	protected FieldHandler loadField(String name)
			throws NoSuchFieldException
	{
		// The field name alone is the message; like method lookup, this raises the checked
		// exception rather than UnsupportedOperationException.
		throw new NoSuchFieldException (name);
	}

	public boolean isSingleton ()
	{
		throw new UnsupportedOperationException ("Not implemented.");
	}

	public void deleteInstance(Object instance)
		throws ClassCastException, IllegalStateException
	{
		throw new UnsupportedOperationException ("Not implemented.");
	}

	/**
	 * The load hooks do nothing because this placeholder has no super classes, fields, methods or
	 * constructors to load.
	 */
	protected void doLoadSuperClasses ()
	{}

	protected void doLoadFields ()
	{}

	protected void doLoadMethods ()
	{}

	protected void doLoadConstructors ()
	{}

	/*--------------------------------------------------------------------------------------
	 * HOOKS
	 */

	@Override
	public boolean isInstance (Object obj)
	{
		throw new UnsupportedOperationException ("Not implemented.");
	}
}
