/*
 * Represents a primitive type of the debugged program as a class handler that has no features and
 * whose compatibility checks compare only the type itself.
 */
package com.velmetia.debug.jdi;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureErrors;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.PrimitiveClassHandler;
import com.velmetia.obf.util.EmptyIterator;

import java.util.Iterator;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;

public class JdiPrimitiveClass extends DebugModuleContext
		implements PrimitiveClassHandler {

	public JdiPrimitiveClass(IJavaType typeAsIJavaType, FeatureAccessModule fam, ClassHandlerFactory chf) throws DebugException {
		super(typeAsIJavaType, fam, chf);
	}

	public boolean isPlain() {
		return true;
	}

	@Override
	public String toString() {
		return getName();
	}
	
	public Iterator<FeatureHandler> iterator() {
		return EmptyIterator.create();
	}

	@Override
	public FieldHandler getField(String name) throws NoSuchFieldException {
		// With debugging enabled the error names the missing "type.field"; otherwise the shared
		// unsupported-field error is thrown.
		if (getFeatureAccessModule().isDebuggingEnabled()) {
			throw new  NoSuchFieldException(getName() + "."+ name);
		}
		throw FeatureErrors.UNSUPPORTED_FIELD;
	}

	@Override
	public boolean isAssignableFrom(ClassHandler rhsClass) {
		// Only an identical name counts, so no widening applies, e.g. int is not assignable from
		// short here.
		return getName().equals(rhsClass.getName());
	}
	
	@Override
	public boolean isInstance(Object obj) {
		if (obj instanceof IJavaValue) {
			try {
				// Compares JVM type signatures, e.g. an int value has "I"; any object that is not
				// a debug value yields false.
				String runtimeClassName = ((IJavaValue) obj).getSignature();
				String HkgClassname = getClassType().getSignature();
				return HkgClassname.equals(runtimeClassName);
			} catch (DebugException e) {
				throw new IllegalStateException(e);
			}
		}
		return false;
	}

}
