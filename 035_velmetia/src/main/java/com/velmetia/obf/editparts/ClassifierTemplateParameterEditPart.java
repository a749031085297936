/*
 * Lets a classifier template parameter part be adapted to the TemplateSignature that owns its
 * parameter; all other adapter types go to the superclass.
 */
package com.velmetia.obf.editparts;

import org.eclipse.uml2.uml.ClassifierTemplateParameter;
import org.eclipse.uml2.uml.TemplateSignature;

public class ClassifierTemplateParameterEditPart extends TemplateParameterEditPart {
	@Override
	public Object getAdapter(Class type) {
		if (TemplateSignature.class == type) {
			return ((ClassifierTemplateParameter) getModelElement()).getSignature();
		}
		return super.getAdapter(type);
	}
}
