package com.velmetia.obf.modelcommands;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.commands.AbstractCreateCommand;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.obf.util.NameGenerator;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.UMLFactory;

/**
 * Creates a class in the diagram's package, draws it and sizes it to the creation constraint.
 */
public class CreateClassCommand extends AbstractCreateCommand<org.eclipse.uml2.uml.Class>
{
	public CreateClassCommand(final DiagramEditor ed)
	{
		super(Messages.CreateClassCommand_0, ed, ElementTypeIcons.CLASS);
	}

	/** {@inheritDoc} */
	public void doExecute()
	{
		final org.eclipse.uml2.uml.Class o = UMLFactory.eINSTANCE.createClass();
		getDiagram().getPackage().getPackagedElements().add(o);
		
		// The class is added to the package first, then given a name unique within that package.
		o.setName(NameGenerator.uniqueName(getDiagram().getPackage(), Messages.NewClassDefaultName, true));
		
		setResult(o);
		final DiagramObject dSpec = createDiagramElement(o);
		
		// The bounds command runs immediately, so placement is part of this command's execution.
		final SetBoundsCommand cmd = new SetBoundsCommand(dSpec, getDiagram());
		cmd.setBounds(getConstraint());
		cmd.execute();
	}
}
