/*
 * Wraps a field handler of a stereotype so that values live on the stereotype application rather
 * than on the UML element passed in. Value access goes through findStereotypeApplication, which
 * finds the application of this stereotype or of a substereotype and, when asked to, applies the
 * profile and the stereotype first. Reads never apply anything, while alter does, so writing to an
 * element without the stereotype stereotypes it. Metadata calls forward to the delegate, and
 * reference queries answer null or false when the delegate is not a ReferenceHandler.
 */
package com.velmetia.obf.jz;

import com.velmetia.features.Adornment;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.ReferenceHandler;
import com.velmetia.features.ReferenceKind;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;
import com.velmetia.obf.ecore.EcoreFieldHandler;
import com.velmetia.obf.pg.ChainedIterator;
import com.velmetia.obf.pg.SingleValueIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.util.UMLUtil;

public class StereotypeFieldHandler implements FieldHandler, ReferenceHandler {

	/**
	 * The wrapped handler; its own value methods run against the stereotype application rather
	 * than the element.
	 */
	protected final FieldHandler delegate;
	
	public StereotypeFieldHandler(FieldHandler delegate) {
		this.delegate = delegate;
	}

	/* Overridden. */
	public void alter(Object annotatedObject, Object collection, Object value,
			Object newValue) throws UnsupportedOperationException, InvocationException {
		// Mandatory lookup: a missing application is created here, or a StereotypeException is
		// thrown.
		EObject stereotype = findStereotypeApplication((EObject) annotatedObject, true);
		delegate.alter(stereotype, collection, value, newValue);
	}

	/* Overridden. */
	public Object read(Object annotatedObject) throws UnsupportedOperationException {
		// Non-mandatory, so reading leaves the element unchanged.
		EObject stereotype = findStereotypeApplication((EObject) annotatedObject, false);
		// When no application exists, nothing is applied. An EcoreFieldHandler delegate reports its default value;
		// any other delegate yields null.
		if (stereotype == null)
			if (delegate instanceof EcoreFieldHandler)
				return ((EcoreFieldHandler) delegate).getEStructuralFeature().getDefaultValue();
			else
				return null;
		return delegate.read(stereotype);
	}

	/**
	 * Maps an object to the EObject that holds this field's values. With mandatory set, a missing
	 * application is created; otherwise an element lacking it yields null.
	 */
	protected EObject findStereotypeApplication(EObject annotatedObject, boolean mandatory) {
		ClassHandler stereoHandler = getClassHandler();
		// Only a stereotype-owned field has a stereotype to look for; other owners take the branch
		// at the end.
		if (stereoHandler instanceof StereotypeClassHandler) {
			StereotypeClassHandler handler = (StereotypeClassHandler) stereoHandler;
			// getStereotype resolves a proxy stereotype before it is compared below.
			Stereotype stereotype = handler.getStereotype();
			if (annotatedObject instanceof Element) {
				Element element = (Element) annotatedObject;
				// The same stereotype is applied itself:
	        	EObject stereoApp = element.getStereotypeApplication(stereotype);
				// Maybe a stereotype attribute/reference is defined in
				// a super stereotype (note: this stereotype is a super
				// to the maybe present stereotype-app:
				if (stereoApp == null) {
				    // Searches each applied stereotype's stereotype ancestors breadth-first. For
				    // example, with B extends A applied and this handler for A, the queue goes [B]
				    // then [A]; A matches, and the application of B is returned, since it carries
				    // A's attributes.
				    for (Iterator s = element.getAppliedStereotypes().iterator(); s.hasNext();) {
				        Stereotype applied = (Stereotype) s.next();
				        List<Classifier> parents = new ArrayList<Classifier>();
				        parents.add(applied);
				        boolean found = false;
				        do {
				            // The cast holds because only Stereotype superclasses are queued.
				            Stereotype it = (Stereotype) parents.remove(0);
				            if (it.equals(stereotype)) {
				            	stereoApp = element.getStereotypeApplication(applied);
				            	found = true;
				            	break;
				            }
				            for (Iterator i = it.getSuperClasses().iterator(); i.hasNext();) {
				            	org.eclipse.uml2.uml.Class clazz = (org.eclipse.uml2.uml.Class) i.next();
				            	if (clazz instanceof Stereotype)
				            		parents.add((Stereotype) clazz);
				            }
				        } while (!parents.isEmpty());
				        // Stops at the first applied stereotype that has this one in its ancestry.
				        if (found)
				        	break;
				    }
				}
				// If mandatory and no such stereotype was applied yet,
				// we are going to apply it:
	        	if (stereoApp == null && mandatory) {
	        		// Create on demand. Care for profile:
	        		UmlHelper.applyClassProfile(stereotype.getDefinition(), element);
	        		// Apply the stereotype:
	        		if (stereotype.isAbstract())
	        			throw new StereotypeException("Cannot create abstract stereotype "
	        										  +	stereotype.getName() + " on demand.");
	        		// Checked after the profile is applied; if the element still cannot take the
	        		// stereotype, no application is created.
	        		if (!element.isStereotypeApplicable(stereotype))
	        			throw new StereotypeException("Cannot apply stereotype "
	        										  +	stereotype.getName() + " on demand.");
	        		// applyStereotype returns the new application, which becomes the value holder.
	        		stereoApp = element.applyStereotype(stereotype);
	        	}
	        	return stereoApp;
	        }
			// Objects that are not UML elements serve as the value holder themselves.
			return annotatedObject;
		}
		// For other owners, the base element of the object is looked up; a classifier is replaced
		// by its EClassifier, and anything else passes through unchanged.
		Element element = UMLUtil.getBaseElement(annotatedObject);
		if (element instanceof Classifier)
			return UmlHelper.findEClassifier((Classifier) element);
		return annotatedObject;
	}

	/**
	 * Exception is thrown if there is a problem with stereotypes on 
	 * a requested {@link EObject}.
	 */
	public static class StereotypeException extends IllegalStateException {

		public StereotypeException() {
			super();
		}

		public StereotypeException(String message, Throwable cause) {
			super(message, cause);
		}

		public StereotypeException(String s) {
			super(s);
		}

		public StereotypeException(Throwable cause) {
			super(cause);
		}

	}

	/* Overridden. */
	public boolean isReadOnly() {
		return delegate.isReadOnly();
	}
	
	/* Overridden. */
	public Boolean isTransient() {
		return delegate.isTransient();
	}

	/* Overridden. */
	public Iterator<MethodHandler> iteratorOfDeclaredAccessMethods() {
		return delegate.iteratorOfDeclaredAccessMethods();
	}

	/* Overridden. */
	public Iterator<FieldHandler> iteratorOfOverriddenFeatures() {
        // Lists the delegate itself first and then the features it overrides, so callers see the
        // wrapped field as overridden by this wrapper.
        SingleValueIterator own = new SingleValueIterator(delegate);
        Iterator overridden = delegate.iteratorOfOverriddenFeatures();
        ChainedIterator chain = new ChainedIterator(new Iterator[] {});
        chain.append(own);
        chain.append(overridden);
        return chain;
	}
	
	/* Overridden. */
	public void setTransient(boolean isTransient) {
		delegate.setTransient(isTransient);
   }
	
	/* Overridden. */
	public ClassHandler getClassHandler() {
		return delegate.getClassHandler();
	}

	/* Overridden. */
	public String getName() {
		return delegate.getName();
	}

	/* Overridden. */
	public ClassHandler getType() {
		return delegate.getType();
	}

	/* Overridden. */
	public Visibility getVisibility() {
		return delegate.getVisibility();
	}

	/* Overridden. */
	public boolean isStatic() {
		return delegate.isStatic();
	}

	/* Overridden. */
	public Iterator<Annotation> iteratorOfAnnotations() {
		return delegate.iteratorOfAnnotations();
	}

	/* Overridden. */
	public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
		return delegate.iteratorOfDeclaredAnnotations();
	}

	/* Overridden. */
	public Adornment getAdornment() {
		// Reference metadata exists only on ReferenceHandler delegates; otherwise these methods
		// answer null, and isDerived answers false.
		if (delegate instanceof ReferenceHandler)
			return ((ReferenceHandler) delegate).getAdornment();
		return null;
	}

	/* Overridden. */
	public ReferenceHandler getAssociatedReference() {
		if (delegate instanceof ReferenceHandler)
			return ((ReferenceHandler) delegate).getAssociatedReference();
		return null;
	}

	/* Overridden. */
	public ReferenceKind getReferenceKind() {
		if (delegate instanceof ReferenceHandler)
			return ((ReferenceHandler) delegate).getReferenceKind();
		return null;
	}

	/* Overridden. */
	public boolean isDerived() {
		if (delegate instanceof ReferenceHandler)
			return ((ReferenceHandler) delegate).isDerived();
		return false;
	}

	/* Overridden. */
	public String toString() {
		// For example, a field count on handler Foo prints Stereotype-Field Foo.count.
		return "Stereotype-Field " + getClassHandler().getName() + "." + getName();
	}

	public FieldHandler getDelegate() {
		return delegate;
	}
}
