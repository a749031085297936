/*
 * Merges the appearance values of several selected elements into one value per key. Each key
 * starts locked and empty. The first value put is kept while later puts agree, and the first
 * disagreement unlocks the key and stores a per-key default meaning mixed; after that, puts to the
 * key are ignored. Colors become 25 by 15 swatches from the shared registry.
 */
package com.velmetia.appearance;

import com.velmetia.diagram.ui.DiagramConstants;
import com.velmetia.diagram.ui.ImageColorRegistry;
import com.velmetia.diagram.ui.ImageKey;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class AppearanceValues {
	private Map<AppearanceKey, Boolean> locked;
	private Map<AppearanceKey, Object> data;
	private Map<AppearanceKey, Object> defaults;
	
	private ImageColorRegistry imageProvider;
	private Display display;
	
	public AppearanceValues(Display display, ImageColorRegistry imageProvider) {
		this.display = display;
		this.imageProvider = imageProvider;

		this.locked = new HashMap<AppearanceKey, Boolean>();
		this.data = new HashMap<AppearanceKey, Object>();
		this.defaults = new HashMap<AppearanceKey, Object>();
		Image cross = imageProvider.getCrossImage(new Dimension(25, 15), display);
		
		// Every key gets an entry in all three maps, so the lookups in putValue never miss.
		for (AppearanceKey key : AppearanceKey.values()) {
			locked.put(key, true);
			data.put(key, null);
			switch (key) {
			case FONT:
				defaults.put(key, "");
				break;
			case FONT_SIZE:
				defaults.put(key, "");
				break;
			case STYLE_BOLD:
				defaults.put(key, false);
				break;
			case STYLE_ITALIC:
				defaults.put(key, false);
				break;
			case FILL_FROM_COLOR:
				defaults.put(key, cross);
				break;
			case FILL_TO_COLOR:
				defaults.put(key, cross);
				break;
			case FONT_COLOR:
				defaults.put(key, cross);
				break;
			case LINE_COLOR:
				defaults.put(key, cross);
				break;
			case LINE_WIDTH:
				defaults.put(key, DiagramConstants.DEFAULT_LINE_THICKNESS.doubleValue());
				break;
			case LINE_STYLE:
				defaults.put(key, null);
				break;
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T> void putValue(AppearanceKey key, T newValue, T defaultValue, Class<T> type) {
		// Example: LINE_WIDTH put as 1.0 then 2.0 first stores 1.0, then unlocks the key and
		// stores the default thickness; a later 1.0 changes nothing.
		T value = (newValue != null) ? newValue : defaultValue;
		if (locked.get(key)) {
			// A null stored value counts as unset, so a first null leaves the key open for the
			// next value.
			if (data.get(key) != null && !data.get(key).equals(value)) {
				locked.put(key, false);
				data.put(key, defaults.get(key));
			} else {
				data.put(key, value);
			}
		}
	}

	public Image colorImage(com.velmetia.diagrams.util.Color newValue) {
		// A null color gives null, so putValue then uses its default argument.
		if (newValue == null)
			return null;
		RGB rgb = new RGB(newValue.getRed(), newValue.getGreen(), newValue.getBlue());
		return imageProvider.getKeyedImage(display, new ImageKey(new Dimension(25, 15), rgb));
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(AppearanceKey key, Class<T> type) {
		// The type argument only sets the return type; nothing is checked here.
		return (T) data.get(key);
	}

}
