/*
 * Creates a UML class in the editor's current package with a unique default name, inserts it into
 * the diagram and sets the new node's bounds to the command's constraint.
 */
package com.velmetia.obf.modelcommands;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.emf.util.UniqueNames;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.UMLFactory;

public class CreateClassCommand extends ElementCommand<org.eclipse.uml2.uml.Class>
{
	public CreateClassCommand(final DiagramEditor ed)
	{
		super(Messages.CreateClassCommand_0, ed, ElementTypeIcons.classIcon);
	}

	/** {@inheritDoc} */
	public void doExecute()
	{
		final org.eclipse.uml2.uml.Class o = UMLFactory.eINSTANCE.createClass();
		// The class is added to the package first and then named uniquely within that same
		// package.
		getEditor().getPackage().getPackagedElements().add(o);
		
		o.setName(UniqueNames.uniqueNameInNamespaceWithFlag(getEditor().getPackage(), Messages.NewClassDefaultName, true));
		
		setResult(o);
		final DiagramObject dSpec = insertIntoDiagram(o);
		
		// The bounds are applied by executing a SetBoundsCommand directly with this command's
		// constraint.
		final SetBoundsCommand cmd = new SetBoundsCommand(dSpec, getEditor());
		cmd.setBounds(getConstraint());
		cmd.execute();
	}
}
