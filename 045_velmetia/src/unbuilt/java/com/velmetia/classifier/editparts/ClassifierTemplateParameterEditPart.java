/*
 * Edit part for a classifier template parameter that answers a TemplateSignature adapter request
 * with the parameter's signature and passes other keys to TemplateParameterEditPart.
 */
package com.velmetia.classifier.editparts;

import org.eclipse.uml2.uml.ClassifierTemplateParameter;
import org.eclipse.uml2.uml.TemplateSignature;

public class ClassifierTemplateParameterEditPart extends TemplateParameterEditPart {

    @Override
    public Object getAdapter(@SuppressWarnings("rawtypes") Class key) {

        if (TemplateSignature.class == key) {
            return ((ClassifierTemplateParameter) getUmlElement()).getSignature();
        }
        return super.getAdapter(key);
    }
}
