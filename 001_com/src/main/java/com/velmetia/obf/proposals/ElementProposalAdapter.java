/*
 * A JFace content proposal adapter that adds three things. It keeps its own reference to the
 * proposal provider. It tracks whether the popup is open through a listener. It records the
 * element of each accepted ElementProposal under the element's name in proposalsByLabel.
 * ElementTypeResolver.resolveType checks that map first, so an accepted proposal lets a later
 * lookup of the same label skip the search; clearProposals makes lookups search again.
 */
package com.velmetia.obf.proposals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalListener2;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.swt.widgets.Control;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

public class ElementProposalAdapter extends ContentProposalAdapter {

	private IContentProposalProvider proposalProvider;

	public ElementProposalAdapter(final Control control, IControlContentAdapter controlContentAdapter,
			IContentProposalProvider proposalProvider, KeyStroke keyStroke, char[] autoActivationCharacters) {
		super(control, controlContentAdapter, proposalProvider, keyStroke, autoActivationCharacters);
		// The provider is kept here as well so that getProposalProvider can return it, and
		// setContentProposalProvider keeps it in step.
		this.proposalProvider = proposalProvider;

		this.addContentProposalListener(new IContentProposalListener() {

			// when a content proposal is applied, we register its element in the
			// 'proposalsByLabel' map for later retrieval,
			// but only if no element was registered under that name before.
			public void proposalAccepted(IContentProposal proposal) {
				if (proposal instanceof ElementProposal) {
					ElementProposal ep = (ElementProposal) proposal;
					Element e = ep.getElement();
					if (e instanceof NamedElement) {
						NamedElement ne = (NamedElement) e;

						// The first element recorded under a name wins, and later accepted
						// elements with the same name never replace it; an unnamed element is
						// never stored because null labels are rejected.
						if (getProposal(ne.getName()) == null) {
							putProposal(ne.getName(), ne);
						}
					}
				}
			}
		});
		
		this.addContentProposalListener(new IContentProposalListener2() {
			
			@Override
			public void proposalPopupClosed(ContentProposalAdapter adapter) {
				// This flag only follows the popup open and close events, so it stays false until
				// the first popup opens.
				popupOpen = false;
			}
			
			@Override
			public void proposalPopupOpened(ContentProposalAdapter adapter) {
				popupOpen = true;
			}
		});
		
		
		
	}

	/**
	 * These overrides only delegate, and they widen the base class's protected popup methods to
	 * public so callers outside the class can use them.
	 */
	@Override
	public void openProposalPopup() {
		super.openProposalPopup();
	}

	@Override
	public void closeProposalPopup() {
		super.closeProposalPopup();
	}

	@Override
	public void setContentProposalProvider(IContentProposalProvider proposalProvider) {
		this.proposalProvider = proposalProvider;
		super.setContentProposalProvider(proposalProvider);
	}

	private boolean popupOpen = false;
	
	public boolean isProposalPopupOpen() {
		return popupOpen;
	}

	public IContentProposalProvider getProposalProvider() {
		return proposalProvider;
	}

	// map by name of the elements of accepted proposals
	public Map<String, NamedElement> proposalsByLabel = new LinkedHashMap<String, NamedElement>();

	public boolean hasProposals() {
		return !proposalsByLabel.isEmpty();
	}

	public NamedElement getProposal(String label) {
		if (label == null) {
			return null;
		}
		return proposalsByLabel.get(label);
	}

	/**
	 * Returns the element previously stored under the label, or null; a null label stores nothing.
	 */
	public NamedElement putProposal(String label, NamedElement ne) {
		if (label == null) {
			return null;
		}
		return proposalsByLabel.put(label, ne);
	}

	public void clearProposals() {
		proposalsByLabel.clear();
	}
}
