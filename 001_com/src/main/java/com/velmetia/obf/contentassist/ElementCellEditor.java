package com.velmetia.obf.contentassist;

import com.velmetia.diagrams.editpolicies.DecoratedDirectEditManager;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.obf.proposals.ElementProposal;
import com.velmetia.diagram.ui.DiagramUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.swt.widgets.Composite;

/**
 * A base cell editor with element proposal support.
 *
 */
public abstract class ElementCellEditor extends ContentProposalCellEditor {

	/**
	 * Order is preserved. The list is handed to the adapter as an array when createProposalAdapter
	 * runs.
	 */
	private List<ScopeRequest> proposalSources = new ArrayList<ScopeRequest>();
	
	/**
	 * Constructs a new ElementCellEditor
	 */
	public ElementCellEditor(Composite parent, EditPart host,
			DecoratedDirectEditManager editManager) {
		super(parent, host, editManager);
	}
	
	@Override
	public void createProposalAdapter() {
		// getProposalSources returns a new array, so later changes to the sources do not reach an
		// adapter that already exists.
		proposalAdapter = ContentAssistUtil.createDefaultAdapter(text, getProposalSources());
		// This cast holds because createDefaultAdapter always builds an ElementProposalProvider.
		final ElementProposalProvider provider = 
				(ElementProposalProvider)proposalAdapter.getContentProposalProvider();
		proposalAdapter.addContentProposalListener(new IContentProposalListener() {
			public void proposalAccepted(IContentProposal proposal) {
				if (proposal instanceof ElementProposal) {
					ElementProposal eproposal = (ElementProposal)proposal;
					// An accepted proposal clears the editor's history. Any other non-separator
					// proposal is recorded once in the extra proposals, when that history exists.
					if (eproposal.isAccepted()) {
						DiagramUtils.getEditorOf(ElementCellEditor.this.editPart).clearHistory();
					}
					else {
						ProposalHistory extraProposals = provider.getExtraProposals();
						if (extraProposals != null) {
							if (!extraProposals.contains(eproposal) && 
									!eproposal.isSeparator()) {
								extraProposals.add(eproposal);
							}
						}
					}
				}
			}
			
		});
	}
	
	/**
	 * Override this method to provide the proposal provider.
	 * @return the proposal provider
	 */
	protected abstract ElementProposalProvider getProposalProvider();
	
	/**
	 * Sets the parameters that will be used to generate the content proposals.
	 * 
	 * @param anArray the proposal source formatter(s)
	 */
	public void setProposalSources(ScopeRequest... anArray) {
		// Replaces all current sources. Calling with no arguments leaves the list empty.
		if (proposalSources.isEmpty() != true) {
			proposalSources.clear();
		}
		for (ScopeRequest next: anArray) {
			proposalSources.add(next);
		}
	}
	
	/**
	 * Adds an element to the proposal source.
	 * 
	 * @param aFormatter the proposals formatter to add
	 */
	public void addProposalSource(ScopeRequest aFormatter) {
		proposalSources.add(aFormatter);
	}
	
	/**
	 * Gets the parameters used to generate the proposal sources.
	 * 
	 * @return the formatters for the proposal sources.
	 */
	public ScopeRequest[] getProposalSources() {
		// A new array on every call; changing it does not affect this editor.
		ScopeRequest[] result =
			new ScopeRequest[proposalSources.size()];
		return proposalSources.toArray(result);
	}
	
}
