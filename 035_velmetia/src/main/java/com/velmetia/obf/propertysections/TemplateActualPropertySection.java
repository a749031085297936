/*
 * Properties text field for the actual of a template parameter substitution. The field shows the
 * actual's name, and setInput sets up type content assist scoped to the substitution's nearest
 * package. createCommand turns the typed name into binding-type command arguments, trying the
 * proposal adapter first and then the shared registry. A null result means no command, either
 * because the name is unchanged or because no type was found with the proposal popup closed.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.SetBindingTypeCommand;
import com.velmetia.obf.proposals.ElementProposalAdapter;
import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.obf.contentassist.ContentAssistUtil;
import com.velmetia.obf.contentassist.ElementProposalProvider;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.properties.TextPropertySection;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.TemplateParameterSubstitution;
import org.eclipse.uml2.uml.Type;

public class TemplateActualPropertySection extends TextPropertySection<TemplateParameterSubstitution> {

	/**
	 * Created on the first input that has a nearest package and only rescoped afterwards; it stays
	 * null while no package is found, so lookups go straight to the registry.
	 */
	private ElementProposalAdapter typeProposals;

	public TemplateActualPropertySection() {
		super("Actual");
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		loadElements(selection, TemplateParameterSubstitution.class, Element.class);
		// Only the first selected substitution decides the scope.
		org.eclipse.uml2.uml.Package nearestPackage = ClassifierUtil.getNearestPackage(elements.get(0));
		if (nearestPackage != null) {
			if (typeProposals == null) {
				typeProposals = ContentAssistUtil.createDefaultAdapter(text, new ScopeRequest[] {ScopeRequest.forPackage(nearestPackage)});
				ElementProposalProvider provider = (ElementProposalProvider)typeProposals.getProposalProvider();
				provider.putFactory(0, new ContentAssistUtil.NamedElementProposalFactory(false));
				// Only parameterable elements are proposed, since only those can be a
				// substitution's actual: the adapter's type filter keeps types, which all are.
			} else {
				((ElementProposalProvider)typeProposals.getProposalProvider()).setItems(new ScopeRequest[] {ScopeRequest.forPackage(nearestPackage)});
			}
		} else {
			// Without a package, no proposals are set up or rescoped; only a warning is logged.
			DiagramPlugin.getInstance().getLog().log(new Status(IStatus.WARNING, "com.velmetia.diagrams.classdiagram.gef", UmlLabMessages.NoContentAssistAvailable));
		}
	}

	@Override
	protected void doRefresh() {
		// An empty field stands for a missing actual, an actual that is not a named element, or
		// one with no name.
		String actualName = ""; //$NON-NLS-1$
		TemplateParameterSubstitution sub = elements.get(0);
		if (sub != null) {
			ParameterableElement actual = sub.getActual();
			if (actual != null && (actual instanceof NamedElement) && ((NamedElement)actual).getName() != null) {
				actualName = ((NamedElement)actual).getName();
			}
		}
		text.setText(actualName);
	}

	protected UmlCommand.UmlCommandArguments createCommand(TemplateParameterSubstitution element) {
		String typeName = text.getText();

		ParameterableElement actual = element.getActual();
		// Unchanged input makes no command: no actual with empty text, or a named actual whose
		// name equals the text, for example an actual T with the text T. An actual that is not a
		// named element always goes on to the lookup.
		if (actual == null) {
			if (typeName == null || typeName.length() == 0) {
				return null;
			}
		} else if (actual instanceof NamedElement) {
			if (typeName != null && typeName.equals(((NamedElement)actual).getName())) {
				return null;
			}
		}
		Type proposedType = null;
		if (typeProposals != null) {
			NamedElement re = typeProposals.getProposal(typeName);
			// A proposal counts only if it is a parameterable element, and it is then cast to
			// Type.
			if (re != null && re instanceof ParameterableElement) {
				proposedType = (Type)re;
			}
		}
		
		if (proposedType == null) {
			ScopeRequest namespace = ScopeRequest.forPackage(ClassifierUtil.getNearestPackage(element));
			ScopeRequest[] scopes = new ScopeRequest[] { namespace };
			
			// The registry lookup passes null as its second argument and searches only the nearest
			// package scope.
			proposedType = DiagramUtils.getSharedRegistry().resolveType(typeName, null, scopes);
			// Without an open proposal popup, log a warning and create no command
			if (proposedType == null && (typeProposals == null || !typeProposals.isProposalPopupOpen())) {
				String msg = NLS.bind(EditorMessages.TypePropertySection_1, new Object[] { typeName, ScopeRequest.describeAll(scopes) });
				DiagramPlugin.getInstance().getLog().log(new Status(IStatus.WARNING, "com.velmetia.diagrams.classdiagram.gef", msg));
				return null;
			}
		}
		// Reached with a found type, or with null when the proposal popup is open at the time of
		// the lookup.
		return new SetBindingTypeCommand.Arguments(element, proposedType);
	}

	/**
	 * The cast requires the element to be a TemplateParameterSubstitution.
	 */
	protected UmlCommand.UmlCommandArguments createCommandFor(Object element) {
		return createCommand((TemplateParameterSubstitution)element);
	}

}
