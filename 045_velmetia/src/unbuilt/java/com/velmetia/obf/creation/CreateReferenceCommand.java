/*
 * Creates an association for a reference; BaseAssociationCommand does all the work except building
 * the owned end.
 */
package com.velmetia.obf.creation;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.types.ElementTypes;

public class CreateReferenceCommand extends BaseAssociationCommand<Association>
{
	public CreateReferenceCommand(DiagramEditor editingDomain)
	{
		super(Messages.CreateReferenceCommand_0, editingDomain, ElementTypes.REFERENCE);
	}

	/**
	 * The end is built from type2, with the association passed as both the first and third
	 * argument and false as the flag; type1 is not used.
	 */
	@Override
	protected Property createOwnedEnd(Classifier type1, Classifier type2, Association assoc)
	{
		return createMemberEnd(assoc, type2, assoc, false);
	}

}
