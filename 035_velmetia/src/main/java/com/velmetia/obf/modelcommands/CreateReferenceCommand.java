/*
 * Creates an association between two classifiers by reusing AssociationCommand. It overrides only
 * how the source end is made.
 */
package com.velmetia.obf.modelcommands;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;

import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

/**
 * I create a reference to some previously existing class from a selected
 * Classifier.
 */
public class CreateReferenceCommand extends AssociationCommand<Association> {

	public CreateReferenceCommand(DiagramEditor domain) {
		super(Messages.CreateReferenceCommand_0, domain, ElementTypeIcons.referenceIcon);
	}

	@Override
	protected Property createSourceEnd(final Classifier source, Classifier target, Association association) {
		// The source end is built from the association and the target classifier; the source
		// classifier is not passed on.
		return createEnd(association, target,association,false);
	}
}
