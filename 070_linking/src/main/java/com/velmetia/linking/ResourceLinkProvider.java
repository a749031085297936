package com.velmetia.linking;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

import com.velmetia.obf.processing.Adapter2;

/**
 * Turns a model resource into the model link end of its root element, so that what is linked to
 * the resource (a document associated with the selection) is linked to the model.
 */
public class ResourceLinkProvider implements Adapter2 {

	public boolean matches(Object object) {
		return object instanceof Resource;
	}

	public LinkEnd adapt(Object object) {
		Resource resource = (Resource) object;
		// A resource without a named UML root gives no link.
		if (resource.getContents().isEmpty() || !(resource.getContents().get(0) instanceof NamedElement)) {
			return null;
		}
		NamedElement root = (NamedElement) resource.getContents().get(0);
		String path = com.velmetia.obf.linking.ResourceUtil.getResourceUri((Element) root);
		if (path == null || root.getQualifiedName() == null) {
			return null;
		}
		return LinkingPlugin.getInstance().getFacade().createEnd(resource, ElementType.MODEL, path,
				root.getQualifiedName());
	}

}
