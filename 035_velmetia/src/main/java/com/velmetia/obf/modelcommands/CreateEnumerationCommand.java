/*
 * Creates a UML enumeration with a unique default name in the editor's current package, inserts it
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

import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.UMLFactory;

public class CreateEnumerationCommand extends ElementCommand<Enumeration>
{
	public CreateEnumerationCommand(final DiagramEditor ed)
	{
		super(Messages.CreateEnumerationCommand_0, ed, ElementTypeIcons.enumerationIcon);
	}

	public void doExecute()
	{
		final Enumeration o = UMLFactory.eINSTANCE.createEnumeration();
		// The name is made unique in the package before the enumeration is added to it.
		o.setName(UniqueNames.uniqueNameInNamespaceWithFlag(getEditor().getPackage(), Messages.NewEnumerationDefaultName, true));
		setResult(o);
		
		final org.eclipse.uml2.uml.Package pkg = getEditor().getPackage();
		pkg.getPackagedElements().add(o);
		
		final DiagramObject dSpec = insertIntoDiagram(o);
		
		// The bounds are applied by executing a SetBoundsCommand directly with this command's
		// constraint.
		final SetBoundsCommand cmd = new SetBoundsCommand(dSpec, getEditor());
		cmd.setBounds(getConstraint());
		cmd.execute();
	}
}
