/*
 * Creates a UML Extension that links a stereotype to a metaclass, as one diagram creation command.
 * The base association command calls createAssociation. That method resolves both connection ends
 * to model elements, puts them in stereotype-then-class order and rejects a class that is not a
 * metaclass. The stereotype then builds the extension, and addToPackage places it using the
 * stereotype.
 */
package com.velmetia.obf.creation;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Extension;
import org.eclipse.uml2.uml.Stereotype;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.types.ElementTypes;

/**
 * A command that creates an Extension between a Stereotype and a metaclass in a UML model.  The
 * Stereotype and the metaclass may be given as source and target in either order.
 */
public class CreateExtensionCommand extends BaseAssociationCommand<Extension>
{
	public CreateExtensionCommand(DiagramEditor editingDomain)
	{
		super(Messages.CreateExtensionCommand_0, editingDomain, ElementTypes.EXTENSION);
	}
	
	@Override
	protected Association createAssociation()
	{
		Object sourceUmlElem = getDiagramModel().toModelElement(getSourceView());
		Object targetUmlElem = getDiagramModel().toModelElement(getTargetView());
		// A class-then-stereotype pair is swapped, so a drag in either direction gives the same
		// extension; any other pairing throws.
		if (!(sourceUmlElem instanceof Stereotype && targetUmlElem instanceof org.eclipse.uml2.uml.Class))
		{
			if (sourceUmlElem instanceof org.eclipse.uml2.uml.Class && targetUmlElem instanceof Stereotype)
			{
				Object temp = sourceUmlElem;
				sourceUmlElem = targetUmlElem;
				targetUmlElem = temp;
				temp = null;
			}
			else
			{
				throw new IllegalStateException("Source is not a Stereotype or Target is not a Class");
			}
		}
		
		Stereotype sourceStereotype = (Stereotype) sourceUmlElem;
		org.eclipse.uml2.uml.Class targetMetaclass = (org.eclipse.uml2.uml.Class) targetUmlElem;
		
		// An ordinary Class passes the type check above but is refused here.
		if (!targetMetaclass.isMetaclass())
		{
			throw new IllegalStateException("Target must be a metaclass");
		}
		
		// The false argument makes the extension not required.
		Extension newExtension = sourceStereotype.createExtension(targetMetaclass, false);
		addToPackage(sourceStereotype, newExtension);
		return newExtension;
	}
}
