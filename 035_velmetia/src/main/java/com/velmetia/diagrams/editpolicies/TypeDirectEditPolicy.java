package com.velmetia.diagrams.editpolicies;

import com.velmetia.obf.commands.SetTemplateSubstitutionCommand;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.editparts.TemplateParameterSubstitutionEditPart;
import com.velmetia.obf.logging.PluginLog;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.policies.BaseDirectEditPolicy;
import com.velmetia.obf.search.SearchScope;
import com.velmetia.obf.templates.SubstitutionCommands;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.osgi.util.NLS;
import org.eclipse.uml2.uml.TemplateParameterSubstitution;
import org.eclipse.uml2.uml.Type;

public class TypeDirectEditPolicy extends BaseDirectEditPolicy {

	/**
	 * Handles only the TYPE feature. Returns null when the feature differs or no type can be
	 * resolved.
	 */
	protected Command createEditCommand(String typename, Request ddrequest) {

		DirectEditRequest request = (DirectEditRequest) ddrequest;
		Object feature = request.getDirectEditFeature();
		if (feature == ElementPart.TYPE) {

			// A type already picked in the editor takes precedence over resolving the typed name.
			Type foundElement = (Type) request.getExtendedData().get("foundElement");

			SearchScope scopes[] = (SearchScope[]) request.getExtendedData().get("scopes");

			// Resolution order is types within the given scopes first, then external types. The
			// scopes may be null when the request carries none.
			if (foundElement == null) {
				foundElement = DiagramUtils.getSharedRegistry().findType(typename, scopes);
			}
			if (foundElement == null) {
				foundElement = DiagramUtils.getSharedRegistry().findExternalType(typename, scopes);
			}

			if (foundElement != null) {
				TemplateParameterSubstitutionEditPart editPart = (TemplateParameterSubstitutionEditPart) getHost();

				TemplateParameterSubstitution substitution = (TemplateParameterSubstitution) editPart.getSemanticElement();
				DiagramEditor domain = DiagramUtils.getEditorOf(editPart);

				// The compound command holds exactly one substitution command.
				CompoundCommand compoundCommand = new CompoundCommand();
				
				SubstitutionCommands.SetTemplateActualCommand jCommand = new SubstitutionCommands.SetTemplateActualCommand(
						substitution, foundElement);
				Command command = new SetTemplateSubstitutionCommand(domain, jCommand);
				compoundCommand.add(command);
				
				return compoundCommand;
			} else {
				// An unresolved name is only logged and yields null, so the edit changes nothing.
				PluginLog.getLogger().error(NLS.bind(Messages.Error_TypeNotFound, typename), null);
			}
		}
		return null;
	} 
}
