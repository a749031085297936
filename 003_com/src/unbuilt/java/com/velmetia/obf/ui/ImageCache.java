package com.velmetia.obf.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * A class for creating an {@link Image} from an {@link ImageDescriptor} that
 * ensures a particular descriptor only creates one {@link Image}. The creator
 * of this class is responsible for disposing of all the Images by disposing of
 * this class.
 */
public class ImageCache {

	private Map<ImageDescriptor, Image> mapping = new LinkedHashMap<ImageDescriptor, Image>();

	/**
	 * Create an Image from the descriptor while ensuring that the same
	 * descriptor always creates the same image.
	 *
	 * @param descriptor the image descriptor
	 * @return the image for the descriptor
	 */
	public Image getImage(ImageDescriptor descriptor) {
		// Each descriptor, compared by equals, creates its image at most once, and later calls
		// return that same image. Callers must not dispose it themselves.
		Image image = mapping.get(descriptor);
		if (image == null) {
			image = descriptor.createImage();
			mapping.put(descriptor, image);
		}
		return image;
	}

	/**
	 * Disposes of all the images created by this class.
	 */
	public void dispose() {
		for (Image image : mapping.values()) {
			image.dispose();
		}
		mapping.clear();
		// After dispose the cache cannot be used again.
		mapping = null;
	}

}
