/*
 * Supplies icons for content-assist proposals by reusing palette images. A proposal's UML element
 * is mapped to the package, class or interface palette key. The image is looked up in the diagram
 * plugin's image registry. Anything that is not a ContentProposal gets no image.
 */
package com.velmetia.obf.assist;

import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.obf.proposals.ContentProposal;
import com.velmetia.obf.contentassist.LabelProviderBase;
import com.velmetia.palette.ImageKeys;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;

public class ElementLabelProvider extends LabelProviderBase {
	
	@Override
	public Image getImage(Object element) {
		Image image = null;

		if (element instanceof ContentProposal) {
			Element elem = ((ContentProposal) element).getElement();
			// The plugin instance is cast to AbstractUIPlugin to reach its shared image registry.
			ImageRegistry imageRegistry = ((AbstractUIPlugin) DiagramPlugin.getInstance()).getImageRegistry();
			
			String key = null;
			if (elem instanceof org.eclipse.uml2.uml.Package) {
				key = ImageKeys.getKey("com.velmetia.diagrams.classdiagram.gef.PalettePackage");
				
			} else if (elem instanceof org.eclipse.uml2.uml.Class) {
				key = ImageKeys.getKey("com.velmetia.diagrams.classdiagram.gef.PaletteClass");
				
			} else if (elem instanceof Interface) {
				key = ImageKeys.getKey("com.velmetia.diagrams.classdiagram.gef.PaletteInterface");
			}
	
			// For an element that is neither package, class nor interface, key is still null when
			// the registry is asked.
			image = imageRegistry.get(key);
		}
		
		return image;
	}
}
