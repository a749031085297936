package com.velmetia.linking.navigation;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

import com.velmetia.obf.model.ElementReference;
import com.velmetia.obf.location.LocationDescriptor;
import com.velmetia.obf.location.LocationKind;
import com.velmetia.obf.util.ResourceUtils;

public class ElementLocator extends AbstractLocator<ElementReference> {

	@Override
	protected Class<ElementReference> getElementType() {
		return ElementReference.class;
	}

	/**
	 * Builds a DIAGRAM descriptor from the element's resource path and qualified name. Returns
	 * null when the reference wraps no element, the element has no resource path, or it is not a
	 * NamedElement or has no qualified name.
	 */
	@Override
	protected LocationDescriptor describeElement(ElementReference element) {
		Element wrapped = element.getElement();
		if (wrapped == null) {
			return null;
		}
		String path = ResourceUtils.getElementResourcePath(wrapped);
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
		LocationDescriptor descriptor = new LocationDescriptor();
		descriptor.setKind(LocationKind.DIAGRAM);
		descriptor.setPath(path);
		descriptor.setQualifiedName(qualifiedName);
		return descriptor;
	}

	@Override
	protected LocationDescriptor toDescriptor(Object element) {
		return describeElement((ElementReference) element);
	}

}
