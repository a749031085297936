/*
 * Cell editor whose proposals are named elements filtered to UML Types. Each proposal shows the
 * name with the nearest package's qualified name, and uses the element's owned comments as its
 * tooltip.
 */
package com.velmetia.obf.viewers;

import com.velmetia.diagrams.editpolicies.DecoratedDirectEditManager;
import com.velmetia.obf.contentassist.ElementCellEditor;
import com.velmetia.obf.contentassist.ElementProposalProvider;
import com.velmetia.obf.contentassist.ProposalFactory;
import com.velmetia.obf.contentassist.TypeFilter;
import com.velmetia.obf.proposals.ElementProposal;

import org.eclipse.gef.EditPart;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Type;

public class NamedElementViewer extends ElementCellEditor {

	public NamedElementViewer(Composite parent, EditPart host, DecoratedDirectEditManager policy) {
		super(parent, host, policy);
	}

	protected ElementProposalProvider getProposalProvider() {
		ElementProposalProvider config = new ElementProposalProvider();
		config.setItems(getProposalSources());

		// A single factory is registered under key 0 for NamedElement.
		config.putFactory(Integer.valueOf(0), new ProposalFactory(NamedElement.class) {

			@Override
			public ElementProposal createProposal(Element element, String text) {
				NamedElement n = (NamedElement) element;
				String comment = "";
				// Comment bodies are joined, each followed by a newline, so bodies "A" and "B"
				// give "A\nB\n".
				for (Comment x : n.getOwnedComments()) {
					comment += x.getBody() + "\n";
				}

				String namespace = n.getQualifiedName();
				// A null qualified name becomes empty, so the length passed to the proposal is
				// then 0.
				if (namespace == null) {
					namespace = "";
				}
				String name = n.getName();

				// The nearest package is dereferenced directly, so each proposed element must have
				// one.
				org.eclipse.uml2.uml.Package ns = n.getNearestPackage();
				String path = "";
				String pathname;
				if ((pathname = ns.getQualifiedName()) != null) {
					path = " - (" + pathname + ")";
				}

				String toolTip;
				// With no owned comments the string stays empty and the tooltip is null.
				if (comment.length() > 0) {
					toolTip = comment;
				} else {
					toolTip = null;
				}
				
				// The display text for name "Order" in package "shop::model" is "Order -
				// (shop::model)".
				return new ElementProposal(n, name, namespace.length(), toolTip, name
						+ path);

			}

		});
		// Only elements that are Types are offered.
		config.setElementFilter(new TypeFilter(Type.class));

		return config;
	}

}
