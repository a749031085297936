/*
 * Adapts edit parts to model-level objects. A qualifier set edit part becomes a collection of the
 * properties its children show. A classifier template parameter edit part becomes the template
 * signature that owns its parameter. getAdapter returns the object itself when its runtime class
 * is exactly the requested type, and otherwise delegates to the public static adaptObject.
 */
package com.velmetia.obf.adapters;

import com.velmetia.classifier.editparts.ClassifierTemplateParameterEditPart;
import com.velmetia.classifier.editparts.ParameterSetEditPart;
import com.velmetia.classifier.editparts.QualifiersEditPart;
import com.velmetia.obf.adaptable.ElementAdapterKey;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.gef.EditPart;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateSignature;

public class ModelElementAdapterFactory implements IAdapterFactory {

	private static final Class<?>[] adapterList = new Class[] { ElementAdapterKey.class };

	public Object getAdapter(Object adaptableObject, Class adapterType) {
		// Only an exact class match counts; an instance of a subclass of the requested type falls
		// through to adaptObject.
		if (adaptableObject != null && adaptableObject.getClass() == adapterType) {
			return adaptableObject;
		}
		return adaptObject(adaptableObject, adapterType);
	}

	public static Object adaptObject(Object adaptableObject, Class<?> adapterType) {
		if (adapterType == ElementAdapterKey.class) {
			// adapter factory call for the collection
			if (adaptableObject instanceof QualifiersEditPart) {
				QualifiersEditPart qualifierSet = (QualifiersEditPart) adaptableObject;
				PropertyCollection col = new PropertyCollection();
				for(Object child : qualifierSet.getChildren()) {
					// Children of other types, or children whose model element is not a Property,
					// are left out, so the collection can be empty.
					if(child instanceof ParameterSetEditPart) {
						Object element = DiagramUtils.getModelElementOf((ParameterSetEditPart) child);
						if (element instanceof Property) {
							col.add((Property) element);
						}
					}
				}
				return col;
			}
		} else if (adaptableObject instanceof EditPart) {

			if (adapterType == TemplateSignature.class) {
				if (adaptableObject instanceof ClassifierTemplateParameterEditPart) {
					ClassifierTemplateParameterEditPart templateParamEditPart = (ClassifierTemplateParameterEditPart) adaptableObject;  
									
					TemplateParameter templateParameter = (TemplateParameter) templateParamEditPart.getTemplateParameter();
					TemplateSignature signature = templateParameter.getSignature();
					return signature;
				}

			}
		}
		// Any other combination of object and adapter type returns null.
		return null;
	}

	public Class<?>[] getAdapterList() {
		return adapterList;
	}

}
