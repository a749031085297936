/*
 * Builds a DIAGRAM link end for a ModelElementHolder from the UML element it wraps, using that
 * element's resource URI as the path and its qualified name as the fragment. Each missing piece
 * (wrapped element, URI or qualified name) makes describeElement return null. The LinkEnd is built
 * directly with setters, not through the linking facade, and createLinkFromObject casts its
 * argument to ModelElementHolder before delegating.
 */
package com.velmetia.linking.navigation;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkProvider;
import com.velmetia.obf.model.ModelElementHolder;
import com.velmetia.obf.linking.ResourceUtil;

public class ElementLocator extends LinkProvider<ModelElementHolder> {

	@Override
	protected Class<ModelElementHolder> getElementClass() {
		return ModelElementHolder.class;
	}

	protected LinkEnd describeElement(ModelElementHolder element) {
		Element wrapped = element.getElement();
		if (wrapped == null) {
			return null;
		}
		String path = ResourceUtil.getResourceUri(wrapped);
		if (path == null) {
			return null;
		}
		String qualifiedName = null;
		if (wrapped instanceof NamedElement) {
			NamedElement namedElement = (NamedElement)wrapped;
			qualifiedName = namedElement.getQualifiedName();

		}
		if (qualifiedName == null) {
			return null;
		}
		LinkEnd descriptor = new LinkEnd();
		descriptor.setType(ElementType.DIAGRAM);
		descriptor.setPath(path);
		descriptor.setFragment(qualifiedName);
		return descriptor;
	}

	@Override
	protected LinkEnd createLinkFromObject(Object element) {
		return describeElement((ModelElementHolder) element);
	}

}
