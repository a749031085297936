/*
 * Creates a handler for each primitive type and its wrapper class, registers both with the feature
 * access module, and answers lookups by primitive name. Only primitive handlers enter
 * handlersByName, so wrapper names are not found here and throw ClassNotFoundException.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.serial.primitive.BooleanSerializer;
import com.velmetia.serial.primitive.ByteSerializer;
import com.velmetia.serial.primitive.IntegerSerializer;
import com.velmetia.serial.primitive.LongSerializer;
import com.velmetia.serial.primitive.ShortSerializer;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrimitiveHandlerFactory implements ClassHandlerFactory {
	/**
	 * Keyed by Class.getName() of the primitive, e.g. "int"; filled only by registerPrimitive.
	 */
	Map<String, ClassHandler> handlersByName = new ConcurrentHashMap<String, ClassHandler>();
	public PrimitiveHandlerFactory(DefaultFeatureAccessModule fam)
	{
		// The "X;" key matches what MethodBodyVisitor.addParameterTypes builds for a primitive
		// parameter: in descriptor "(IJ)V" the token "IJ" yields "I;" then "J;".
		registerPrimitive(Boolean.TYPE, fam,        "Z;", Boolean.class,   BooleanSerializer.class);
		registerPrimitive(Integer.TYPE, fam,        "I;", Integer.class,   IntegerSerializer.class);
		registerPrimitive(Long.TYPE, fam,           "J;", Long.class,      LongSerializer.class);
		registerPrimitive(Short.TYPE, fam,          "S;", Short.class,     ShortSerializer.class);
		registerPrimitive(Double.TYPE, fam,         "D;", Double.class,    PrimitiveClassHandler2.class);
		registerPrimitive(Byte.TYPE, fam,           "B;", Byte.class,      ByteSerializer.class);
		registerPrimitive(Character.TYPE, fam,      "C;", Character.class, PrimitiveClassHandler2.class);
		
		registerPrimitive(Float.TYPE, fam,          "F;", Float.class,     PrimitiveClassHandler2.class);
		registerPrimitive(Void.TYPE, fam,           "V;", Void.class,      PrimitiveClassHandler2.class);
		
	}
	/**
	 * Each handler class given as prih needs a (Class, DefaultFeatureAccessModule) constructor and
	 * must be a PrimitiveClassHandler2, otherwise the lookup or cast fails and building the
	 * factory aborts with a RuntimeException.
	 */
	private void registerPrimitive(Class primitive, FeatureAccessModule fam, String nameForMethods, Class wrapper, Class prih)
	{
		try {
			Constructor c = prih.getDeclaredConstructor(Class.class, DefaultFeatureAccessModule.class);
			c.setAccessible(true);
			PrimitiveClassHandler2 createInstance = (PrimitiveClassHandler2) c.newInstance(primitive, fam);
			// The primitive handler is registered with the module under its Class and name, and
			// again under the descriptor key.
			fam.setClassHandler(primitive.getName(), primitive, createInstance);
			handlersByName.put(primitive.getName(), createInstance);
			fam.setClassHandler(nameForMethods, createInstance);
			PrimitiveClassHandler2 wrapperInstance = (PrimitiveClassHandler2) c.newInstance(wrapper, fam);
			fam.setClassHandler(wrapper.getName(), wrapper, wrapperInstance);
			// Links the primitive handler to the handler built from the same class for its wrapper
			// type.
			createInstance.setWrapperHandler(wrapperInstance);
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
	/* (non-Javadoc)
	 * @see com.velmetia.features.ClassHandlerFactory#getClassHandler(java.lang.String)
	 */
	@Override
	public ClassHandler getClassHandler(String className)
			throws ClassNotFoundException {
		ClassHandler classHandler = handlersByName.get(className);
		if (classHandler != null) {
			return classHandler;
		} else {
			throw new ClassNotFoundException("primitive " + className
					+ " not available");
		}
	}
	/* (non-Javadoc)
	 * @see com.velmetia.features.ClassHandlerFactory#getClassHandlerForType(java.lang.Object)
	 */
	@Override
	public ClassHandler getClassHandlerForType(Object type)
			throws ClassNotFoundException {
		// A Class yields its name, so Integer.TYPE resolves as "int" while Integer.class, named
		// "java.lang.Integer", throws.
		String name = type instanceof Class ? ((Class) type).getName()
				: type.toString();
		return getClassHandler(name);
	}
	/* (non-Javadoc)
	 * @see com.velmetia.features.ClassHandlerFactory#getClassHandler(java.lang.Object)
	 */
	@Override
	public ClassHandler getClassHandler(Object instance) throws ClassNotFoundException {
		return getClassHandler(instance.getClass().getName());
	}
}
