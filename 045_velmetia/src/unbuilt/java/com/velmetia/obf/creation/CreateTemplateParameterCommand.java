/*
 * Adds a classifier template parameter to a template signature. The parameter gets a new owned
 * class as its parametered element, named after the supplied name, or "Type" when none is given.
 */
package com.velmetia.obf.creation;

import com.velmetia.obf.commands.RequestCommandBase;
import com.velmetia.obf.config.ElementTypes;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.uml.diagrams.classifier.ClassifierDiagramModel;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

public class CreateTemplateParameterCommand extends RequestCommandBase<TemplateParameter> {
    private final ClassifierDiagramModel classifier;
    private final String name;

    public CreateTemplateParameterCommand(DiagramEditor editingDomain, ClassifierDiagramModel classifier, String name) {
        super(Messages.CreateTemplateParameterCommand_0, editingDomain, ElementTypes.TEMPLATE_PARAMETER);
        
        this.classifier = classifier;
        this.name = name;
    }

    @Override
    public void doExecute() {
        // The diagram model passed in must resolve to a TemplateSignature; the parameter is
        // created directly in that signature using the ClassifierTemplateParameter EClass.
        TemplateParameter parameter = ((TemplateSignature) getEditingDomain().resolve(classifier))
                .createOwnedParameter(UMLPackage.eINSTANCE.getClassifierTemplateParameter());
        
        Class template = UMLFactory.eINSTANCE.createClass();
        template.setName(name != null ? name : "Type"); //$NON-NLS-1$
        
        // The class is owned by the parameter itself, not by any package.
        parameter.setOwnedParameteredElement(template);
        
        setCreatedElement(parameter);
    }
}
