package com.velmetia.obf.resources;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Shared fonts and colors for the dialogs of the UI plug-in. Fonts are created once per name,
 * height and style and kept for the lifetime of the display; colors are the display's system
 * colors, which need no disposal.
 */
public class FontFactory {

	private static final Map<String, Font> fonts = new HashMap<String, Font>();

	protected FontFactory() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the font with the given name, height in points and SWT style (e.g. SWT.BOLD).
	 */
	public static synchronized Font getFont(String name, int height, int style) {
		String key = name + '|' + height + '|' + style;
		Font font = fonts.get(key);
		if (font == null || font.isDisposed()) {
			font = new Font(getDisplay(), new FontData(name, height, style));
			fonts.put(key, font);
		}
		return font;
	}

	/**
	 * Returns the system color with the given SWT id (e.g. SWT.COLOR_RED).
	 */
	public static Color getColor(int systemColorId) {
		return getDisplay().getSystemColor(systemColorId);
	}

	private static Display getDisplay() {
		Display display = Display.getCurrent();
		return (display != null) ? display : Display.getDefault();
	}
}
