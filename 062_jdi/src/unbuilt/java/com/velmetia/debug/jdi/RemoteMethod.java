/*
 * Debug element that pairs a JDI Method with the reference type it belongs to and, optionally, the
 * object it is bound to. The modifier queries delegate directly to the JDI method. getJavaType
 * turns the method's return type into an Eclipse IJavaType for the same debug target.
 */
package com.velmetia.debug.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugElement;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.eclipse.jdt.internal.debug.core.model.JDIType;

public class RemoteMethod extends JDIDebugElement implements TypedModifiers {

	private Method fMethod;
	private ObjectReference objectReference;
	private ReferenceType referenceType;

	/**
	 * The reference type is taken from the object's runtime type; the cast holds because the type
	 * of an object reference is always a reference type in JDI.
	 */
	public RemoteMethod(JDIDebugTarget target, Method fMethod,
			ObjectReference objectReference) {
		super(target);
		this.fMethod = fMethod;
		this.objectReference = objectReference;
		this.referenceType = (ReferenceType) objectReference.type();
	}

	/**
	 * Built without an object, so getObjectReference returns null for instances made here.
	 */
	public RemoteMethod(JDIDebugTarget target, Method fMethod,
			ReferenceType remoteReferenceType) {
		super(target);
		this.fMethod = fMethod;
		this.referenceType = remoteReferenceType;
	}
	

	/**
	 * Each modifier query reads the wrapped JDI Method directly.
	 */
	public boolean isFinal() throws DebugException {
		return getJdiMethod().isFinal();
	}

	public boolean isPackagePrivate() throws DebugException {
		return getJdiMethod().isPackagePrivate();
	}

	public boolean isPrivate() throws DebugException {
		return getJdiMethod().isPrivate();
	}

	public boolean isProtected() throws DebugException {
		return getJdiMethod().isProtected();
	}

	public boolean isPublic() throws DebugException {
		return getJdiMethod().isPublic();
	}

	public boolean isStatic() throws DebugException {
		return getJdiMethod().isStatic();
	}
	public boolean isSynthetic() throws DebugException {
		return getJdiMethod().isSynthetic();
	}
	public boolean isAbstract() throws DebugException {
		return getJdiMethod().isAbstract();
	}

	public Method getJdiMethod() {
		return fMethod;
	}
	
	public ObjectReference getObjectReference() {
		return objectReference;
	}

	public ReferenceType getReferenceType() {
		return referenceType;
	}

	/**
	 * JDI's returnType throws ClassNotLoadedException when the return type's class is not yet
	 * loaded in the target VM; because this method declares only DebugException, that exception is
	 * wrapped.
	 */
	public IJavaType getJavaType() throws DebugException {
		try {
			return JDIType.createType((JDIDebugTarget) getDebugTarget(),
					getJdiMethod().returnType());
		} catch (ClassNotLoadedException e) {
			throw new DebugRuntimeException(e);
		}
	}
	
}
