/*
 * Applies a VisualStyle to a figure, one property per method: background, foreground, font, border
 * color, line dash, line style and line width. Each apply method gets its value from a protected
 * resolve method. That method takes the style's setting or falls back to a plugin preference or a
 * DiagramDefaults value, and the result is set only on figure types that support the property, so
 * overriding a resolve method changes one property alone. Fonts are cached in the plugin
 * FontRegistry, so equal styles share one Font.
 */
package com.velmetia.diagrams.editparts;

import com.velmetia.diagram.ui.DiagramUtils;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.filters.FilteredEditPart;
import com.velmetia.obf.figures.BorderedFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.Shape;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;

/***************************************************************************************
 * This class is responsible for updating the graphical style of {@link IFigure}s.
 * 
 * @param <T>
 *            the type of {@link EditPart} the instance is responsible for
 * @param <F>
 *            the type of {@link IFigure} the instance is responsible for
 **************************************************************************************/
public class FigureStyleUpdater<T extends GraphicalEditPart, F extends IFigure> extends FilteredEditPart<T, F> {

	@Override
    public void applyBackground(T editPart, F target, VisualStyle style) {
		target.setBackgroundColor(resolveBackground(style));
	}
	
	protected Color resolveBackground(VisualStyle style) {
		Color color;
		// A null style and a missing fill color both fall back to the preference color.
		if (style != null && style.getFillColor() != null) {
			color = toColor(style.getFillColor());
		} else {
			color = defaultBackground();
		}

		return color;
	}
	
	protected Color defaultBackground() {
		return getPreferenceColor("com.velmetia.diagrams.editor.DefaultElementBackgroundFromColor");
	}

	@Override
    public void applyForeground(T editPart, F target, VisualStyle style) {
		target.setForegroundColor(resolveForeground(style));
	}
	
	protected Color resolveForeground(VisualStyle style) {
		Color color;
		if (style != null && style.getLineColor() != null) {
			color = toColor(style.getLineColor());
		} else {
			color = defaultForeground();
		}

		return color;
	}
	
	protected Color defaultForeground() {
		return getPreferenceColor("com.velmetia.diagrams.editor.DefaultForegroundColor");
	}

	@Override
    @SuppressWarnings("deprecation")
	public void applyFont(T editPart, F target, VisualStyle style) {
		// Unlike the other apply methods, this one reads the style's getters unchecked, so style
		// must not be null.
		IPreferenceStore store = DiagramsEditorPlugin.getDefault().getPreferenceStore();

		// The preference holds a FontData string. Its name, height and bold and italic bits are
		// the starting values, and each non-null style setting overrides one of them.
		FontData systemFontData = new FontData(store.getString("com.velmetia.diagrams.editor.StandardFont"));
		FontData fontData = null;
		String fontName = systemFontData.getName();

		int height = systemFontData.getHeight();

		boolean bold = ((systemFontData.getStyle() & SWT.BOLD) != 0);
		boolean italic = ((systemFontData.getStyle() & SWT.ITALIC) != 0);

		if (style.getFontFace() != null) {
			fontName = style.getFontFace();
		}
		if (style.getFontHeight() != null) {
			height = style.getFontHeight();
		}
		if (style.getBold() != null) {
			bold = style.getBold();
		}
		if (style.getItalic() != null) {
			italic = style.getItalic();
		}
		// Example: a style height of 0 with a preference height of 9 gives 9. If the preference
		// height is negative, defaultFontHeight is used instead.
		if (height <= 0) {
			height = systemFontData.getHeight() >= 0 ? systemFontData.getHeight() : DiagramDefaults.defaultFontHeight;
		}

		fontName = fontName.replaceAll(";", "");

		int boldStyle = bold ? SWT.BOLD : SWT.NORMAL;
		// When italic is off, italicStyle repeats boldStyle, so the OR below gives exactly one
		// combination. Bold alone gives BOLD, italic alone gives ITALIC, both give BOLD|ITALIC,
		// and neither gives NORMAL.
		int italicStyle = italic ? SWT.ITALIC : boldStyle;

		fontData = new FontData(fontName, height, boldStyle | italicStyle);

		// FontData.toString covers name, height and style, so equal fonts share one registry key
		// and the registry creates and owns a single Font for them.
		String key = fontData.toString();

		FontRegistry registry = DiagramsEditorPlugin.getDefault().getFontRegistry();
		if (!registry.hasValueFor(key)) {
			registry.put(key, new FontData[] { fontData });
		}

		target.setFont(registry.get(key));

		// A new font changes text size, so this figure and its children are invalidated for a
		// fresh layout.
		target.invalidateTree();
	}

	@Override
    public void applyBorderColor(T editPart, F target, VisualStyle style) {
		if (target instanceof BorderedFigure) {
			((BorderedFigure) target).setBorderColor(resolveBorderColor(style));
		}
	}
	
	protected Color resolveBorderColor(VisualStyle style) {
		Color color = null;

		if (style != null) {
			// If parsing gives null, or the style itself is null, the preference border color is
			// used.
			color = DiagramUtils.parseColor(style.getBorderColor());
		}

		if (color == null) {
			color = getPreferenceColor("com.velmetia.diagrams.editor.DefaultBorderColor");
		}

		return color;
	}

	@Override
    public void applyLineDash(T editPart, F target, VisualStyle style) {
		// The checks run in order and the first matching figure type receives the pattern; any
		// other figure is left unchanged.
		float[] dash = resolveDashPattern(editPart, target, style);
		if (target instanceof PolylineConnection) {
			((PolylineConnection) target).setLineDash(dash);
		} else if (target instanceof Shape) {
			((Shape) target).setLineDash(dash);
		}
	}
	
	/**
	 * Overriding this supplies a dash pattern; this class returns null.
	 */
	protected float[] resolveDashPattern(T editPart, F target, VisualStyle style) {
		return null;
	}

	@Override
    public void applyLineStyle(T editPart, F target, VisualStyle style) {
		int lineStyle = resolveLineStyle(style);
		if (target instanceof PolylineConnection) {
			((PolylineConnection) target).setLineStyle(lineStyle);
		} else if (target instanceof BorderedFigure) {
			((BorderedFigure) target).setLineStyle(lineStyle);
		} else if (target instanceof Shape) {
			((Shape) target).setLineStyle(lineStyle);
		}
	}
	
	protected int resolveLineStyle(VisualStyle style) {
		// SWT.LINE_SOLID remains only for a null style; otherwise parseLineStyle's result is used
		// as is.
		int lineStyle = SWT.LINE_SOLID;
		if (style != null) {
			lineStyle = DiagramUtils.parseLineStyle(style.getLineStyle());
		}

		return lineStyle;
	}

	@Override
    public void applyLineWidth(T editPart, F target, VisualStyle style) {
		int width = resolveLineWidth(style);
		if (target instanceof BorderedFigure) {
			((BorderedFigure) target).setLineWidth(width);
		} else if (target instanceof Shape) {
			((Shape) target).setLineWidth(width);
		}
	}
	
	protected int resolveLineWidth(VisualStyle style) {
		// Example: a width of 3 stays 3, -1 becomes 2, 0 stays 0, and a null style or a null width
		// gives 2.
		int lineWidth = DiagramDefaults.defaultLineWidth;

		if (style != null) {
			if (style.getLineWidth() != null) {
				lineWidth = style.getLineWidth();
			}

			if (lineWidth < 0) {
				lineWidth = DiagramDefaults.defaultLineWidth;
			}
		}

		return lineWidth;
	}
}
