package com.velmetia.linking;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

import com.velmetia.obf.link.DiagramLink;
import com.velmetia.obf.link.LinkFactory;
import com.velmetia.obf.link.LinkRegistry;
import com.velmetia.obf.link.LinkType;

/**
 * Builds model-element links for any UML element through the registered link factory.
 */
public class UmlElementLinkResolver extends LinkProvider<Element> {

	@Override
	protected Class<Element> getElementClass() {
		return Element.class;
	}

	protected DiagramLink createLink(Element element) {
		String path = com.velmetia.obf.linkutil.LinkUtil.getElementPath(element);
		if (path == null) {
			return null;
		}

		LinkFactory factory = LinkRegistry.getInstance().getLinkFactory();

		// Both a path and a qualified name are required; if either is missing, no link is made.
		String elementQName = null;
		if (element instanceof NamedElement) {
			elementQName = ((NamedElement) element).getQualifiedName();
		}
		if (elementQName == null) {
			return null;
		}

		// The element's resource is passed along with the path and name.
		DiagramLink link = factory.createLink(element.eResource(), LinkType.MODEL_ELEMENT, path,
				elementQName);

		return link;
	}

	@Override
	protected DiagramLink createLinkFromObject(Object element) {
		return createLink((Element) element);
	}

}
