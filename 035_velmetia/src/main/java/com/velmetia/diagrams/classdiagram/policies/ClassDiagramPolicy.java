package com.velmetia.diagrams.classdiagram.policies;

import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.SetCompartmentCollapsedCommand;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.obf.dnd.UmlDropCommandFactory;
import com.velmetia.obf.request.DropRequest2;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interface;

/**
 * The policy for creating class diagram elements.
 *
 */
public class ClassDiagramPolicy extends UmlDropCommandFactory {

	/**
	 * {@inheritDoc}
	 * <p>
	 * Commands are only created for class diagram editors.
	 * </p>
	 */
	@Override
	public Command createCommand(DropRequest2 request, DiagramEditor domain) {
		// Only class diagram editors get a command. Any other domain gets null, which the request
		// treats as "not handled".
		if (domain instanceof ClassDiagramEditor) {
			return super.createCommand(request, domain);
		} else {
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Additionally types from UML needed to create diagram elements are
	 * supported.
	 * </p>
	 */
	@Override
	protected List<Class<?>> createAcceptedTypes() {
		// Adds to the list returned by the superclass, so that list must be modifiable.
		List<Class<?>> types = super.createAcceptedTypes();
		// Class and Package are written fully qualified because the unqualified names would mean
		// java.lang.Class and java.lang.Package.
		types.add(org.eclipse.uml2.uml.Class.class);
		types.add(Interface.class);
		types.add(DataType.class);
		types.add(Enumeration.class);
		types.add(org.eclipse.uml2.uml.Package.class);
		return types;
	}

	/**
	 * Creates the compartment collapse command run on each dropped element. The diagram preference
	 * 'collapseCompartments' is read and passed on.
	 */
	protected SetCompartmentCollapsedCommand createCompanionCommand(DiagramEditor domain) {
		// The preference is read every time a part is created, so a changed setting affects only
		// drops made afterwards.
		boolean collapsed = DiagramsEditorPlugin.getDefault().getPreferenceStore()
				.getBoolean("com.velmetia.diagrams.editor.collapseCompartments");
		return new SetCompartmentCollapsedCommand(domain, null, collapsed);
	}

}
