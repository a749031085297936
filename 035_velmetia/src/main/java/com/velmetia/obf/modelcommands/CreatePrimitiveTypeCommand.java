/*
 * Creates a PrimitiveType in the editor's package and places it on the diagram. doExecute names
 * it, records it as the result, adds it to the package's packaged elements, inserts it into the
 * diagram and applies the command's constraint as its bounds.
 */
package com.velmetia.obf.modelcommands;

import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.emf.util.UniqueNames;

/**
 * I create a PrimitiveType in the diagram's package and place it on the
 * diagram.
 */
public class CreatePrimitiveTypeCommand extends ElementCommand<DataType> {

	public CreatePrimitiveTypeCommand(DiagramEditor domain) {
		// The label is a literal string here, while the other create commands take theirs from
		// Messages.
		super("Create Primitive Type", domain, ElementTypeIcons.primitiveTypeIcon); //$NON-NLS-1$
	}

	/**
	 * The generic result type is DataType, so callers see the new primitive through that
	 * supertype.
	 */
	public void doExecute() {
		PrimitiveType primitive = UMLFactory.eINSTANCE.createPrimitiveType();
		Package owningNamespace = getEditor().getPackage();
		// The name is made unique within the same package that then receives the primitive.
		primitive.setName(UniqueNames.uniqueNameInNamespaceWithFlag(owningNamespace, Messages.NewPrimitiveTypeDefaultName, true));
		setResult(primitive);
		// Add it to the UML
		owningNamespace.getPackagedElements().add(primitive);
		// Add it to the diagram
		DiagramObject connection = insertIntoDiagram(primitive);
		SetBoundsCommand command = new SetBoundsCommand(connection, getEditor());
		command.setBounds(getConstraint());
		command.execute();
	}
}
