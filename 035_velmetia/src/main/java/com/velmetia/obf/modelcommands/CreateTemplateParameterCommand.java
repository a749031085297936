/*
 * At execution the owner diagram element is resolved to a UML template signature, which creates
 * and owns the new parameter. The class created here is handed to that parameter as its owned
 * parametered element, which makes the parameter its container. A null name falls back to 'Type'.
 */
package com.velmetia.obf.modelcommands;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.uml.diagrams.classifier.ParameterableElement;

import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Adds a classifier template parameter to the signature that the owner element shows, with a new class as its
 * parametered element.
 */
public class CreateTemplateParameterCommand extends ElementCommand<TemplateParameter>
{
	/**
	 * The diagram element whose model element must resolve to a TemplateSignature, or the cast in
	 * doExecute fails.
	 */
	private final ParameterableElement ownerElement;
	private final String name;

	public CreateTemplateParameterCommand(final DiagramEditor ed, final ParameterableElement ownerElement, final String name)
	{
		super(Messages.CreateTemplateParameterCommand_0, ed, ElementTypeIcons.templateParameterIcon);
		this.ownerElement = ownerElement;
		this.name = name;
	}

	public void doExecute()
	{
		final TemplateSignature ts = (TemplateSignature) UmlLabPlugin.resolve(ownerElement.getModelElement());
		// Passing the ClassifierTemplateParameter metaclass makes the parameter of that subtype,
		// already placed in the signature's owned parameters.
		final TemplateParameter o = ts.createOwnedParameter(UMLPackage.eINSTANCE.getClassifierTemplateParameter());
		
		// The class is created without a container; setOwnedParameteredElement below attaches it.
		final org.eclipse.uml2.uml.Class eleType = UMLFactory.eINSTANCE.createClass();
		eleType.setName(name == null ? "Type" : name); //$NON-NLS-1$
		
		o.setOwnedParameteredElement(eleType);
		setResult(o);
	}
}
