/*
 * Class handler for java.lang.String values in the debugged VM, treated as a plain value with no
 * fields. Instances are recognised only by the JVM signature of an IJavaValue. No declared fields
 * are reported, and the type is never abstract, interface or singleton.
 */
package com.velmetia.debug.jdi;

import com.velmetia.debug.util.EmptyIterator;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.FeatureModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.PrimitiveClassHandler;

import java.util.Iterator;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;

public class StringClassHandler extends DebugModuleContext implements
		PrimitiveClassHandler {

	StringClassHandler(IJavaType type, FeatureModule featureModule,
			ClassHandlerFactory factory) throws DebugException {
		super(type, featureModule, factory);
	}

	public boolean isAbstract() {
		return false;
	}

	/**
	 * A value with signature Ljava/lang/String; gives true, while a StringBuilder value or any
	 * object that is not an IJavaValue gives false. A DebugException while reading the signature
	 * becomes IllegalStateException.
	 */
	public boolean isInstance(Object object) {
		try {
			if (object instanceof IJavaValue) {
				IJavaValue jv = (IJavaValue) object;
				if("Ljava/lang/String;".equals(jv.getSignature()))
					return true;
			}
			return false;
		} catch (DebugException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isInterface() {
		return false;
	}

	public boolean isSingleton() {
		return false;
	}

	/**
	 * An empty field iterator, together with NoSuchFieldException for every key, keeps field
	 * handling away from strings.
	 */
	public Iterator<FieldHandler> iteratorOfDeclaredFields() {
		return EmptyIterator.instance();
	}

	public FieldHandler getDeclaredField(String key) throws NoSuchFieldException {
		throw new NoSuchFieldException();
	}

	@Override
	protected FieldHandler createField(String name) throws NoSuchFieldException {
		return null;
	}
	
	public boolean isPlain() {
		return true;
	}

}
