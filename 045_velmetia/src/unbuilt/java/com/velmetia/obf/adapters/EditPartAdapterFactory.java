/*
 * Adapts diagram elements to their graphical edit parts by looking them up in viewers' edit part
 * registries. The active editing domain is searched first, then each other registered domain, and
 * the first match is returned. Any other input or adapter type gives null.
 */
package com.velmetia.obf.adapters;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.plugin.EditingDomainRegistry;
import com.velmetia.obf.domain.EditingDomain;
import com.velmetia.obf.platform.AdapterUtil;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;

public class EditPartAdapterFactory implements IAdapterFactory {

	private static final Class<?>[] adapterList = new Class[] { GraphicalEditPart.class };

	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if (adaptableObject instanceof DiagramElement && adapterType == GraphicalEditPart.class) {
			DiagramElement element = (DiagramElement) adaptableObject;
			EditingDomain currentDomain = EditingDomainRegistry.getActiveDomain();
			GraphicalEditPart toReturn = findEditPart(currentDomain, element);
			if (toReturn != null) {
				return toReturn;
			}
			for (EditingDomain domain : EditingDomainRegistry.getAllDomains()) {
				// Skips the active domain, because it was already searched above.
				if (domain != currentDomain) {
					toReturn = findEditPart(domain, element);
					if (toReturn != null) {
						return toReturn;
					}
				}
			}
		}
		return null;
	}

	private GraphicalEditPart findEditPart(EditingDomain domain, DiagramElement element) {
		GraphicalViewer viewer = (GraphicalViewer) AdapterUtil.adapt(domain, GraphicalViewer.class);
		if (viewer != null) {
			Object object = viewer.getEditPartRegistry().get(element);
			// A registry entry that is not a GraphicalEditPart counts as not found, so the search
			// moves on to the next domain.
			return (GraphicalEditPart.class.isInstance(object)) ? GraphicalEditPart.class.cast(object) : null;
		}
		return null;
	}

	public Class<?>[] getAdapterList() {
		return adapterList;
	}

}
