/*
 * Finds or creates the annotation parameter that a request describes inside a containing
 * annotation. compute takes the annotation from the "eContainer" value and checks that it is a
 * UMLLabProfile::Annotation. It then scans that annotation's "annotationParameters" for a match.
 * If nothing matches, it creates a new parameter, attaches it and, when a name is known, names it.
 */
package com.velmetia.obf.annotation;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.TypeMatcher;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.ast.Variable;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;

public class AnnotationParameterFeature extends TypeMatcher {
	
	private final class AnnotationParameterAccessor extends ElementBinding {

		private AnnotationParameterAccessor(ClassHandler container) {
			super(container);
		}

		protected Object compute(InfoNode context,
				LoadState request, ResolverContext parent) throws Exception {
			Object entry =  getValues().get("eContainer");
			if(entry == null) {
				return null;
			}
			EObject annotation = (EObject) ((ObjectValue) entry).getValue();
			ClassHandler parentClass = null;
			parentClass = AnnotationParameterFeature.this.getFeatureAccessModule().getClassHandler("UMLLabProfile::Annotation");
			if(! parentClass.isInstance(annotation)) {
				//Illegal
				return null;
			}
			FieldHandler usingParameter = parentClass.getField("annotationParameters");
			FieldHandler nameField = getHandler().getField(AnnotationParameterFeature.NAME_FEATURE);
			String desiredName = null;
			// Two values are taken as container plus name. Fewer means an unnamed request, allowed
			// only after the SIMPLE load state.
			if(getValues().size() == 2) {
				desiredName = getStringValue(AnnotationParameterFeature.NAME_FEATURE, context, parent.getReporter());
			} else {
				// A nameless request at SIMPLE or an earlier load state returns null before
				// anything is searched or created.
				if(! request.isAfter(LoadState.SIMPLE)) {
					//Not allowed to create one since the name is not given. 
					return null;
				}
				//Otherwise, reuse an existing parameter or create a new one. 
			}
			@SuppressWarnings("unchecked")
			Iterator<EObject> existingParameters = (Iterator<EObject>) usingParameter.read(annotation);
			while(existingParameters != null && existingParameters.hasNext()) {
				EObject parameter = existingParameters.next();
				String parameterName = (String) nameField.read(parameter); 
				if(desiredName != null) {
					if(parameterName != null && parameterName.equals(desiredName)) {
						return parameter;
					}
				} else {
					// Without a name, only the first parameter is examined. For example, with
					// [unnamed] it is returned; with [named "a"] that one is returned; with [named
					// "a", unnamed] the result is null.
					if(parameterName == null) {
						return parameter;
					}
					if(existingParameters.hasNext()) {
						//A named parameter is only taken if it is the only one.
						return null;
					}
					return parameter;
				}
			}

			//When we get here no instance existed. 
			EObject newParameter = (EObject) getHandler().newInstance();
			// The new parameter is attached to the annotation before it is named; when no name is
			// known it stays unnamed.
			usingParameter.alter(annotation, null, null, newParameter);
			if(desiredName != null) {
				nameField.alter(newParameter, null, null, desiredName);
			}
			return newParameter;
		}

		public boolean accepts(String featureName) {
			if(featureName.equals(AnnotationParameterFeature.NAME_FEATURE)) {
				return true;
			} else if(featureName.equals("eContainer")) {
				return true;
			}
			return false;
		}

	}
	
	public AnnotationParameterFeature() {
		super("UMLLabProfile::AnnotationParameter", true);
	}

	public Object createHandler(ClassHandler container, Variable isolation, InfoNode context) {
		return new AnnotationParameterAccessor(container);
	}	
}
