/*
 * Creates a UML data type with a unique default name in the editor's current package, inserts it
 * into the diagram and sets the new node's bounds to the command's constraint.
 */
package com.velmetia.obf.modelcommands;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.emf.util.UniqueNames;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.UMLFactory;

public class CreateDataTypeCommand extends ElementCommand<DataType>
{
	public CreateDataTypeCommand(final DiagramEditor ed)
	{
		super("Create DataType", ed, ElementTypeIcons.dataTypeIcon); //$NON-NLS-1$
	}

	public void doExecute()
	{
		final DataType o = UMLFactory.eINSTANCE.createDataType();
		final org.eclipse.uml2.uml.Package pkg = getEditor().getPackage();
		// The name is chosen, and the result set, before the data type is added to the package.
		o.setName(UniqueNames.uniqueNameInNamespaceWithFlag(pkg, Messages.NewDataTypeDefaultName, true));
		setResult(o);

		pkg.getPackagedElements().add(o);
		
		final DiagramObject dSpec = insertIntoDiagram(o);
		
		// The bounds are applied by executing a SetBoundsCommand directly with this command's
		// constraint.
		final SetBoundsCommand cmd = new SetBoundsCommand(dSpec, getEditor());
		cmd.setBounds(getConstraint());
		cmd.execute();
	}
}
