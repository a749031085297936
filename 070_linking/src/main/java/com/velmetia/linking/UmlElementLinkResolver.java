/*
 * Builds MODEL links for UML elements through the plugin's LinkingFacade, passing the element's
 * resource, its URI and its qualified name.
 */
package com.velmetia.linking;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

public class UmlElementLinkResolver extends LinkProvider<Element> {

	@Override
	protected Class<Element> getElementClass() {
		return Element.class;
	}

	protected LinkEnd createLink(Element element) {
		String path = com.velmetia.obf.linking.ResourceUtil.getResourceUri(element);
		if (path == null) {
			return null;
		}

		LinkingFacade factory = LinkingPlugin.getInstance().getFacade();

		String elementQName = null;
		if (element instanceof NamedElement) {
			elementQName = ((NamedElement) element).getQualifiedName();
		}
		// Elements without a qualified name, including any element that is not a NamedElement,
		// produce no link.
		if (elementQName == null) {
			return null;
		}

		// The MODEL type routes this link to ElementLinkHandler.
		LinkEnd link = factory.createEnd(element.eResource(), ElementType.MODEL, path,
				elementQName);

		return link;
	}

	@Override
	protected LinkEnd createLinkFromObject(Object element) {
		return createLink((Element) element);
	}

}
