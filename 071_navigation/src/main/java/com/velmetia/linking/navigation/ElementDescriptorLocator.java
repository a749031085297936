package com.velmetia.linking.navigation;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

import com.velmetia.obf.location.DescriptorFactory;
import com.velmetia.obf.location.LocationDescriptor;
import com.velmetia.obf.location.LocationKind;
import com.velmetia.obf.location.LocationServices;
import com.velmetia.obf.util.ResourceUtils;

public class ElementDescriptorLocator extends AbstractLocator<Element> {

	@Override
	protected Class<Element> getElementType() {
		return Element.class;
	}

	/**
	 * Returns null for elements with no resource path or no qualified name, which includes any
	 * element that is not a NamedElement. Otherwise builds an ELEMENT descriptor through the
	 * shared factory, passing the element's resource.
	 */
	protected LocationDescriptor describeElement(final Element element) {
		String path = ResourceUtils.getElementResourcePath(element);
		if (path == null) {
			return null;
		}
		final DescriptorFactory factory = LocationServices.getInstance()
		.getDescriptorFactory();
		String qualifiedName = null;
		if (element instanceof NamedElement) {
			NamedElement namedElement = (NamedElement)element;
			qualifiedName = namedElement.getQualifiedName();

		}
		if (qualifiedName == null) {
			return null;
		}
		return factory.createDescriptor(element.eResource(),
				LocationKind.ELEMENT, path, qualifiedName);
	}

	@Override
	protected LocationDescriptor toDescriptor(Object element) {
		return describeElement((Element) element);
	}	
}
