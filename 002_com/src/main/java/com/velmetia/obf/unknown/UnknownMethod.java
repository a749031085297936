/*
 * Creates and caches placeholder method handlers per class handler, keyed by a call signature
 * string built from the method name and argument type names. A null argument type is named
 * UNKNOWN_NAME in that key, and the class-loading hooks map a null or UNKNOWN_NAME type name, or a
 * null value, back to the module's unknown class instead of resolving a real type. The visibility
 * is UNKNOWN, isStatic is false, and invoke, isAbstract and the annotation query throw
 * UnsupportedOperationException.
 */
package com.velmetia.obf.unknown;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.AbstractMethodHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UnknownMethod extends AbstractMethodHandler implements UnknownMember
{
	private static Map<ClassHandler, Map<String, UnknownMethod>> methodsByClass;

	public static UnknownMethod getInstance(ClassHandler ch, String methodName, List<ClassHandler> argTypes)
	{
		Map<String, UnknownMethod> methodMap = methodsByClass.get(ch);
		if(methodMap == null)
		{
			methodMap = new LinkedHashMap<String, UnknownMethod>();
			methodsByClass.put(ch, methodMap);
		}

		// get known signature strings
		String[] knownTypes = new String[argTypes.size()];
		int i = 0;
		for(ClassHandler argType : argTypes)
			knownTypes[i++] = argType != null ? argType.getName() : UnknownClass.UNKNOWN_NAME;

		// Because the key is built from type names, two argument lists whose types have the same
		// names map to one cached method, while overloads with differently named types get
		// separate entries.
		String signature = AbstractClassHandler.MethodSignature.formatCall(methodName, knownTypes);
		UnknownMethod knownMethod = methodMap.get(signature);
		if(knownMethod == null)
		{
			// The base constructor may throw the checked ClassNotFoundException; it is wrapped in
			// a RuntimeException so getInstance declares none, and in that case nothing is cached.
			try
			{
				knownMethod = new UnknownMethod(ch, methodName, argTypes, signature);
			}
			catch(ClassNotFoundException e)
			{
				throw new RuntimeException (e);
			}
			methodMap.put(signature, knownMethod);
		}
		return knownMethod;
	}

	public static void clearInstances()
	{
		methodsByClass.clear();
	}

	/*--------------------------------------------------------------------------------------
	 * STATIC AREA
	 */
	static
	{
		methodsByClass = new LinkedHashMap<ClassHandler, Map<String, UnknownMethod>>();
	}

	private final String signature;
	private UnknownMethod(ClassHandler ch, String methodName, List<ClassHandler> argTypes,
		String signature)
		throws ClassNotFoundException
	{
		super(ch, methodName, argTypes);
		this.signature = signature;
	}

	public String getSignature()
	{
		return signature;
	}

	/*--------------------------------------------------------------------------------------
	 * HOOKS
	 */

	@Override
	protected ClassHandler loadClassHandler(String name) throws ClassNotFoundException
	{
		// A null or UNKNOWN_NAME type name maps back to the module's unknown class, so the names
		// written into the signature key resolve without loading a real class.
		if(name == null || UnknownClass.UNKNOWN_NAME.equals(name))
			return UnknownClass.getInstance (getClassHandler().getFeatureAccessModule());
		return super.loadClassHandler(name);
	}

	@Override
	protected ClassHandler loadClassHandlerForValue(Object object) throws ClassNotFoundException
	{
		// A null value has no runtime class to inspect, so it is given the module's unknown class.
		if(object == null)
			return UnknownClass.getInstance(getClassHandler().getFeatureAccessModule());
		return super.loadClassHandlerForValue(object);
	}

	/*--------------------------------------------------------------------------------------
	 * INTERFACE AREA
	 */

	public Object invoke(Object target, Object... params)
		throws InvocationException
	{
		throw new UnsupportedOperationException ();
	}

	public boolean isAbstract()
	{
		throw new UnsupportedOperationException ();
	}

	public ClassHandler getType()
	{
		return UnknownClass.getInstance(getClassHandler().getFeatureAccessModule());
	}

	public Visibility getVisibility()
	{
		return Visibility.UNKNOWN;
	}

	public boolean isStatic()
	{
		return false;
	}

	public Iterator<Annotation> iteratorOfDeclaredAnnotations()
	{
		throw new UnsupportedOperationException ();
	}

	@Override
	public String toString()
	{
		return "unknown '" + super.toString() + "'.";
	}
}
