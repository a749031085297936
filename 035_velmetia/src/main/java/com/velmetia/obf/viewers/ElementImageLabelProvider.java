package com.velmetia.obf.viewers;

import com.velmetia.obf.icons.Icons;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.obf.quickview.QuickViewerEntry;
import com.velmetia.obf.viewersupport.EntryLabelProvider;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;

public class ElementImageLabelProvider extends EntryLabelProvider {

	@Override
	public Image getImage(Object object) {
		Image image = null;

		// Objects other than QuickViewerEntry get no image.
		if (object instanceof QuickViewerEntry) {
			Element element = ((QuickViewerEntry) object).getElement();
			ImageRegistry registry = ((AbstractUIPlugin) Activator.getInstance()).getImageRegistry();
			String key = null;
			// Package is checked before Class and Interface. An element matching none of them
			// leaves the key null.
			if (element instanceof org.eclipse.uml2.uml.Package) {
				key = Icons.getIconPath("com.velmetia.diagrams.classdiagram.gef.PalettePackage");
			} else if (element instanceof org.eclipse.uml2.uml.Class) {
				key = Icons.getIconPath("com.velmetia.diagrams.classdiagram.gef.PaletteClass");
			} else if (element instanceof Interface) {
				key = Icons.getIconPath("com.velmetia.diagrams.classdiagram.gef.PaletteInterface");
			}

			// Images come from the plugin's shared ImageRegistry, which owns and disposes them.
			// Callers must not dispose them.
			image = registry.get(key);
		}
		return image;
	}

}
