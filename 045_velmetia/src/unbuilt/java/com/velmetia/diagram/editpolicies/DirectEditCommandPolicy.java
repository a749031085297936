/*
 * Direct-edit policy that turns the text typed on a node into a model command chosen by the edited
 * feature. The command is a rename, a type assignment or a default-value change, each applied to
 * the host's UML element. Any other feature leaves the result as UnexecutableCommand.INSTANCE.
 */
package com.velmetia.diagram.editpolicies;

import com.velmetia.commands.ExecuteCommandWrapper;
import com.velmetia.obf.commands.RenameCommand;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.gef.DirectEditPolicyBase;
import com.velmetia.modelcommands.DirectEditNamedCommand;
import com.velmetia.modelcommands.TypeCommands;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.typecreation.TypedElementCommands;
import com.velmetia.utils.CastUtils;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Type;

public class DirectEditCommandPolicy extends DirectEditPolicyBase {

	protected org.eclipse.gef.commands.Command createDirectEditCommand(String value, Request request) {
		org.eclipse.gef.commands.Command command = UnexecutableCommand.INSTANCE;
		
		DirectEditRequest dr = (DirectEditRequest) request;
		
		// The host must be an AbstractNodeEditPart; its element is the target of every branch.
		AbstractNodeEditPart host = (AbstractNodeEditPart)getHost();
		DiagramEditor editingDomain = DiagramUtils.getEditorOf(host);
		Element element = host.getElement();
		
		// The request must be a DirectEditRequest whose feature is a ElementPart. A null
		// feature throws at the switch.
		switch ((ElementPart) dr.getDirectEditFeature()) {
		case NAME:
			// The rename applies to the host's model element.
			command = new RenameCommand(editingDomain, element, value);
			break;
		case TYPE:
			// A type already chosen in the editor can arrive in the extended data under this key.
			// Otherwise the typed text is looked up in the shared registry within the element's
			// namespace.
			Type foundType = (Type)request.getExtendedData().get("foundElement");  //$NON-NLS-1$
			if (foundType == null) {
				foundType = DiagramUtils.getSharedRegistry().findTypeByKey(value, 12, CastUtils.getNamespace(element));
			}
			if (foundType != null) {
				TypeCommands.SetTypeCommand emfCommand = new TypeCommands.SetTypeCommand(element, foundType);
				// The EMF command is wrapped together with the editor so that it can be returned
				// as a GEF Command.
				command = new ExecuteCommandWrapper(editingDomain, emfCommand);
			} else {
				// no existing type matches the text, so a new type is created
				TypedElementCommands.CreateTypedElementCommand setTypeCommand = new TypedElementCommands.CreateTypedElementCommand(element, value, CastUtils.getNamespace(element), true);
				command = new ExecuteCommandWrapper(editingDomain, setTypeCommand);
			}
			break;
		case DEFAULT_VALUE:
			// The typed text is passed unchanged to the default-value command.
			DirectEditNamedCommand.SetDefaultCommand setDefaultCommand = new DirectEditNamedCommand.SetDefaultCommand(element, value);
			command = new ExecuteCommandWrapper(editingDomain, setDefaultCommand);
			break;
		default:
			break;
		}
		
		return command;
	}
}
