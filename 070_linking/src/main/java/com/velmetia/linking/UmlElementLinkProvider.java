/*
 * Builds DIAGRAM links for model element holders; the path is the element's resource URI and the
 * fragment is its qualified name.
 */
package com.velmetia.linking;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

import com.velmetia.obf.model.ModelElementHolder;

public class UmlElementLinkProvider extends LinkProvider<ModelElementHolder> {
	
	@Override
	protected Class<ModelElementHolder> getElementClass() {
		return ModelElementHolder.class;
	}
	
	protected LinkEnd createLink(ModelElementHolder holder) {
		
		Element element = holder.getElement();
		// Returns null, meaning no link, when the holder has no element, the element has no
		// resource URI, or it is unnamed or has no qualified name.
		if(element == null){
			return null;
		}
		
		String path = com.velmetia.obf.linking.ResourceUtil.getResourceUri(element);
		if ( path == null){
			return null;
		}
		
		String elementQName = null;
		if (element instanceof NamedElement) {
			elementQName = ((NamedElement) element).getQualifiedName();
		}
		if (elementQName == null) {
			return null;
		}
		
		// A plain LinkEnd without a range; ClassDiagramLinkHandler resolves it by its fragment.
		LinkEnd link = new LinkEnd();
		link.setType(ElementType.DIAGRAM);
		link.setPath(path);
		link.setFragment(elementQName);

		return link;
	}

	@Override
	protected LinkEnd createLinkFromObject(Object element) {
		return createLink((ModelElementHolder)element);
	}
}
