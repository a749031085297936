/*
 * Picks an icon for content-assist proposals. It maps a proposal's element to the palette icon
 * path for packages, classes or interfaces, then fetches that image from the plugin's image
 * registry.
 */
package com.velmetia.obf.viewers;

import com.velmetia.diagrams.classdiagram.editor.IconPaths;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.obf.contentassist.ProposalLabelProvider;
import com.velmetia.obf.proposals.ElementProposal;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;

public class ElementImageLabelProvider extends ProposalLabelProvider {

	@Override
	public Image getImage(Object object) {
		Image image = null;

		// Objects other than ElementProposal get no image.
		if (object instanceof ElementProposal) {
			Element element = ((ElementProposal) object).getElement();
			ImageRegistry registry = DiagramPlugin.getInstance().getImageRegistry();
			// The icon path serves as the registry key. It stays null for elements that are not a
			// package, class or interface.
			String key = null;
			if (element instanceof org.eclipse.uml2.uml.Package) {
				key = IconPaths.getIconPath("com.velmetia.diagrams.classdiagram.gef.PalettePackage");
			} else if (element instanceof org.eclipse.uml2.uml.Class) {
				key = IconPaths.getIconPath("com.velmetia.diagrams.classdiagram.gef.PaletteClass");
			} else if (element instanceof Interface) {
				key = IconPaths.getIconPath("com.velmetia.diagrams.classdiagram.gef.PaletteInterface");
			}

			// The registry is queried even when no icon path was chosen.
			image = registry.get(key);
		}
		return image;
	}

}
