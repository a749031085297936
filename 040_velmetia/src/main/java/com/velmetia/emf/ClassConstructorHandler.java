/*
 * Stands for the no-argument constructor of an EMF class handler: newInstance ignores its
 * arguments and delegates to the owner's newInstance, wrapping each of the three checked
 * exceptions in InvocationException. It reports zero parameters, public visibility and no
 * annotations, and it takes its name from the owner's simple name.
 */
package com.velmetia.emf;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.ConstructorHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;
import java.util.Collections;

import java.util.Iterator;

public class ClassConstructorHandler implements ConstructorHandler {
	
	/**
	 * The constructor accepts only ClassHandlerImpl, but the field is kept as the general
	 * ClassHandler type.
	 */
	private ClassHandler owner;

	public ClassConstructorHandler(ClassHandlerImpl owner) {
		this.owner = owner;
	}

	public Object newInstance(Object... args) throws InvocationException {
		try {
		    // Any arguments passed in are not forwarded.
		    return owner.newInstance();
		} catch (IllegalAccessException e) {
		    throw new InvocationException(e);
		} catch (InstantiationException e) {
		    throw new InvocationException(e);
		} catch (NoSuchMethodException e) {
		    throw new InvocationException(e);
		} 
	}

	public String[] getParameterTypes() {
		return AbstractEClassHandler.EMPTY_NAMES;
	}

	public Iterator<ClassHandler> iteratorOfParameterTypes() {
		return Collections.emptyIterator();
	}

	public Iterator<String> iteratorOfParameterNames() throws UnsupportedOperationException {
		return Collections.emptyIterator();
	}

	public int sizeOfParameterTypes() {
		return 0;
	}

	public ClassHandler getClassHandler() {
		return owner;
	}

	public String getName() {
		return owner.getSimpleName();
	}

	public ClassHandler getType() {
		return owner;
	}

	public Visibility getVisibility() {
		return Visibility.PUBLIC;
	}

	public boolean isStatic() {
		return false;
	}

	public Iterator<? extends FeatureHandler> iteratorOfOverriddenFeatures() {
		return Collections.emptyIterator();
	}

	public Iterator<Annotation> iteratorOfAnnotations() {
		return Collections.emptyIterator();
	}

	public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
		return Collections.emptyIterator();
	}

	public String getSignature() {
        // The signature is built from the owner's simple name and the empty parameter type array.
        return AbstractClassHandler.MethodSignature.formatCall(getName(), getParameterTypes());
    }

}
