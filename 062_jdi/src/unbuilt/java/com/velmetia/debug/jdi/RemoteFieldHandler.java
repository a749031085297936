/*
 * Field handler for an ordinary field of a remote object. read fetches the field value and
 * converts it. The field type comes from the field's reference type name, with the field signature
 * as a fallback. Assignment adds or removes elements when the field type is a Collection and calls
 * setValue otherwise; a failing setValue is retried with a value built through the field type's
 * constructor.
 */
package com.velmetia.debug.jdi;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ConstructorHandler;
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

public class RemoteFieldHandler extends AbstractFieldHandler implements
		FieldHandler {

	RemoteFieldHandler(String name, DebugModuleContext moduleContext)
			throws NoSuchFieldException {
		super(name, moduleContext);
	}

	/**
	 * Worked cases for a collection field: a non-null newObject X calls add(X); a null newObject
	 * with a non-null third argument Y calls remove(Y); if both are null, nothing happens.
	 */
	public void assignValue(IJavaFieldVariable variable,
			Object previousObject, Object object, Object newObject)
			throws ClassNotFoundException, NoSuchMethodException,
			DebugException {
		IJavaValue value = toJavaValue(newObject);
		try {
			IValue iv = variable.getValue();
			ClassHandler collection = this
					.getOwnerModule()
					.getFeatureAccessModule()
					.getClassHandler(Collection.class.getName());
			// The test is made against the field's resolved type from getType, not against the
			// value that was passed in.
			if (collection.isAssignableFrom(getType())) {
				if (newObject != null) {
					collection
							.getMethod("add",
									new String[] { Object.class.getName() })
							.invoke(iv, value);
				} else if (object != null) {
					IJavaValue value2 = toJavaValue(object);
					collection
							.getMethod("remove",
									new String[] { Object.class.getName() })
							.invoke(iv, value2);
				}
			} else {
				variable.setValue(value);
			}
		} catch (DebugException e) {
			// the value does not fit the field, so wrap it via the field type's constructor
			String typeName = this
					.getOwnerModule()
					.getModuleAccess()
					.getClassHandler(value)
					.getName();
			// Looks for a constructor of the field type that takes one parameter of the value's
			// own type, then stores the new instance in the field.
			ConstructorHandler constructor = getType().getConstructor(
					new String[] {typeName});
			IJavaValue newInstance = (IJavaValue) constructor
					.newInstance(value);
			variable
					.setValue(newInstance);
		}
	}

	/**
	 * Any failure while reading or converting is rethrown as InvocationException.
	 */
	public final Object read(Object owner) throws UnsupportedOperationException {
		try {
			return convertValue(this.getOwnerModule().getFeatureAccessModule(),
					readValue(owner));
		} catch (Exception e) {
			throw new InvocationException(e);
		}
	}

	protected ClassHandler resolveType() {
		// The handler for the reference type name comes first, and the signature is decoded only
		// when that gives null.
		ClassHandler type = getReferenceClassHandler();
		if (type != null)
			return type;

		try {
			String name = JDIReferenceType.getTypeName(this.getJdiField()
					.getSignature());
			return TypeNames.findClassHandler(getOwnerModule(), name);
		} catch (Exception e) {
			throw new DebugRuntimeException(e);
		}
	}

	private ClassHandler getReferenceClassHandler() {
		try {
			String referenceTypeName = this.getJdiField()
					.getReferenceTypeName();
			String resolveTypeName = resolveTypeName(referenceTypeName);
			// A resolveTypeName override that returns null sends resolution down the signature
			// path.
			if (resolveTypeName == null)
				return null;
			return TypeNames.findClassHandler(getOwnerModule(), resolveTypeName);
		} catch (DebugException e) {
			throw new DebugRuntimeException(e);
		}
	}
	
	protected String resolveTypeName(String name) {
		return name;
	}
	
	protected String resolveGenericTypeName(String typeName) {
		// Greedy capture between the first '<' and the last '>': java.util.List<java.lang.String>
		// gives java.lang.String, and java.util.Map<K,List<V>> gives K,List<V>.
		Matcher m = Pattern.compile(".*?<(.*)>.*").matcher(typeName);
		if(m.find()){
			return m.group(1);
		}
		return null;
	}
}
