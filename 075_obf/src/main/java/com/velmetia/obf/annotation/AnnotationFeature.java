package com.velmetia.obf.annotation;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.obf.accessor.ClassAccessorFactory;
import com.velmetia.obf.accessor.ObjectAccessor;
import com.velmetia.obf.context.AccessContext;
import com.velmetia.obf.context.AccessOptions;
import com.velmetia.obf.context.FeatureValue;
import com.velmetia.obf.context.Scope;
import com.velmetia.obf.edit.handler.EditException;
import com.velmetia.obf.isolation.Isolation;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

public class AnnotationFeature extends ClassAccessorFactory {

	private final class AnnotationContainerAccessor extends ObjectAccessor {

		private AnnotationContainerAccessor(ClassHandler container) {
			super(container);
		}

		protected Object findOrCreate(AccessContext context,
				AccessOptions request, Scope parent) throws Exception {
			// Only a request with exactly two feature values, the container and the name, is
			// resolved; any other count yields null.
			if(getFeatureValues().size() != 2) {
				return null;
			}
			//We need to get the annotation parent
			//It can only be an element or annotation parameter.
			//For an element, iterate that parents set and select the annotation with the correct "name". Create if does not exists.
			//Then attach to field.
			FeatureValue entry = (FeatureValue) getFeatureValues().get("eContainer");
			EObject annotationParent = (EObject) entry.getValue();
			ClassHandler parentClass = null;
			boolean isElement = false;
			if(annotationParent instanceof Element) {
				isElement = true;
				parentClass = AnnotationFeature.this.getFeatureAccessModule().getClassHandler("UMLLabProfile::Annotations");
			} else {
				//This coule be a parameter
				parentClass = AnnotationFeature.this.getFeatureAccessModule().getClassHandler("UMLLabProfile::AnnotationParameter");
				// A parent that is not an Element must be an AnnotationParameter; anything else
				// yields null.
				if(! parentClass.isInstance(annotationParent)) {
					//Illegal
					return null;
				}
			}
			FieldHandler usingAnnotations = parentClass.getField("annotations");
			FieldHandler nameField = getTargetClass().getField(AnnotationFeature.NAME_FEATURE);
			String desiredName = resolveString(AnnotationFeature.NAME_FEATURE, context, parent.getEnvironment());
			if(desiredName == null) {
				return null;
			}
			// Only element parents are searched for an existing annotation; under a parameter a
			// new annotation is always created.
			if(isElement) {
				@SuppressWarnings("unchecked")
				Iterator<EObject> existingAnnotations = (Iterator<EObject>) usingAnnotations.read(annotationParent);
				while(existingAnnotations != null && existingAnnotations.hasNext()) {
					EObject annotation = (EObject) existingAnnotations.next();
					String annotationName = (String) nameField.read(annotation);
					// The first annotation whose name equals the desired name is reused; unnamed
					// ones never match.
					if(annotationName != null && annotationName.equals(desiredName)) {
						return annotation;
					}
				}
			}

			EObject newAnnotation = (EObject) getTargetClass().newInstance();
			try {
				// The annotation is attached before it is named. An EditException from either step
				// yields null instead of propagating.
				usingAnnotations.alter(annotationParent, null, null, newAnnotation);
				nameField.alter(newAnnotation, null, null, desiredName);
			} catch(EditException e) {
				return null;
			}
			return newAnnotation;
		}

		/**
		 * Only the name and the container are accepted as features for this accessor.
		 */
		public boolean supportsFeature(String featureName) {
			if(featureName.equals(AnnotationFeature.NAME_FEATURE)) {
				return true;
			} else if(featureName.equals("eContainer")) {
				return true;
			}
			return false;
		}

	}
	
	public AnnotationFeature() {
		super("UMLLabProfile::Annotation", false);
	}
	
	public Object createHandler(ClassHandler container, Isolation isolation, AccessContext context) {
		return new AnnotationContainerAccessor(container);
	}
}
