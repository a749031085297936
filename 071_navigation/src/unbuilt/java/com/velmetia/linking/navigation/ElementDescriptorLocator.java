/*
 * Turns a UML model element into a MODEL link end that points at the element's resource URI and
 * qualified name, or into null when either cannot be found. The base class is given Element
 * through getElementClass, and createLinkFromObject casts its argument to Element and passes it to
 * describeElement, which builds the end through the linking facade.
 */
package com.velmetia.linking.navigation;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkProvider;
import com.velmetia.linking.LinkingFacade;
import com.velmetia.linking.LinkingPlugin;
import com.velmetia.obf.linking.ResourceUtil;

public class ElementDescriptorLocator extends LinkProvider<Element> {

	@Override
	protected Class<Element> getElementClass() {
		return Element.class;
	}

	protected LinkEnd describeElement(final Element element) {
		String path = ResourceUtil.getResourceUri(element);
		if (path == null) {
			return null;
		}
		final LinkingFacade factory = LinkingPlugin.getInstance()
		.getFacade();
		String qualifiedName = null;
		if (element instanceof NamedElement) {
			NamedElement namedElement = (NamedElement)element;
			qualifiedName = namedElement.getQualifiedName();

		}
		// Elements that are not NamedElements, and named ones whose qualified name is null, both
		// give no link.
		if (qualifiedName == null) {
			return null;
		}
		return factory.createEnd(element.eResource(),
				ElementType.MODEL, path, qualifiedName);
	}

	@Override
	protected LinkEnd createLinkFromObject(Object element) {
		return describeElement((Element) element);
	}	
}
