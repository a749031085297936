/*
 * Turns a VisualStyle into concrete figure settings: colors, font, border color, dash pattern,
 * line style and line width. Each override reads one property through a protected resolve or
 * default method, which subclasses can replace. It then writes the value with the setter that
 * matches the figure's runtime type. Fonts go through the plugin's shared FontRegistry, keyed by
 * their FontData string, so equal styles reuse one Font.
 */
package com.velmetia.diagram.ui;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.obf.figures.StyledFigure;
import com.velmetia.obf.filters.FilteredEditPart;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.Shape;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;

/**
 * Applies a VisualStyle to a figure. Each resolve method uses the style's value and falls back to
 * a plugin preference or a DiagramConstants default when the style or that value is null.
 */
public class ElementFigureStyler<T extends GraphicalEditPart, F extends IFigure> extends FilteredEditPart<T, F> {

    /**
     * Sets the figure's background from the style's fill color, or from the default preference
     * when there is none.
     */
    @Override
    public void applyAntialias(T editPart, F figure, VisualStyle style) {
        figure.setBackgroundColor(resolveBackgroundColor(style));
    }

    protected Color resolveBackgroundColor(VisualStyle style) {
        return (style != null && style.getFillColor() != null) ? toColor(style
                .getFillColor()) : defaultBackgroundColor();
    }

    protected Color defaultBackgroundColor() {
        return colorFromPreference("com.velmetia.diagrams.editor.DefaultElementBackgroundFromColor");
    }

    @Override
    public void applyForeground(T editPart, F figure, VisualStyle style) {
        figure.setForegroundColor(resolveForegroundColor(style));
    }

    protected Color resolveForegroundColor(VisualStyle style) {
        return (style != null && style.getLineColor() != null) ? toColor(style
                .getLineColor()) : defaultForegroundColor();
    }

    protected Color defaultForegroundColor() {
        return colorFromPreference("com.velmetia.diagrams.editor.DefaultForegroundColor");
    }

    /**
     * Builds the font in layers. The StandardFont preference, parsed as a FontData string, gives
     * face, height, bold and italic; each non-null style value then replaces its part, and the
     * result is cached.
     */
    @Override
    public void applyBaseStyle(T editPart, F figure, VisualStyle style) {
        String fontName = null;
        
        String defaultFontName = DiagramsEditorPlugin.getDefault().getPreferenceStore()
        .getString("com.velmetia.diagrams.editor.StandardFont");
    
        FontData defaultFont = new FontData(defaultFontName);
        
        // fill default font values
        String defaultFontFace = defaultFont.getName();
        int defaultFontHeight = defaultFont.getHeight();
        boolean defaultBold = (defaultFont.getStyle() & SWT.BOLD) != 0;
        boolean defaultItalic = (defaultFont.getStyle() & SWT.ITALIC) != 0;
        
        // use diagram values if present
        if (style != null && style.getFontFace() != null) { 
            fontName = style.getFontFace(); 
        } else { 
            fontName = defaultFontFace; 
        }
        
        int fontHeight = style == null || style.getFontSize() == null ? 
                defaultFontHeight : style.getFontSize();
        boolean bold = style == null || style.getBold() == null ? 
                defaultBold : style.getBold();
        boolean italic = style == null || style.getItalic() == null ? 
                defaultItalic : style.getItalic();
        
        // make sure font height is set
        if (fontHeight <= 0) {
            if (defaultFont.getHeight() >= 0) { 
                fontHeight = defaultFont.getHeight(); 
            } else {
                fontHeight = DiagramConstants.DEFAULT_FONT_HEIGHT;
            }
        }
        
        String canonicalFontName = fontName.replaceAll(";", ""); //$NON-NLS-1$ //$NON-NLS-2$
        
        FontData fontData = new FontData(
                canonicalFontName, fontHeight, 
                ( bold ? SWT.BOLD : SWT.NORMAL ) | ( italic ? SWT.ITALIC : SWT.NORMAL ));
        // FontData.toString encodes face, height and style, so each distinct combination gets its
        // own key and one registry entry serves every figure that shares it.
        String cacheKey = fontData.toString();

        // might have to add font to font registry
        FontRegistry fontRegistry = DiagramsEditorPlugin.getDefault().getFontRegistry();
        // A Font is registered only once per key, and the registry owns it, so this class never
        // disposes fonts itself.
        if (!fontRegistry.hasValueFor(cacheKey)) {
            fontRegistry.put(cacheKey, new FontData[] { fontData });
        }
        
        figure.setFont(fontRegistry.get(cacheKey));
        // A new font can change text sizes, so the figure and its children are invalidated to have
        // their layout recomputed.
        figure.invalidateTree();
    }

    /**
     * Sets the border color, and only on a StyledFigure; every other figure is left unchanged.
     */
    @Override
    public void applyLineWidth(T editPart, F figure, VisualStyle style) {
        if (figure instanceof StyledFigure) {
            ((StyledFigure) figure).setBorderColor(resolveBorderColor(style));
        }
    }

    /**
     * Converts the style's line color through DiagramUtils. When there is no style, or the
     * conversion gives null, the DefaultBorderColor preference is used instead.
     */
    protected Color resolveBorderColor(VisualStyle style) {
        Color borderColor = null;
        
        if (style != null) {
            borderColor = DiagramUtils.toSwtColor(style.getLineColor());
        }
        
        if (borderColor == null) {
            borderColor = colorFromPreference("com.velmetia.diagrams.editor.DefaultBorderColor");
        }
        
        return borderColor;
    }

    @Override
    public void applyDecorations(T editPart, F figure, VisualStyle style) {
        // The pattern comes from lineDashPattern, which returns null here; a subclass overrides it
        // to supply a real pattern.
        float[] dash = lineDashPattern(editPart, figure, style);
        if(figure instanceof PolylineConnection) {
            ((PolylineConnection)figure).setLineDash(dash);
        }
        else if (figure instanceof Shape) {
            ((Shape) figure).setLineDash(dash);
        }
    }

    protected float[] lineDashPattern(T editPart, F figure, VisualStyle style) {
        return null;
    }

    @Override
    public void applyRendering(T editPart, F figure, VisualStyle style) {
        int lineStyle = resolveLineStyle(style);
        // StyledFigure is tested before Shape, so a figure that is both gets the StyledFigure
        // setter.
        if (figure instanceof PolylineConnection) {
            ((PolylineConnection) figure).setLineStyle(lineStyle);
        }
        else if (figure instanceof StyledFigure) {
            ((StyledFigure) figure).setLineStyle(lineStyle);
        }
        else if (figure instanceof Shape) {
            ((Shape) figure).setLineStyle(lineStyle);
        }
    }

    /**
     * The line style is solid when there is no style. When a style is present, its name always
     * goes through DiagramUtils, even if the style sets no line style of its own.
     */
    protected int resolveLineStyle(VisualStyle style) {
        int lineStyle = Graphics.LINE_SOLID;
        if(style != null) {
            lineStyle = DiagramUtils.lineStyleFromName(style.getLineStyle());
        }
        return lineStyle;
    }

    @Override
    public void applyStroke(T editPart, F figure, VisualStyle style) {
        int lineWidth = resolveLineWidth(style);
        if (figure instanceof StyledFigure) {
            ((StyledFigure) figure).setLineWidth(lineWidth);
        }
        else if(figure instanceof Shape) {
            ((Shape) figure).setLineWidth(lineWidth);
        }
    }

    /**
     * A null style or a missing width gives DEFAULT_BORDER_WIDTH, and a negative width is replaced
     * by it too; zero passes through. For example, -3 gives 2, 0 gives 0 and 4 gives 4.
     */
    protected int resolveLineWidth(VisualStyle style) {
        int lineWidth = DiagramConstants.DEFAULT_BORDER_WIDTH;
        if(style != null) {
            lineWidth = style.getLineWidth() == null ? lineWidth : style.getLineWidth().intValue();
            if(lineWidth < 0) {
                lineWidth = DiagramConstants.DEFAULT_BORDER_WIDTH;
            }
        }
        return lineWidth;
    }

}
