package com.velmetia.obf.directedit;

import com.velmetia.obf.request.EditContext;
import com.velmetia.obf.request.RequestKind;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.command.CommandRegistry;
import com.velmetia.obf.request.EditRequest;
import com.velmetia.obf.handler.EditCommand;
import com.velmetia.obf.handler.AbstractEditHandler;
import com.velmetia.obf.naming.ContextCommand;
import com.velmetia.obf.commands.RenameCommand;

import org.eclipse.uml2.uml.Classifier;

/**
 *ContextEditHandler for the renaming of Context-Blocks
 * 
 */
public class ContextEditHandler extends AbstractEditHandler {

	/**
	 * Creates a new ContextEditHandler
	 * 
	 * @param context The EditContext for this handler
	 */
	public ContextEditHandler(EditContext context) {
		super(context);
	}
	
	/**
	 * Creates a command object based on the given edit request
	 * 
	 * @param request the edit request for which to create an edit command
	 * @return command The EditCommand for this DirectEditRequest
	 */
	public EditCommand createCommand(EditRequest request) {
		// The semantic element must be a Classifier, otherwise this cast throws
		// ClassCastException.
		Classifier ownerClassifier = (Classifier) DiagramUtils.getModelElementOf(context().getElement());
		DiagramEditor editingDomain
							= DiagramUtils.getEditorOf(context().getElement());
	
		RenameCommand cmd = new RenameCommand(ownerClassifier, request.getName());
		// The registry result for a RenameCommand is cast to ContextCommand. Another result type
		// throws ClassCastException here.
		ContextCommand oclCmd = (ContextCommand) CommandRegistry.getInstance().execute(cmd);
		// The editor's container is added to the command before it is wrapped in an EditCommand.
		oclCmd.addContext(editingDomain.getContainer());
		
		return new EditCommand(editingDomain, (UmlCommand) oclCmd, editingDomain.getSite().getShell());
	} 

	/**
	 * determines if this handler can handle the given request
	 * 
	 * @param request the request to process
	 * @return true if this handler can handle the request
	 */
	public boolean canHandle(EditRequest request) {
		if (request != null && request.getKind() == RequestKind.CONTEXT) {
			return true;
		} else {
			return false;
		}
	}

}
