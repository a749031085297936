package com.velmetia.obf.contentassist;

import java.util.LinkedHashMap;
import java.util.Map;

import com.velmetia.obf.decorations.ControlTooltip;
import com.velmetia.diagrams.editpolicies.DecoratedDirectEditManager;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.proposals.ElementProposal;
import com.velmetia.obf.proposals.ElementProposalAdapter;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.uml2.uml.NamedElement;

/**
 * A custom non-modal text cell editor with automatic content assist support.
 *
 */
public abstract class ContentProposalCellEditor extends ValidatingTextCellEditor {

	/** 
	 * The adapter which provides content assist support.
	 */
	protected ElementProposalAdapter proposalAdapter;
	
	/**
	 * Built once through createLabelProvider. getLabelProvider is final, so subclasses can change
	 * only the factory, not the caching.
	 */
	private ILabelProvider labelProvider;
	
	/**
	 * Constructs a new ContentProposalCellEditor
	 */
	public ContentProposalCellEditor(Composite parent, EditPart editPart,
			DecoratedDirectEditManager editManager) {
		super(parent, editPart, editManager);
	}
	
	public ElementProposalAdapter getProposalAdapter() {
		return proposalAdapter;
	}
	
	@Override
	protected void handleDefaultSelection(SelectionEvent e) {
		// Pressing Enter resolves with showDialogOnAmbiguous set to false, so no popup opens; the
		// result is ignored and the default handling always runs.
		if (proposalAdapter != null) {
			commitText(false);
		}
		super.handleDefaultSelection(e);
	}
	
	protected final ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = createLabelProvider();
		}
		return labelProvider;
	}
	
	protected ILabelProvider createLabelProvider() {
		return new ProposalLabelProvider();
	}
	
	/**
	 * Trigger assignment completion.
	 * 
	 * @param showDialogOnAmbiguous if <code>true</code>, the proposal popup
	 * 	will be opened if more than one proposal matches
	 * @return <code>false</code> if the proposal popup was opened or the text
	 * 	does not name the proposed element, otherwise <code>true</code>
	 */
	private boolean commitText(boolean showDialogOnAmbiguous) {
		// Without an adapter, the error is logged and true is returned, so committing is not
		// blocked.
		if (proposalAdapter == null) {
			UmlLabLogger.getInstance().log(EditorMessages.CellEditorWithContentAssist_0, 
					new IllegalStateException(), new Object[0]);
			return true;
		}
		// Text is resolved only when hasProposals() is false; otherwise the method returns true
		// without changes.
		if (!proposalAdapter.hasProposals()) {
			String proposalText = text.getText();
			ElementProposal[] proposals = 
				(ElementProposal[])proposalAdapter.getProposalProvider()
					.getProposals(proposalText, text.getCharCount());
			// Keyed by element, keeping provider order. Separators and later proposals for an
			// element already seen are dropped. For example, [A, separator, A again, B] becomes
			// [A, B].
			Map reduced = new LinkedHashMap();
			for (int i = 0; i < proposals.length; i++) {
				ElementProposal proposal = proposals[i];
				if (!proposal.isSeparator() && reduced.get(proposal.getElement()) == null) {
					reduced.put(proposal.getElement(), proposal);
				}
			}
			proposals = (ElementProposal[])reduced.values()
				.toArray(new ElementProposal[0]);
			
			if (proposals.length > 0) {
				if (proposals.length == 1 || !showDialogOnAmbiguous) {
					// Only the first match is checked, and its simple name must equal the typed
					// text exactly, including case.
					if (proposalText.equals(((NamedElement)proposals[0].getElement()).getName())) {
						proposalAdapter
							.putProposal(proposalText, 
								(NamedElement) proposals[0].getElement());
						return true;
					}
					else {
						ControlTooltip handle = getOwner().getErrorHandle();
						if (handle != null) {
							handle.setTooltipText(EditorMessages.CellEditorWithContentAssist_1);
							getOwner().showError();
						}
						return false;  // unentered text
					}
				}
				else {
					proposalAdapter.openProposalPopup();
					return false;
				}
			}
			else {
				// With no matches an error is shown, but the method still falls through to return
				// true.
				ControlTooltip handle = getOwner().getErrorHandle();
				if (handle != null) {
					handle.setTooltipText(String.format(
							EditorMessages.CellEditorWithContentAssist_2,
							text.getText()));
					getOwner().showError();
				}
			}
		}
		return true;
	}

	/**
	 * Creates the adapter which provides content assist support.
	 */
	public abstract void createProposalAdapter();
	
	@Override
	protected void focusLost() {
		// maintain focus if the proposal popup is open
		if (isActivated()) {
			if (getProposalAdapter() == null) {
				super.focusLost();
			}
			else if (getProposalAdapter() != null) {
				if (!getProposalAdapter().isProposalPopupOpen()) {
					super.focusLost();
				}
			}
		}
	}
		
}
