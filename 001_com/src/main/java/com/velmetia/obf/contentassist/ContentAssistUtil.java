/*
 * Builds JFace content-assist adapters that propose UML elements in an SWT text field.
 * createDefaultAdapter sets ':' and '.' as auto-activation characters. The ScopeRequest overload
 * of createAdapter configures an ElementProposalProvider with the sources, a qualified-name
 * factory, a fallback proposal used when nothing matches, a Type filter and two text filters. The
 * provider-level createAdapter then wraps that provider with the content-assist keystroke.
 * bindAcceptListener attaches a ProposalAcceptedListener, which either clears the editor history
 * or records the chosen proposal in the provider's extra-proposal history.
 */
package com.velmetia.obf.contentassist;

import java.util.Iterator;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.editing.parse.ProposalTextCellEditor;
import com.velmetia.obf.ui.UiHelper;
import com.velmetia.obf.proposals.ElementProposal;
import com.velmetia.obf.proposals.ElementProposalAdapter;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.widgets.Text;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Type;

public class ContentAssistUtil {
	
	/**
	 * The replacement text is either the qualified or the simple name, depending on the flag, and
	 * the cursor is placed at its end; the description comes from the element's owned comments.
	 */
	public static final class NamedElementProposalFactory extends ProposalFactory {
		
		public static final boolean QUALIFIED = true;
		public static final boolean UNQUALIFIED = false;
		
		private boolean qualifiedNames;

		public NamedElementProposalFactory(boolean qualifiedNames) {
			super(NamedElement.class);
			this.qualifiedNames = qualifiedNames;
		}
		
		@Override
		public ElementProposal createProposal(Element element, String formattedText) {
			NamedElement ne = (NamedElement) element;
			// A null name becomes the empty string and a null qualified name falls back to it, so
			// the length computed below is always defined.
			String unqualified = (ne.getName() != null) ? ne.getName() : ""; //$NON-NLS-1$
			String qualified = ne.getQualifiedName();
			if (qualified == null) qualified = unqualified;
			// The label is the simple name plus the package, so "Order" in package "shop::model"
			// is shown as "Order - (shop::model)"; when the package has no qualified name, only
			// the simple name is shown.
			String packageQualifier = ne.getNearestPackage().getQualifiedName();
			if (packageQualifier != null) {
				packageQualifier = " - " + "(" + packageQualifier + ")";
			}
			else {
				packageQualifier = ""; //$NON-NLS-1$
			}
			
			return new ElementProposal(ne,
					qualifiedNames  ? qualified : unqualified,
					qualifiedNames  ? qualified.length()    : unqualified.length(),
							getCommentText(ne),
							unqualified + packageQualifier); //$NON-NLS-1$
		}
		
		private String getCommentText(NamedElement element) {
			// Each comment body is followed by a newline; the result is null when the element owns
			// no comments.
			StringBuffer buffer = new StringBuffer();
			for (Iterator c = element.getOwnedComments().iterator(); c.hasNext();) {
				Comment comment = (Comment) c.next();
				buffer.append(comment.getBody());
				buffer.append("\n"); //$NON-NLS-1$
			}
			return (buffer.length() > 0) ? buffer.toString() : null;
		}		
	}
	
	public static ElementProposalAdapter createAdapter(
			Text control, 
			char[] autoActivationCharacters, 
			IContentProposalProvider proposalProvider) {
		KeyStroke keystroke = UiHelper.getContentAssistKeyStroke();
		// Callers receive null when no keystroke is configured and have to check for it.
		if (keystroke == null) return null;	// abort if no activation key stroke is set up
		ElementProposalAdapter adapter =  new ElementProposalAdapter(
				control,
				new TextContentAdapter(),
				proposalProvider,
				keystroke,
				autoActivationCharacters);
		adapter.setEnabled(true);
		// Proposals open with no delay, replace the whole text when chosen, and are not filtered
		// by the adapter itself, because the provider's own filters do that.
		adapter.setAutoActivationDelay(0);
		adapter.setLabelProvider(new ProposalLabelProvider());
		adapter.setPropagateKeys(true);
		adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
		adapter.setFilterStyle(ContentProposalAdapter.FILTER_NONE);
		return adapter;
	}

	public static ElementProposalAdapter createAdapter(final Text control, 
			char[] autoActivateChars, ScopeRequest... sources) {
		ElementProposalProvider proposalProvider = new ElementProposalProvider();
		proposalProvider.setItems(sources);
		proposalProvider.putFactory(Integer.valueOf(0), 
			new ContentAssistUtil.NamedElementProposalFactory(
					ContentAssistUtil.NamedElementProposalFactory.QUALIFIED));
		// When nothing matches, a separator proposal with no element is offered; its content is
		// the current text with the cursor at the end, so accepting it leaves the typed text
		// unchanged.
		proposalProvider.setEmptyResultFactory(new ElementProposalProvider.EmptyResultFactory() {
			@Override
			public ElementProposal createProposal(String filter, String stereotypeFilter) {
				ElementProposal result =
					new ElementProposal(null,
							control.getText(), control.getCharCount(),
							null,
							EditorMessages.CustomTextCellEditor_3);
				result.setSeparator(true);
				return result;
			}
		});
		// Only Type elements are proposed, and the two text filters are applied in the order they
		// are added.
		proposalProvider.setElementFilter(new TypeFilter(Type.class));
		proposalProvider.addTextFilter(new ProposalTextCellEditor.UnqualifiedNameExtractor());
		proposalProvider.addTextFilter(new ProposalTextCellEditor.StereotypeStripper());
		return createAdapter(control, autoActivateChars, proposalProvider);
	}
	
	public static ElementProposalAdapter createDefaultAdapter(Text control, 
			ScopeRequest... sources) {
		char[] autoActivate = new char[] {':','.'};	
		return createAdapter(control, autoActivate, sources);
	}
	
	public static ContentProposalAdapter bindAcceptListener(
			ElementProposalAdapter proposalAdapter, 
			DiagramEditor owner) {
		IContentProposalProvider proposalProvider =
			proposalAdapter.getContentProposalProvider();
		// The listener is attached only when the provider is an ElementProposalProvider; the same
		// adapter is returned in either case.
		if (proposalProvider instanceof ElementProposalProvider) {
			proposalAdapter.addContentProposalListener(new ProposalAcceptedListener(
					(ElementProposalProvider)proposalProvider,
					owner));
		}
		return proposalAdapter;		
	}		
	
	public static class ProposalAcceptedListener implements IContentProposalListener {
		
		private final DiagramEditor owner;
		private final ElementProposalProvider proposalHistory;
		
		/**
		 * The constructor is private, so instances come only from bindAcceptListener.
		 */
		private ProposalAcceptedListener(ElementProposalProvider proposalHistory, 
				DiagramEditor owner) {
			this.proposalHistory = proposalHistory;
			this.owner = owner;
		}

		public void proposalAccepted(IContentProposal proposal) {
			if (proposal instanceof ElementProposal) {
				ElementProposal eproposal = (ElementProposal)proposal;
				// An accepted proposal clears the editor history. Any other proposal is recorded
				// in the extra history unless it is already there or is a separator, so the
				// empty-result fallback is never recorded.
				if (eproposal.isAccepted()) {
					owner.clearHistory();
				}
				else {
					ProposalHistory extraProposals = proposalHistory.getExtraProposals();
					if (extraProposals != null) {
						if (!extraProposals.contains(eproposal)
								&& !eproposal.isSeparator()) {
							extraProposals.add(eproposal);
						}
					}
				}
			}
		}
		
	}

}
