/*
 * Builds image descriptors for icons from a URL path without an extension, preferring a .gif that
 * can be opened and otherwise falling back to .png; a malformed URL is logged and yields null.
 */
package com.velmetia.obf.ui;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Map;

import com.velmetia.umllab.ui.UmlLabPlugin;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;

public class IconUtils {

	public static final String ICON_PATH = "com.velmetia.codegen.reverse.ui.iconPath";

	public static ImageDescriptor getIconDescriptor(Map<?, ?> details) {
		if (details.containsKey(ICON_PATH)) {
			return createIconDescriptor(details.get(ICON_PATH).toString());
		}
		return null;
	}

	public static ImageDescriptor createIconDescriptor(String path) {
		try {
			URL url = new URL(path + ".gif");
			try {
				// Opening and closing the stream only checks that the .gif is reachable; any
				// IOException switches to .png without checking that it exists.
				url.openStream().close();
			} catch (IOException e) {
				url = new URL(path + ".png");
			}
			return ImageDescriptor.createFromURL(url);
		} catch (MalformedURLException e) {
			UmlLabPlugin.getDefault().getLog().log(new Status(Status.ERROR,
					"com.velmetia.codegen.reverse.ui",
					MessageFormat.format("Could not resolve icon with path {0}", path)));
		}
		return null;
	}

}
