/*
 * Exposes a JDI method of the debugged VM as a JDT debug element, answering modifier queries
 * straight from the JDI method. Its Java type is the method's return type. It is bound either to
 * an object receiver, from which the reference type is taken, or to a reference type alone.
 */
package com.velmetia.debug.js;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugElement;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.eclipse.jdt.internal.debug.core.model.JDIType;

public class MethodWrapper extends JDIDebugElement implements TypedModifiers  {
	private Method method;
	private ObjectReference objectReference;
	private ReferenceType referenceType;
	public MethodWrapper(JDIDebugTarget debugTargrr, Method jdiMethod, ObjectReference objectRef) {
		super(debugTargrr);
		method = jdiMethod;
		objectReference = objectRef;
		// The reference type is the receiver's runtime type, which may be a subclass of the class
		// that declares the method.
		referenceType = (ReferenceType) objectReference.type();
	}

	/**
	 * Used without a receiver; getObjectReference then returns null.
	 */
	public MethodWrapper(JDIDebugTarget jdiDebugTarget, Method jdiMethod, ReferenceType referenceType) {
		super(jdiDebugTarget);
		method = jdiMethod;
		this.referenceType = referenceType;
	}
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

	@Override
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
		return method;
	}

	public ObjectReference getObjectReference() {
		return objectReference;
	}

	public ReferenceType getReferenceType() {
		return referenceType;
	}

	/** Returns the method's return type. */
	@Override
	public IJavaType getJavaType() throws DebugException {
		// ClassNotLoadedException means the return type's class is not yet loaded in the target
		// VM; it leaves as an unchecked DebugWrapperException.
		try {
			return JDIType.createType((JDIDebugTarget) getDebugTarget(),
					getJdiMethod().returnType());
		} catch (ClassNotLoadedException e) {
			throw new DebugWrapperException(e);
		}
	}
}
