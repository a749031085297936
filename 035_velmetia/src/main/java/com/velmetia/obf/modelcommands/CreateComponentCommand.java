package com.velmetia.obf.modelcommands;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.commands.AbstractCreateCommand;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.obf.util.NameGenerator;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.UMLFactory;

/**
 * Creates a component in the diagram's package, names it uniquely and draws it with the constraint
 * bounds.
 */
public class CreateComponentCommand extends AbstractCreateCommand<Component>
{
	public CreateComponentCommand(final DiagramEditor ed)
	{
		super(Messages.CreateComponentCommand_0, ed, ElementTypeIcons.COMPONENT);
	}

	/** {@inheritDoc} */
	public void doExecute()
	{
		final Component o = UMLFactory.eINSTANCE.createComponent();
		getDiagram().getPackage().getPackagedElements().add(o);
		
		// The component is added to the package before its unique name is chosen.
		o.setName(NameGenerator.uniqueName(getDiagram().getPackage(), Messages.NewComponentDefaultName, true));
		
		setResult(o);
		final DiagramObject dSpec = createDiagramElement(o);
		
		// The bounds command runs immediately, so placement is part of this command's execution.
		final SetBoundsCommand cmd = new SetBoundsCommand(dSpec, getDiagram());
		cmd.setBounds(getConstraint());
		cmd.execute();
	}
}
