/*
 * When executed, adds the classifier as a metaclass reference of the profile, but only if no
 * existing reference already imports it. Running the command twice therefore still leaves a single
 * reference.
 */
package com.velmetia.obf.commands;

import java.util.Iterator;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.EditorCommand;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.Profile;

public class AddMetaclassReferenceCommand extends EditorCommand {

	private final Profile profile;

	private final Classifier classifier;

	public AddMetaclassReferenceCommand(DiagramEditor domain, Profile profile, Classifier classifier) {
		super(Messages.AddMetaclassReferenceCommand_0, domain);
		this.profile = profile;
		this.classifier = classifier;
	}

	/**
	 * Executes the command.
	 * 
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute() {
		// check whether such metaclass reference already exists
		boolean isNew = true;
		// Scans all existing metaclass references and stops at the first one that already imports
		// this classifier.
		for (Iterator<ElementImport> iter = profile.getMetaclassReferences().iterator(); iter.hasNext();) {
			ElementImport elementImport = iter.next();
			// The match uses object identity (==), not equals().
			if (elementImport.getImportedElement() == classifier) {
				isNew = false;
				break;
			}
		}
		if (isNew) {
			profile.createMetaclassReference(classifier);
		}
	}

}
