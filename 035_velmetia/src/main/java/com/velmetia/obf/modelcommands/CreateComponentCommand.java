package com.velmetia.obf.modelcommands;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.emf.util.UniqueNames;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.UMLFactory;

/**
 * Creates a component in the diagram's package, names it uniquely and draws it with the constraint
 * bounds.
 */
public class CreateComponentCommand extends ElementCommand<Component>
{
	public CreateComponentCommand(final DiagramEditor ed)
	{
		super(Messages.CreateComponentCommand_0, ed, ElementTypeIcons.componentIcon);
	}

	/** {@inheritDoc} */
	public void doExecute()
	{
		final Component o = UMLFactory.eINSTANCE.createComponent();
		getEditor().getPackage().getPackagedElements().add(o);
		
		// The component is added to the package before its unique name is chosen.
		o.setName(UniqueNames.uniqueNameInNamespaceWithFlag(getEditor().getPackage(), Messages.NewComponentDefaultName, true));
		
		setResult(o);
		final DiagramObject dSpec = insertIntoDiagram(o);
		
		// The bounds command runs immediately, so placement is part of this command's execution.
		final SetBoundsCommand cmd = new SetBoundsCommand(dSpec, getEditor());
		cmd.setBounds(getConstraint());
		cmd.execute();
	}
}
