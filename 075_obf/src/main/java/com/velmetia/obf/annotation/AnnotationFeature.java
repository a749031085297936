package com.velmetia.obf.annotation;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.TypeMatcher;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.features.error.InvocationException;
import com.velmetia.ast.Variable;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

public class AnnotationFeature extends TypeMatcher {

	private final class AnnotationContainerAccessor extends ElementBinding {

		private AnnotationContainerAccessor(ClassHandler container) {
			super(container);
		}

		protected Object compute(InfoNode context,
				LoadState request, ResolverContext parent) throws Exception {
			// Only a request with exactly two feature values, the container and the name, is
			// resolved; any other count yields null.
			if(getValues().size() != 2) {
				return null;
			}
			//We need to get the annotation parent
			//It can only be an element or annotation parameter.
			//For an element, iterate that parents set and select the annotation with the correct "name". Create if does not exists.
			//Then attach to field.
			ObjectValue entry = (ObjectValue) getValues().get("eContainer");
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
			FieldHandler nameField = getHandler().getField(AnnotationFeature.NAME_FEATURE);
			String desiredName = getStringValue(AnnotationFeature.NAME_FEATURE, context, parent.getReporter());
			if(desiredName == null) {
				return null;
			}
			// Only element parents are searched for an existing annotation; under a parameter a
			// new annotation is always created.
			if(isElement) {
				@SuppressWarnings("unchecked")
				Iterator<EObject> existingAnnotations = (Iterator<EObject>) usingAnnotations.read(annotationParent);
				while(existingAnnotations != null && existingAnnotations.hasNext()) {
					EObject annotation = existingAnnotations.next();
					String annotationName = (String) nameField.read(annotation);
					// The first annotation whose name equals the desired name is reused; unnamed
					// ones never match.
					if(annotationName != null && annotationName.equals(desiredName)) {
						return annotation;
					}
				}
			}

			EObject newAnnotation = (EObject) getHandler().newInstance();
			try {
				// The annotation is attached before it is named. An InvocationException from either step
				// yields null instead of propagating.
				usingAnnotations.alter(annotationParent, null, null, newAnnotation);
				nameField.alter(newAnnotation, null, null, desiredName);
			} catch(InvocationException e) {
				return null;
			}
			return newAnnotation;
		}

		/**
		 * Only the name and the container are accepted as features for this accessor.
		 */
		public boolean accepts(String featureName) {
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
	
	public Object createHandler(ClassHandler container, Variable isolation, InfoNode context) {
		return new AnnotationContainerAccessor(container);
	}
}
