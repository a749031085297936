/*
 * Creates a stereotype in the diagram's current package, which must be a profile. It then adds the
 * stereotype's view and applies the creation bounds.
 */
package com.velmetia.obf.creation;

import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.command.RequestCommandBase;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.obf.util.NameUtils;
import com.velmetia.command.SetBoundsCommand;

public class CreateStereotypeCommand extends RequestCommandBase<Stereotype>
{
	public CreateStereotypeCommand(DiagramEditor editingDomain)
	{
		super(Messages.CreateStereotypeCommand_0, editingDomain, ElementTypes.STEREOTYPE);
	}

	@Override
	public void doExecute()
	{
		org.eclipse.uml2.uml.Package resource = getContext().getPackage();
		// Any other kind of package throws before anything is created or added.
		if (!(resource instanceof Profile))
		{
			throw new IllegalStateException(Messages.CreateStereotypeCommand_1);
		}

		Profile profile = (Profile) resource;
		Stereotype stereotype = UMLFactory.eINSTANCE.createStereotype();
		// The name is made unique in the profile but uses the default class name.
		stereotype.setName(NameUtils.uniqueName(getContext().getPackage(),
				Messages.NewClassDefaultName, true));
		setNewElement(stereotype);

		// The stereotype joins the profile's owned stereotypes before its view is added and
		// positioned.
		profile.getOwnedStereotypes().add(stereotype);
		DiagramElement newStereotypeDiagramElem = addView(stereotype);
		SetBoundsCommand setBoundsCommand = new SetBoundsCommand(newStereotypeDiagramElem, getContext());
		setBoundsCommand.setBounds(getCreationBounds());
		setBoundsCommand.execute();
	}
}
