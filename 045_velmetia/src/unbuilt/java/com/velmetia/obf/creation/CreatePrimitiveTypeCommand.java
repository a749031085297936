/*
 * Creates a uniquely named primitive type in the diagram's current package, records it as the new
 * element and adds it to the package. Its new view then gets the creation bounds through a bounds
 * command that is executed at once.
 */
package com.velmetia.obf.creation;

import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.command.RequestCommandBase;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.obf.util.NameUtils;
import com.velmetia.command.SetBoundsCommand;

/**
 * The command is typed by DataType while it builds a PrimitiveType, which UML defines as a kind of
 * DataType.
 */
public class CreatePrimitiveTypeCommand extends RequestCommandBase<DataType>
{
	public CreatePrimitiveTypeCommand(DiagramEditor editingDomain)
	{
		super("Create Primitive Type", editingDomain, ElementTypes.PRIMITIVE_TYPE);
	}

	@Override
	public void doExecute()
	{
		PrimitiveType newPrimType = UMLFactory.eINSTANCE.createPrimitiveType();
		org.eclipse.uml2.uml.Package owner = getContext().getPackage();
		newPrimType.setName(NameUtils.uniqueName(owner, 
				Messages.NewPrimitiveTypeDefaultName, true));
		setNewElement(newPrimType);
		owner.getPackagedElements().add(newPrimType);
		DiagramElement newPrimTypeDiagramElem = addView(newPrimType);
		SetBoundsCommand setBoundsCommand = new SetBoundsCommand(newPrimTypeDiagramElem, getContext());
		setBoundsCommand.setBounds(getCreationBounds());
		setBoundsCommand.execute();
	}
}
