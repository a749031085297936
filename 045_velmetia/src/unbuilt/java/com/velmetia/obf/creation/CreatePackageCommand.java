package com.velmetia.obf.creation;

import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.command.RequestCommandBase;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.obf.util.NameUtils;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.uml.diagrams.classifier.Package;

/**
 * Creates a Package in the context package with a unique default name, adds its view and sizes it
 * to the creation bounds.
 */
public class CreatePackageCommand extends RequestCommandBase<org.eclipse.uml2.uml.Package>
{
	public CreatePackageCommand(DiagramEditor editingDomain)
	{
		super(Messages.CreatePackageCommand_0, editingDomain, ElementTypes.PACKAGE);
	}

	@Override
	public void doExecute()
	{
		org.eclipse.uml2.uml.Package newPackage = UMLFactory.eINSTANCE.createPackage();
		newPackage.setName(NameUtils.uniqueName(getContext().getPackage(),
				Messages.NewPackageDefaultName, true));
		setNewElement(newPackage);
		// A view is built before the package enters the model. If it is not a Package the
		// command throws, and nothing has been added to the context package at that point.
		Object newPackageView = getDiagramModel().createView(newPackage, null, true);
		if (!(newPackageView instanceof Package))
		{
			throw new RuntimeException(Messages.CreatePackageCommand_1);
		}

		getContext().getPackage().getPackagedElements().add(newPackage);
		DiagramElement newPackageDiagramElem = addView(newPackage);
		SetBoundsCommand setBoundsCommand = new SetBoundsCommand(newPackageDiagramElem, getContext());
		setBoundsCommand.setBounds(getCreationBounds());
		setBoundsCommand.execute();
	}
}
