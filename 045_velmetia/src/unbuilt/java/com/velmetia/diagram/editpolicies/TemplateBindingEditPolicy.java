/*
 * Resolves the text typed into a template parameter's type field to a UML Type and returns a
 * command that binds that type into the host's substitution. The lookup tries three sources in
 * order: an element already placed in the request's extended data under "foundElement", then the
 * shared registry's findType within the given scopes, then its findImportedType. If none finds a
 * type, the error is logged and null is returned. Requests for any other feature also get null.
 */
package com.velmetia.diagram.editpolicies;

import com.velmetia.classifier.editparts.TemplateParameterSubstitutionEditPart;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.commands.ExecuteCommandWrapper;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.templates.TemplateParameterSubstitutionUtil;
import com.velmetia.obf.scope.ScopeRequest;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.osgi.util.NLS;
import org.eclipse.uml2.uml.TemplateParameterSubstitution;
import org.eclipse.uml2.uml.Type;

public class TemplateBindingEditPolicy extends
		com.velmetia.obf.basepolicies.DirectEditPolicyBase {
	
	protected Command getDirectEditCommand(String executeWith, Request request) {

		// The feature check casts the request, so it must be a DirectEditRequest.
		if (((DirectEditRequest) request).getDirectEditFeature() 
				== ElementPart.TEMPLATE_PARAMETER_TYPE) {
			
			// Both extended-data entries are cast on read, so whatever put them there must store a
			// Type and a ScopeRequest array.
			Type type = (Type) request.getExtendedData().get("foundElement");
			ScopeRequest[] scopes = (ScopeRequest[]) request.getExtendedData().get("scopes");
			
			if (type == null) {
				// Imported types are searched only after a plain lookup by the typed text fails.
				type = DiagramUtils.getSharedRegistry().findType(executeWith, scopes);
			}
			
			if (type == null) {
				type = DiagramUtils.getSharedRegistry().findImportedType(executeWith, scopes);
			}
			
			if (type != null) {
				// The host must be a TemplateParameterSubstitutionEditPart.
				TemplateParameterSubstitutionEditPart editPart = (TemplateParameterSubstitutionEditPart) getHost();
				TemplateParameterSubstitution templateBinding = (TemplateParameterSubstitution) editPart.getSubstitution();
	
				DiagramEditor editingDomain = DiagramUtils.getEditorOf(editPart);
					
				// The compound holds just the one wrapped substitution pair.
				CompoundCommand compoundCommand = new CompoundCommand();
				compoundCommand.add(new ExecuteCommandWrapper(editingDomain, 
						new TemplateParameterSubstitutionUtil.SubstitutionPair(
								templateBinding, type)));
					
				return compoundCommand;
				
			} else {
				// Failing to resolve the text is logged with the text bound into the message, not
				// thrown, and the method falls through to return null.
				UmlLabLogger.getInstance().log(
						NLS.bind(Messages.Error_TypeNotFound, executeWith), null);
			}
			
		}
		
		return null;
	}

}
