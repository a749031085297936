/*
 * Reads and writes a single field of an object in the debugged VM. Writes wrap the new value for
 * the target VM. Collection fields are then changed through their remote add or remove methods,
 * and other fields are set directly. If that raises a DebugException, the value goes to a
 * field-type constructor taking the value's type, and the new object is stored instead. The field
 * type comes from the declared reference type name when a handler is found, otherwise from the JDI
 * signature.
 */
package com.velmetia.debug.js;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.error.InvocationException;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaFieldVariable;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDIReferenceType;

public class FieldValueAccessor extends AbstractFieldHandler implements FieldHandler {
	FieldValueAccessor(String fieldName, JdiClassHandler owner) throws NoSuchFieldException {
		super(fieldName, owner);
	}

	@Override
	public void writeField(IJavaFieldVariable javaFieldVariable, Object instance, Object oldVal, Object newVal)
			throws ClassNotFoundException, NoSuchMethodException, DebugException {

		// Wrapped before the try block, so a null new value is wrapped even on the collection
		// path, where only the old value is used.
		IJavaValue unwrapped = wrapValue(newVal);
			try {
				// collection fields are updated through add/remove, other fields are set directly
				IValue javaValue = javaFieldVariable.getValue();
				FeatureAccessModule featureAccessModule = getOwnerAccessModule().getFeatureAccessModule();
				ClassHandler collectionHandler =
						featureAccessModule.getClassHandler(Collection.class.getName());
				if (collectionHandler.isAssignableFrom(getType())) {
					// A non-null new value is only added, never paired with removing the old one;
					// the old value is removed only when the new one is null.
					if (newVal!=null) {
						collectionHandler.getMethod("add", Object.class.getName()).invoke(javaValue, unwrapped);
					} else if (oldVal!=null) {
						IJavaValue unwrappedOld = wrapValue(oldVal);
						collectionHandler.getMethod("remove", Object.class.getName()).invoke(javaValue, unwrappedOld);
					}
				} else {
					javaFieldVariable.setValue(unwrapped);
				}
			} catch(DebugException dbgex){
				// the value does not fit the field: wrap it with a constructor of the field type
				String unwrappedName = getOwnerAccessModule().getFactory().getClassHandler(unwrapped).getName();
				// The constructor is chosen by the wrapped value's type name, so storing a String
				// needs a field-type constructor taking java.lang.String.
				Object singleton = getType().getConstructor(unwrappedName).newInstance(unwrapped);
				javaFieldVariable.setValue((IJavaValue)singleton);
			}
	}

	public final Object read(Object instance) throws UnsupportedOperationException {
		try {
			return unwrapValue(getOwnerAccessModule().getFeatureAccessModule(), getFieldValue(instance));
		} catch (Exception e) {
			throw new InvocationException(e);
		}
	}

	@Override
	protected ClassHandler computeType() {
		ClassHandler type = findDeclaredClassHandler();
		// A null handler for the declared name falls through to the signature-based lookup below.
		if (type!=null) {
			return type;
		}

		try {
			String signature = getFieldVariable().getSignature();
			String typeName = JDIReferenceType.getTypeName(signature);
			return TypeNames.findClassHandler(getOwnerAccessModule(), typeName);
		} catch (Exception e) {
			throw new DebugWrapperException(e);
		}
	}

	private ClassHandler findDeclaredClassHandler() {
		try {
			String declaredSimpleTypeName = getFieldVariable().getReferenceTypeName();
			String declaredTypeName = resolveSimpleType(declaredSimpleTypeName);
			return declaredTypeName==null ? null :
					TypeNames.findClassHandler(getOwnerAccessModule(), declaredTypeName);
		} catch ( DebugException e) {
			throw new DebugWrapperException(e);
		}
	}

	@Override
	protected String resolveSimpleType(String declaringType) {
		return declaringType;
	}

	@Override
	protected String resolveGenericType(String declaringType) {
		// The group runs from the first '<' to the last '>': "List<String>" gives "String". A
		// non-generic name gives null.
		Pattern pattern = Pattern.compile( ".*?<(.*)>.*");
		Matcher matcher = pattern.matcher(declaringType);
		if (matcher.find()) {
			return matcher.group(1);
		} else {
			return null;
		}
	}
}
