/*
 * Resolves typed text into a UML Type and builds a command that sets it as the binding type of the
 * host's template parameter substitution. A type already present in the request is used first.
 * Otherwise the name is looked up in the shared registry as a type, then as an external type. If
 * no type is found, it logs an error and returns no command.
 */
package com.velmetia.diagrams.editpolicies;

import com.velmetia.command.OperationCommand;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.editparts.TemplateParameterSubstitutionEditPart;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.umllab.operation.SetBindingTypeCommand;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.osgi.util.NLS;
import org.eclipse.uml2.uml.TemplateParameterSubstitution;
import org.eclipse.uml2.uml.Type;

public class TypeDirectEditPolicy extends NameDirectEditPolicy {

	protected Command createNameCommand(String typename, Request ddrequest) {

		DirectEditRequest request = (DirectEditRequest) ddrequest;
		Object feature = request.getDirectEditFeature();
		if (feature == ElementPart.TYPE) {

			// A type stored in the extended data under "foundElement" takes priority over any
			// lookup by name.
			Type foundElement = (Type) request.getExtendedData().get("foundElement");

			// The scopes from the extended data limit both registry lookups.
			ScopeRequest scopes[] = (ScopeRequest[]) request.getExtendedData().get("scopes");

			if (foundElement == null) {
				foundElement = DiagramUtils.getSharedRegistry().findType(typename, scopes);
			}
			// The external lookup runs only when the ordinary type lookup found nothing.
			if (foundElement == null) {
				foundElement = DiagramUtils.getSharedRegistry().findExternalType(typename, scopes);
			}

			if (foundElement != null) {
				TemplateParameterSubstitutionEditPart editPart = (TemplateParameterSubstitutionEditPart) getHost();

				TemplateParameterSubstitution substitution = (TemplateParameterSubstitution) editPart.getUmlElement();
				DiagramEditor domain = DiagramUtils.getEditorOf(editPart);

				// The compound holds a single OperationCommand that wraps the
				// SetBindingTypeCommand arguments.
				CompoundCommand compoundCommand = new CompoundCommand();
				
				SetBindingTypeCommand.Arguments jCommand = new SetBindingTypeCommand.Arguments(
						substitution, foundElement);
				Command command = new OperationCommand(domain, jCommand);
				compoundCommand.add(command);
				
				return compoundCommand;
			} else {
				// After logging, control falls through to return null, so nothing is executed.
				UmlLabLogger.getInstance().log(NLS.bind(Messages.Error_TypeNotFound, typename), null);
			}
		}
		// Features other than TYPE also get no command.
		return null;
	} 
}
