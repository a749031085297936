/*
 * Turns text typed on an association end into a command. When the edited feature is NAME, it
 * renames the model element. When the feature is CARDINALITY, it sets the parsed multiplicity
 * bounds.
 */
package com.velmetia.diagrams.editpolicies;

import com.velmetia.command.SetNameCommand;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.editparts.AssociationEndEditPart;
import com.velmetia.obf.umlcommands.SetCardinalityCommand;
import com.velmetia.emf.util.Cardinality;

import java.text.ParseException;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.uml2.uml.NamedElement;

/**
 * DirectEditPolicy for text nodes which supports {@link ElementPart} request's to determine the edited feature.
 */
public class TextDirectEditPolicy extends NameDirectEditPolicy {

	protected Command createNameCommand(String value, Request ddrequest) {
		Command command = null;
		DirectEditRequest request = (DirectEditRequest) ddrequest;
		// The host must be an AssociationEndEditPart, which both commands use.
		AssociationEndEditPart editPart = (AssociationEndEditPart) getHost();
		DiagramEditor domain = DiagramUtils.getEditorOf(editPart);
		Object feature = request.getDirectEditFeature();
		if (feature == ElementPart.NAME) {
			command = new SetNameCommand(domain, (NamedElement) editPart.getModelElement(), value);
		} else if (feature == ElementPart.CARDINALITY) {
			// Multiplicity
			Integer[] bounds = null;
			try {
				// A ParseException is swallowed, so unparsable text leaves bounds null and no
				// cardinality command is made.
				bounds = Cardinality.parseBounds(value, true);
			} catch (ParseException e) {
			}
			
			if (bounds != null) {
				// The first and second parsed bounds are unboxed, so both entries must be
				// non-null.
				command = new SetCardinalityCommand(domain, editPart, bounds[0].intValue(), bounds[1].intValue());
			}
		}
		// Null is returned for features other than NAME and CARDINALITY, and for text that fails
		// to parse.
		return command;
	}

	@Override
	protected void showCurrentEditValue(DirectEditRequest request) {
		// The current value is shown only for text cell editors; other cell editors are left as
		// they are.
		if (request.getCellEditor() instanceof TextCellEditor) {
			super.showCurrentEditValue(request);
		}

	}

}
