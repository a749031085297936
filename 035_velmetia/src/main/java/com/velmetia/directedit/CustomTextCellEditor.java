/*
 * Provides the text widget for direct edits, with content assist and one edit handler per parsed
 * construct. The constructor lets the superclass build the editor and then registers the handlers
 * through initActions. createProposalAdapter attaches assist to the text widget, using the scopes
 * from getNoItems and two proposal factories keyed 0 and 1. The two nested transformers cut the
 * text before the caret down to a bare name or stereotype name.
 */
package com.velmetia.directedit;

import com.velmetia.editing.parse.ParseTarget;
import com.velmetia.editing.parse.ParsingCellEditor;
import com.velmetia.editing.parse.ProposalTextCellEditor;
import com.velmetia.obf.directedit.AttributeEditHandler;
import com.velmetia.obf.directedit.ClassifierCreateHandler;
import com.velmetia.obf.directedit.OperationEditHandler;
import com.velmetia.obf.directedit.QualifiedNameHandler;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editpolicies.TextDirectEditManager;
import com.velmetia.obf.viewers.ElementImageLabelProvider;
import com.velmetia.obf.proposals.ElementProposal;
import com.velmetia.obf.contentassist.ContentAssistUtil;
import com.velmetia.obf.contentassist.ElementProposalProvider;
import com.velmetia.obf.contentassist.ProposalFactory;
import com.velmetia.obf.contentassist.TextTransformer;
import com.velmetia.obf.contentassist.TypeFilter;
import com.velmetia.rules.DefaultRuleSet;
import com.velmetia.obf.scope.ScopeRequest;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Property;

public class CustomTextCellEditor extends ProposalTextCellEditor {

	public CustomTextCellEditor(Composite composite, EditPart editPart,
			ParsingCellEditor editManager) {
		super(composite, editPart, editManager);
		initActions();
	}

	public static final class NameTextProcessor extends TextTransformer {
		@Override
		public String transformText(String currentText, int pos) {
			String name = null;
			String scopeToPosition = currentText.substring(0, pos);
			if (scopeToPosition.startsWith("+")) { //$NON-NLS-1$
				scopeToPosition = scopeToPosition.substring("+".length()); //$NON-NLS-1$
				pos -= "+".length(); //$NON-NLS-1$
			} else if (scopeToPosition.startsWith("-")) { //$NON-NLS-1$
				scopeToPosition = scopeToPosition.substring("-".length()); //$NON-NLS-1$
				pos -= "-".length();
			} else if (scopeToPosition.startsWith("#")) { //$NON-NLS-1$
				scopeToPosition = scopeToPosition.substring("#".length()); //$NON-NLS-1$
				pos -= "#".length(); //$NON-NLS-1$
			} else if (scopeToPosition.startsWith("~")) { //$NON-NLS-1$
				scopeToPosition = scopeToPosition.substring("~".length()); //$NON-NLS-1$
				pos -= "~".length(); //$NON-NLS-1$
			}
			if (scopeToPosition.contains(":")) { //$NON-NLS-1$
				name = scopeToPosition.substring(scopeToPosition.lastIndexOf(":") + 1, pos);  //$NON-NLS-1$
			} else if (scopeToPosition.contains(" ")) { //$NON-NLS-1$
				name = scopeToPosition.substring(scopeToPosition.lastIndexOf(" ") + 1, pos);  //$NON-NLS-1$
			} else {
				name = scopeToPosition;
			}
			return name.trim();
		}
	}
	
	
	public static final class StereotypeTextProcessor extends TextTransformer {
		@Override
		public String transformText(String line, int cursorPos) {
			if (line == null) {
				line = ""; //$NON-NLS-1$
			}
			if (cursorPos < 0) {
				cursorPos = 0;
			} else if (cursorPos > line.length()) {
				cursorPos = line.length();
			}
			String tillCursor = line.substring(0, cursorPos).trim();
			if (tillCursor.startsWith("<<")) { //$NON-NLS-1$
				tillCursor = tillCursor.substring(2).trim();
			}
			if (tillCursor.endsWith(">>")) { //$NON-NLS-1$
				tillCursor = tillCursor.substring(0, tillCursor.length() - 2).trim();
			}
			if (tillCursor != null) {				
				return tillCursor;
			} else {
				return line;
			} 
		}
	}
	
	@Override
	public void createProposalAdapter() {
		// ContentAssistUtil receives the text widget, the character ':' and the scopes from
		// getNoItems. The returned provider is cast to ElementProposalProvider, so a provider of
		// any other type fails with ClassCastException.
		proposalAdapter =
			ContentAssistUtil.createAdapter(text, new char[] {':'}, getNoItems());		
		proposalAdapter.setLabelProvider(getLabelProvider());
		ElementProposalProvider proposalProvider = 
			(ElementProposalProvider) proposalAdapter.getContentProposalProvider();
		proposalProvider.putFactory(Integer.valueOf(0), createNamedElementProvider());
		// Factory 1 labels any NamedElement with the name formatted by DefaultRuleSet. It passes
		// that string as both text arguments of the proposal, together with its length.
		proposalProvider.putFactory(Integer.valueOf(1), new ProposalFactory(NamedElement.class) {
			@Override
			public ElementProposal createProposal(Element element, String pattern) {
				String text = DefaultRuleSet.getInstance().formatName((NamedElement) element).toString();		        
		        return new ElementProposal(element, text, text.length(), null, text);
			}
			
		});
	}
	
	protected ILabelProvider createLabelProvider() {
		return new ElementImageLabelProvider();
	}

	/**
	 * Appends two scopes after the shared ones: the type scope, filtered by Property and
	 * Operation, then the label source last. For example, 2 shared filters give 4 entries, with
	 * the type scope at 2 and the label source at 3.
	 */
	@Override
	public ScopeRequest[] getNoItems() {
		ScopeRequest[] filters = 
			TextDirectEditManager.createEditItems((GraphicalEditPart) editPart);
		// The type scope is built on the model element behind the edit part, while the stereotype
		// scope is built on the edit part itself.
		Object editElement = DiagramUtils.getModelElementOf(getEditPart());
		ScopeRequest typeScope = new ScopeRequest(ScopeRequest.CLASSIFIER, editElement, 
				Messages.CustomTextCellEditor_2);
		typeScope.setFilterChain(new TypeFilter(Property.class, Operation.class));
		ScopeRequest labelSource = new ScopeRequest(ScopeRequest.APPLICABLE_STEREOTYPES, getEditPart(), Messages.CustomTextCellEditor_4);
		ScopeRequest[] f = new ScopeRequest[filters.length + 2];
		System.arraycopy(filters, 0, f, 0, filters.length);
		f[f.length - 2] = typeScope;
		f[f.length - 1] = labelSource;
		return f;
	}

	/**
	 * Runs from the constructor after the superclass constructor has returned. The stereotype
	 * handler is added first, then one handler each for attribute, class name, operation and
	 * package text, each bound to this editor.
	 */
	protected void initActions() {
		addStereotypeHandler();
		putHandler(ParseTarget.ATTRIBUTE, new AttributeEditHandler(this));
		putHandler(ParseTarget.CLASSNAME, new ClassifierCreateHandler(this));
		putHandler(ParseTarget.OPERATION, new OperationEditHandler(this));
		putHandler(ParseTarget.PACKAGE, new QualifiedNameHandler(this));
	}

}
