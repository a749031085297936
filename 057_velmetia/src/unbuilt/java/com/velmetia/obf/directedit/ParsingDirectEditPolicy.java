/*
 * Turns a parsed direct-edit result into a command. The edit manager sends requests of type
 * CustomDirectEditPolicy that carry the latest parse under LATEST_PARSE_RESULT_KEY, and this
 * policy asks the cell editor's hint providers for a proposal.
 */
package com.velmetia.obf.directedit;

import com.velmetia.diagrams.commands.BaseEditPolicy;
import com.velmetia.obf.hints.HintProvider;
import com.velmetia.obf.hints.Proposal;

import java.util.Iterator;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;

public class ParsingDirectEditPolicy extends DirectEditPolicy {

	@Override
	public Command getCommand(Request request) {
		// Requests of any other type get no command.
		if ("CustomDirectEditPolicy".equals(request.getType())) {
			return getDirectEditCommand((DirectEditRequest) request);
		}
		return null;
	}

	protected Command getDirectEditCommand(DirectEditRequest edit) {
		Command editCommand = null;
		ParsingCellEditor cellEditor = (ParsingCellEditor) edit.getCellEditor();
		ParsedElement parse = (ParsedElement) edit.getExtendedData()
			.get(ParsingDirectEditManager.LATEST_PARSE_RESULT_KEY);
		Iterator<HintProvider> providers = cellEditor.getHintProviders();
		// Only the first provider that matches is used. If its proposal is null the loop still
		// stops, so the result is null and later providers are never tried.
		while (providers.hasNext()) {
			HintProvider provider = providers.next();
			if (provider.matches(parse)) {
				Proposal proposal = null;
				proposal = provider.createProposal(parse);
				if (proposal != null) {
					// The command takes the proposal's text and its cursor position.
					editCommand = new BaseEditPolicy(proposal.getText(), proposal.getCursorPosition());
				}
				break;
			}
		}
		return editCommand;
	}

	@Override
	public void showSourceFeedback(Request request) {
		if ("CustomDirectEditPolicy".equals(request.getType())) {
			showDirectEditFeedback((DirectEditRequest) request);
		}
	}

	/**
	 * Empty, so showing direct-edit feedback adds no display of the current value here.
	 */
	@Override
	protected void showCurrentEditValue(DirectEditRequest request) {
	}
}
