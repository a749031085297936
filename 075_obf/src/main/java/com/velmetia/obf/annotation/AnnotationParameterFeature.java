package com.velmetia.obf.annotation;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.obf.accessor.ClassAccessorFactory;
import com.velmetia.obf.accessor.ObjectAccessor;
import com.velmetia.obf.context.AccessContext;
import com.velmetia.obf.context.AccessOptions;
import com.velmetia.obf.context.FeatureValue;
import com.velmetia.obf.context.Scope;
import com.velmetia.obf.isolation.Isolation;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;

public class AnnotationParameterFeature extends ClassAccessorFactory {
	
	private final class AnnotationParameterAccessor extends ObjectAccessor {

		private AnnotationParameterAccessor(ClassHandler container) {
			super(container);
		}

		protected Object findOrCreate(AccessContext context,
				AccessOptions request, Scope parent) throws Exception {
			Object entry =  getFeatureValues().get("eContainer");
			// Without a container value there is nothing to search or attach to.
			if(entry == null) {
				return null;
			}
			EObject annotation = (EObject) ((FeatureValue) entry).getValue();
			ClassHandler parentClass = null;
			parentClass = AnnotationParameterFeature.this.getFeatureAccessModule().getClassHandler("UMLLabProfile::Annotation");
			if(! parentClass.isInstance(annotation)) {
				//Illegal
				return null;
			}
			FieldHandler usingParameter = parentClass.getField("annotationParameters");
			FieldHandler nameField = getTargetClass().getField(AnnotationParameterFeature.NAME_FEATURE);
			String desiredName = null;
			// Two values are taken as container plus name. Fewer means an unnamed request, allowed
			// only with CREATE_UNNAMED.
			if(getFeatureValues().size() == 2) {
				desiredName = resolveString(AnnotationParameterFeature.NAME_FEATURE, context, parent.getEnvironment());
			} else {
				if(! request.isSet(AccessOptions.CREATE_UNNAMED)) {
					//Not allowed to create one since the name is not given. 
					return null;
				}
				//Otherwise, reuse an existing parameter or create a new one. 
			}
			@SuppressWarnings("unchecked")
			Iterator<EObject> existingParameters = (Iterator<EObject>) usingParameter.read(annotation);
			while(existingParameters != null && existingParameters.hasNext()) {
				EObject parameter = (EObject) existingParameters.next();
				String parameterName = (String) nameField.read(parameter); 
				if(desiredName != null) {
					if(parameterName != null && parameterName.equals(desiredName)) {
						return parameter;
					}
				} else {
					// For an unnamed request the first parameter decides. It is returned if it is
					// unnamed or the only one. For [named, unnamed] the result is null.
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
			EObject newParameter = (EObject) getTargetClass().newInstance();
			// Unnamed requests get here only when the annotation has no parameters. Exceptions
			// from alter propagate to the caller.
			usingParameter.alter(annotation, null, null, newParameter);
			// An unnamed parameter is left without a name value.
			if(desiredName != null) {
				nameField.alter(newParameter, null, null, desiredName);
			}
			return newParameter;
		}

		public boolean supportsFeature(String featureName) {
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

	public Object createHandler(ClassHandler container, Isolation isolation, AccessContext context) {
		return new AnnotationParameterAccessor(container);
	}	
}
