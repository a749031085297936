package com.velmetia.diagrams.editpolicies;

import com.velmetia.command.EditorCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.umlcommands.AdjustHeightCommand;
import com.velmetia.obf.editparts.ClassifierEditPart;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.obf.modelcommands.CreateAttributeCommand;
import com.velmetia.obf.modelcommands.CreateOperationCommand;
import com.velmetia.obf.modelcommands.CreateTemplateParameterCommand;
import com.velmetia.obf.modelcommands.CreateTemplateSignatureCommand;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ElementKind;
import com.velmetia.uml.diagrams.classifier.Classifier2;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;

/**
 * Create policy for classifier nodes: it adds attributes, operations, template signatures and
 * the parameters of a shown template signature to the host classifier part.
 */
public class ClassifierCreateEditPolicy extends DiagramLayoutEditPolicy {

	/**
	 * Default constructor.
	 */
	public ClassifierCreateEditPolicy() {
		super();
	}

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		Object type = request.getNewObjectType();
		ClassifierEditPart part = (ClassifierEditPart) getHost();
		DiagramEditor domain = DiagramUtils.getEditorOf(part);
		Command command = null;
		Object element = getHost().getModel();
		if (element instanceof Classifier2) {
			Classifier2 classPart = (Classifier2) element;
			// The type is compared by identity against the ElementTypeIcons constants, so only
			// those exact instances match.
			if (type == ElementTypeIcons.attributeIcon) {
				command = setCommandContext(new CreateAttributeCommand(domain, classPart));
				// The height adjustment is chained after the creation, so it runs once the new
				// member exists.
				command = command.chain(new AdjustHeightCommand(domain, part));
			} else if (type == ElementTypeIcons.operationIcon) {
				command = setCommandContext(new CreateOperationCommand(domain, classPart));
				command = command.chain(new AdjustHeightCommand(domain, part));
			} else if (type == ElementTypeIcons.classIcon) {
				// left to the superclass
			} else if (type == ElementKind.COMMENT_CONNECTION) {
				// left to the superclass
			} else if (type == ElementTypeIcons.templateSignatureIcon) {
				// Template signature creation is not chained with a height adjustment.
				command = setCommandContext(new CreateTemplateSignatureCommand(domain, classPart, null));
			} else if (type == ElementTypeIcons.templateParameterIcon && classPart.getOwningPackage() != null) {
				// A template parameter is added to the template signature the classifier shows.
				command = setCommandContext(new CreateTemplateParameterCommand(domain, classPart.getOwningPackage(), null));
			}
		}
		// Class, comment connection and unknown types leave command null, as do hosts whose model is not a
		// Classifier2. All of these fall through to the superclass.
		return command != null ? command : super.getCreateCommand(request);
	}

	/**
	 * Gives an editor command the context of the host's editor. Any
	 * other command is returned unchanged.
	 */
	protected Command setCommandContext(Command command) {
		if (command instanceof EditorCommand) {
			((EditorCommand) command).setContext(DiagramUtils.getEditorOf(getHost()).getLayout());
		}
		return command;
	}
}
