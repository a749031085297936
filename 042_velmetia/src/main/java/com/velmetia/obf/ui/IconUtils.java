/*
 * Resolves an icon from a URL path that has no file extension, preferring a GIF and falling back
 * to PNG, and reads that path from a properties map.
 */
package com.velmetia.obf.ui;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;

import com.velmetia.obf.workbench.UmlLabPlugin;

public class IconUtils {

	public static final String iconPathKey = "com.velmetia.codegen.reverse.ui.iconPath";

	/**
	 * Returns null when the map has no icon path key; the value found is used through toString.
	 */
	public static ImageDescriptor iconFromProperties(final Map<?, ?> properties) {
		ImageDescriptor descriptor = null;

		if (properties.containsKey(iconPathKey)) {
			descriptor = iconFromPath(properties.get(iconPathKey).toString());
		}

		return descriptor;
	}

	public static ImageDescriptor iconFromPath(String path) {
		URL url;
		try {
			// The GIF is tried by opening and closing a stream to it; any IOException switches to
			// the PNG URL, which is not checked before the descriptor is created.
			url = new URL(path + ".gif");
			try {
				url.openStream().close();
			} catch (IOException ioe) {
				url = new URL(path + ".png");
			}
			return ImageDescriptor.createFromURL(url);
		} catch (MalformedURLException e) {
			// A malformed path is logged as an error and the method returns null.
			UmlLabPlugin.getInstance().getLog().log(new Status(IStatus.ERROR, "com.velmetia.codegen.reverse.ui", MessageFormat.format("Could not resolve icon with path {0}", path)));
		}
		return null;
	}
}
