/*
 * Creates an enumeration literal with a unique default name in the enumeration shown by a
 * compartment edit part. setModelSource must be called before execution, because doExecute reads
 * the owner from that edit part's model through the context. The owner classifier passed to the
 * constructor goes only to the superclass.
 */
package com.velmetia.obf.modelcommands;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.obf.editparts.ClassifierCompartmentEditPart2;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.emf.util.UniqueNames;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.UMLFactory;

public class CreateEnumerationLiteralCommand extends ElementCommand<EnumerationLiteral>
{
	private ClassifierCompartmentEditPart2 modelSource;

	public CreateEnumerationLiteralCommand(final DiagramEditor ed, final Classifier2 ownerClassifier)
	{
		super(Messages.CreateEnumerationLiteralCommand_0, ed, ElementTypeIcons.enumerationLiteralIcon, ownerClassifier);
	}
	
	public void setModelSource(final ClassifierCompartmentEditPart2 owner)
	{
		this.modelSource = owner;
	}
	
	public void doExecute()
	{
		final EnumerationLiteral o = UMLFactory.eINSTANCE.createEnumerationLiteral();
		// The element found for the compartment's model is cast to Enumeration, so a compartment
		// of any other element kind throws ClassCastException here.
		final Enumeration owner = (Enumeration)getContext().getElementFor(modelSource.getModel());
		
		o.setName(UniqueNames.uniqueNameInNamespaceWithFlag(owner, Messages.NewEnumerationLiteralDefaultName, true));
		// Setting the enumeration adds the literal to that enumeration's owned literals.
		o.setEnumeration(owner);
		
		setResult(o);
	}
}
