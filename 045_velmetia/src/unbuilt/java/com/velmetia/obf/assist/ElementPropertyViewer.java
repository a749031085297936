/*
 * A property viewer whose content assist offers named UML elements, limited by a filter to types.
 * The proposal registry is built here with the viewer's own label provider as default. It has one
 * adapter that turns each named element into a proposal carrying its comments as description and
 * its package in the display text.
 */
package com.velmetia.obf.assist;

import com.velmetia.obf.proposals.ContentProposal;
import com.velmetia.obf.basepolicies.ViewerContext;
import com.velmetia.obf.contentassist.ContentProposalProvider;
import com.velmetia.obf.contentassist.ElementAdapter;
import com.velmetia.obf.contentassist.PropertyViewerBase;
import com.velmetia.obf.contentassist.TypeFilter;

import org.eclipse.gef.EditPart;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Type;

public class ElementPropertyViewer extends PropertyViewerBase {

	public ElementPropertyViewer(Composite parent, EditPart host, ViewerContext context) {
		super(parent, host, context);
	}

	/**
	 * The registry is assembled fresh on each call: default label provider, then the adapter, then
	 * the filter.
	 */
	protected ContentProposalProvider createProviderRegistry() {
		ContentProposalProvider registry = new ContentProposalProvider();
		registry.setDefaultLabelProvider(getLabelProvider());
		// The adapter is registered under the key Integer 0 and handles NamedElement instances.
		registry.addAdapter(Integer.valueOf(0), new ElementAdapter(NamedElement.class) {
			public ContentProposal createProposal(Element element, String text) {
				NamedElement namedElement = (NamedElement) element;
				//join the bodies of the owned comments line by line
				String description = "";
				for (Comment comment : namedElement.getOwnedComments()) {
					// For comment bodies "a" and "b" this gives "a\nb\n", ending with a newline.
					description = description + comment.getBody() + "\n";
				}
				String qualifiedName = namedElement.getQualifiedName();
				// A missing qualified name becomes "", so the length passed to the proposal is
				// then 0.
				String fullName = qualifiedName != null ? qualifiedName : "";
				String name = namedElement.getName();
				String packageName = namedElement.getNearestPackage().getQualifiedName();
				// For name "Order" in package "shop::model" the display text becomes "Order -
				// (shop::model)"; without a package qualified name it is just "Order".
				String packageSuffix = packageName != null ? " - (" + packageName + ")" : "";
				// An element with no owned comments gets a null description rather than an empty
				// string.
				return new ContentProposal(namedElement, name, fullName.length(),
						description.length() > 0 ? description : null, name + packageSuffix);
			}
		});
		// Only elements that are instances of Type pass the filter.
		registry.addFilter(new TypeFilter(new Class[] { Type.class }));
		return registry;
	}
}
