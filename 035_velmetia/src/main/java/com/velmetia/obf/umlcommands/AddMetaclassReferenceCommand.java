package com.velmetia.obf.umlcommands;

import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

import java.util.Iterator;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.Profile;

/**
 * Add a Metaclass instance to the MetaClassReferences property of a
 * Profile. 
 */
public class AddMetaclassReferenceCommand extends EditorCommand
{

	private final Classifier metaclass;
	private final Profile profile;
	
	/**
	 * Creates a new instance of this class.
	 * @param context the UML resolving context. Must not be <code>null</code>.
	 * @param diagramElement the profile to add the reference to
	 * @param metaclass represents the metaclass reference
	 */
	public AddMetaclassReferenceCommand(DiagramEditor context, 
			Profile diagramElement, Classifier metaclass)
	{
		super(Messages.AddMetaclassReferenceCommand_0, context);
		this.profile = diagramElement;
		this.metaclass = metaclass;
	}

	/**
	 * @see org.eclipse.emf.common.command.Command#execute()
	 */
	public void execute()
	{
		// Existing references are compared by identity with the imported element.
		boolean add = true;
		for (Iterator iter = profile.getMetaclassReferences().iterator(); iter
				.hasNext();)
		{
			ElementImport element = (ElementImport) iter.next();
			if (element.getImportedElement() == metaclass)
			{
				add = false;
				break;
			}
		}
		// A reference is created only when none exists, so repeated execution leaves a single one.
		if (add)
		{
			profile.createMetaclassReference(metaclass);
		}
	}
}
