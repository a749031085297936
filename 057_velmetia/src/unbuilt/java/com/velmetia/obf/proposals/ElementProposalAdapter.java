/*
 * Extends the JFace content proposal adapter with a name-to-element map and a flag for whether the
 * popup is open. Accepting an ElementProposal whose element is a named element stores it under its
 * name unless that name is already mapped, so the first accepted element per name wins. Other
 * proposals leave the map unchanged. Two listeners registered in the constructor keep popupOpen in
 * step with the popup.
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

	/**
	 * Widens the inherited protected method to public so callers outside the adapter can open the
	 * popup.
	 */
	public void openProposalPopup() {
		super.openProposalPopup();
	}

	public void closeProposalPopup() {
		super.closeProposalPopup();
	}

	/**
	 * Keeps its own copy of the provider, because getProviderProvider-style reads go through
	 * getProposalProvider, which returns this field.
	 */
	public void setContentProposalProvider(IContentProposalProvider proposalProvider) {
		this.proposalProvider = proposalProvider;
		super.setContentProposalProvider(proposalProvider);
	}

	public ElementProposalAdapter(Control control, IControlContentAdapter controlContentAdapter,
		IContentProposalProvider proposalProvider, KeyStroke keyStroke,
		char[] autoActivationCharacters) {
		super(control, controlContentAdapter, proposalProvider, keyStroke, autoActivationCharacters);
		this.proposalProvider = proposalProvider;
		this.addContentProposalListener(new IContentProposalListener() {
			public void proposalAccepted(IContentProposal proposal) {
				if (proposal instanceof ElementProposal) {
					Element elem = ((ElementProposal) proposal).getElement();
					if (elem instanceof NamedElement) {
						NamedElement named = (NamedElement) elem;
						if (getElement2(named.getName()) == null)
							putElement(named.getName(), named);

					}

				}
			}
		});

		this.addContentProposalListener(new IContentProposalListener2() {

			public void proposalPopupClosed(ContentProposalAdapter adapter) {
				popupOpen = false;
			}

			public void proposalPopupOpened(ContentProposalAdapter adapter) {
				popupOpen = true;
			}

		});
	}

	/**
	 * Starts false and changes only through the popup listeners.
	 */
	private boolean popupOpen = false;

	public boolean isProposalPopupOpen() {
		return popupOpen;
	}

	public IContentProposalProvider getProposalProvider() {
		return proposalProvider;
	}

	/**
	 * Keeps names in the order they were first stored. A null name is never stored, because
	 * getElement2 and putElement both return null for it.
	 */
	public Map<String, NamedElement> elementsByName = new LinkedHashMap<String, NamedElement>();

	public boolean hasElements() {
		return !elementsByName.isEmpty();
	}

	public NamedElement getElement2(String name) {
		if (name == null)
			return null;
		return elementsByName.get(name);
	}

	/**
	 * Returns the element previously mapped to the name, or null if there was none or the name was
	 * null.
	 */
	public NamedElement putElement(String name, NamedElement element) {
		if (name == null)
			return null;
		return elementsByName.put(name, element);
	}

	public void clearElements() {
		elementsByName.clear();
	}

}
