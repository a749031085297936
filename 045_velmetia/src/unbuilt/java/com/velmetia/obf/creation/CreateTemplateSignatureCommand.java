/*
 * Makes a classifier a template. It builds a redefinable template signature holding one classifier
 * template parameter, whose owned class is named after the given name, or "T" when none is given.
 * The signature is then installed on the model classifier behind the diagram element and recorded
 * as the created element.
 */
package com.velmetia.obf.creation;

import com.velmetia.obf.commands.RequestCommandBase;
import com.velmetia.obf.config.ElementTypes;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.uml.diagrams.classifier.ClassifierElement;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

public class CreateTemplateSignatureCommand extends RequestCommandBase<TemplateSignature> {
    private final ClassifierElement classifier;
    private final String name;

    public CreateTemplateSignatureCommand(DiagramEditor editingDomain, ClassifierElement classifier, String name) {
        super(Messages.CreateTemplateSignatureCommand_0, editingDomain, ElementTypes.TEMPLATE_SIGNATURE, classifier);
        
        this.classifier = classifier;
        this.name = name;
    }

    @Override
    public void doExecute() {
        /* Create a 'signature' element. */
        TemplateSignature signature = UMLFactory.eINSTANCE.createRedefinableTemplateSignature();
        
        // Recording happens first; the whole signature is built while detached and is attached to
        // the classifier only as the last step.
        setCreatedElement(signature);
        
        /* Add a template parameter mapped to a class named 'T' unless a name is given. */
        TemplateParameter templateParameter = signature.createOwnedParameter(UMLPackage.eINSTANCE
                        .getClassifierTemplateParameter());

        // Passing the Class EClass makes the parameter own a new Class, which is why the cast
        // holds.
        Class paramClass = (Class) templateParameter.createOwnedParameteredElement(UMLPackage.eINSTANCE.getClass_());
        
        paramClass.setName(name == null ? "T" : name); //$NON-NLS-1$
        
        /* Add to classifier. */
        ((Classifier) getEditingDomain().resolve(classifier)).setOwnedTemplateSignature(signature);
    }
}
