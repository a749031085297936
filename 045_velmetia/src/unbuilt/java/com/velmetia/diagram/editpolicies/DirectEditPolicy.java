/*
 * Turns the text committed in a direct edit on a multiplicity part into a command. A name edit
 * becomes a rename of the host's model element. A cardinality edit becomes a set-cardinality
 * command if the text parses into bounds. Any other feature, or unparsable text, yields null.
 */
package com.velmetia.diagram.editpolicies;

import com.velmetia.classifier.editparts.MultiplicityEditPart;
import com.velmetia.obf.commands.SetCardinalityCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.commands.RenameCommand;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.emf.util.Cardinality;

import java.text.ParseException;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.jface.viewers.TextCellEditor;

public class DirectEditPolicy extends
		com.velmetia.obf.basepolicies.DirectEditPolicyBase {

	protected Command getDirectEditCommand(String value, Request req) {

		Command command = null;

		// The request must be a DirectEditRequest; the cast throws otherwise.
		DirectEditRequest request = (DirectEditRequest) req;
		
		final MultiplicityEditPart host = (MultiplicityEditPart) getHost();
		DiagramEditor editingDomain = DiagramUtils.getEditorOf(host);
		
		Object directEditFeature = request.getDirectEditFeature();
		
		if (directEditFeature == ElementPart.NAME) {
			command = new RenameCommand(editingDomain, host.getModelElement(), value);
			
		} else if (directEditFeature == ElementPart.CARDINALITY) {
			//attempt to parse the multiplicity
			Integer[] values = null;
			try {
				// The flag passed as true is given as the parser expects; a ParseException leaves
				// values null.
				values = Cardinality.parseBounds(value, true);
				
			} catch (ParseException pe) {
				//do nothing - not a valid multiplicity
			}
			
			// A null here means the text did not parse, so no command is returned and the edit is
			// dropped.
			if (values != null) {
				// The first two parsed bounds become the two int arguments, applied to the host's
				// multiplicity model.
				command = new SetCardinalityCommand(editingDomain, host
						.getMultiplicityModel(), values[0].intValue(), values[1]
						.intValue());
			}
		}
		
		return command;
	}

	@Override
	protected void showCurrentEditValue(DirectEditRequest request) {
		//only text cell editors show the current value
		if (request.getCellEditor() instanceof TextCellEditor) {
			super.showCurrentEditValue(request);
		}
	}

}
