/*
 * Gives a diagram classifier a new redefinable template signature. The signature holds one
 * classifier template parameter whose owned parametered element is a new class, named by the
 * caller or 'T' when the name is null. The signature is built in full before it is attached, as
 * the last step, to the UML classifier resolved from the node.
 */
package com.velmetia.obf.modelcommands;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

public class CreateTemplateSignatureCommand extends ElementCommand<TemplateSignature>
{
	private final Classifier2 ownerClassifier;
	private final String name;

	public CreateTemplateSignatureCommand(final DiagramEditor ed, final Classifier2 ownerClassifier, final String name)
	{
		super(Messages.CreateTemplateSignatureCommand_0, ed, ElementTypeIcons.templateSignatureIcon, ownerClassifier);
		this.ownerClassifier = ownerClassifier;
		this.name = name;
	}

	public void doExecute()
	{
		// The signature is created without a container and set as the result first. It joins the
		// model only at setOwnedTemplateSignature, which replaces any signature the classifier
		// already owned.
		final TemplateSignature o = UMLFactory.eINSTANCE.createRedefinableTemplateSignature();
		setResult(o);
		
		final TemplateParameter p = o.createOwnedParameter(UMLPackage.eINSTANCE.getClassifierTemplateParameter());
		// Passing the Class metaclass makes the created parametered element a UML Class, so the
		// cast holds.
		final org.eclipse.uml2.uml.Class eleType = (org.eclipse.uml2.uml.Class)p.createOwnedParameteredElement(UMLPackage.eINSTANCE.getClass_());
		eleType.setName(name == null ? "T" : name); //$NON-NLS-1$
		
		// The node's model element must resolve to a Classifier for this cast to succeed.
		final Classifier umlClassifier = (Classifier) UmlLabPlugin.resolve(ownerClassifier.getModelElement());
		umlClassifier.setOwnedTemplateSignature(o);
	}
}
