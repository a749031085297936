/*
 * Stand-in for org.eclipse.emf.codegen.ecore.genmodel.provider.GenModelEditPlugin of the unserved
 * org.eclipse.emf.codegen.ecore.ui plug-in: the generator model's images, each a blank 16x16
 * placeholder.
 */
package org.eclipse.emf.codegen.ecore.genmodel.provider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

public final class GenModelEditPlugin {

	public static final GenModelEditPlugin INSTANCE = new GenModelEditPlugin();

	private GenModelEditPlugin() {
	}

	/** The image of the key (such as "full/obj16/EPackage"). */
	public Object getImage(String key) {
		ImageData blank = new ImageData(16, 16, 1, new PaletteData(new RGB[] { new RGB(255, 255, 255), new RGB(0, 0, 0) }));
		blank.transparentPixel = 0;
		return ImageDescriptor.createFromImageData(blank);
	}
}
