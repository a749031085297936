/*
 * Resolves the visual style for a graphical edit part and applies it to the part's figure through
 * a fixed sequence of hook methods. applyStyles resolves the style and falls back to a shared
 * default style when resolution gives null. It then runs the primary step (foreground, antialias),
 * then the base step, then the detail step (line width, stroke, rendering, decorations).
 * Subclasses supply each hook, and the two grouping methods can also be overridden. The color
 * registry, preference store and default style are static and shared by all stylers, and colors
 * come from the registry so that equal RGB values reuse one cached Color.
 */
package com.velmetia.diagram.ui;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.obf.constraintvisuals.ConstraintStyleCache;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Color;

/**
 * Applies a resolved VisualStyle to a figure in fixed steps that subclasses fill in.
 */
public abstract class AbstractFigureStyler<T extends GraphicalEditPart, F extends IFigure> {
    /**
     * Read once when the class loads and shared by every styler instance and subclass.
     */
    protected static final ImageColorRegistry colors = DiagramsEditorPlugin.getDefault().getColorRegistry();
    private static final IPreferenceStore preferences = DiagramsEditorPlugin.getDefault().getPreferenceStore();
    /**
     * A single style created by the factory and handed to the hooks whenever resolveStyle gives
     * null, so the hooks never receive a null style from applyStyles.
     */
    protected static final VisualStyle defaultStyle = DiagramsFactory.eINSTANCE.createVisualStyle();

    public AbstractFigureStyler() {
    }

    /**
     * With an editor, the style comes from merging in its ConstraintStyleCache, and is null when
     * the editor has none. Without an editor, the element's own style is used. The model must be a
     * DiagramObject.
     */
    protected VisualStyle resolveStyle(T part) {
        VisualStyle style = null;
        DiagramEditor editor = DiagramUtils.getEditorOf(part);
        if (editor != null) {
            // If the editor has no such adapter, style stays null and applyStyles substitutes the
            // default style.
            ConstraintStyleCache localCache = (ConstraintStyleCache) editor.getAdapter(ConstraintStyleCache.class);
            if (localCache != null) {
                style = localCache.mergeStyles((DiagramObject) part.getModel());
            }

        } else {
            style = ((DiagramObject) part.getModel()).getStyle();
        }

        return style;
    }

    public void applyStyles(T part, F fig) {
        VisualStyle style = this.resolveStyle(part);
        if (style == null) {
            style = defaultStyle;
        }

        // The order matters to subclasses: primary styles are set first and detail styles last, so
        // a later step can overwrite what an earlier step set on the same figure.
        this.applyPrimaryStyles(part, fig, style);
        this.applyBaseStyle(part, fig, style);
        this.applyDetailStyles(part, fig, style);
    }

    public abstract void applyBaseStyle(T part, F figure, VisualStyle style);

    public void applyDetailStyles(T part, F fig, VisualStyle style) {
        this.applyLineWidth(part, fig, style);
        this.applyStroke(part, fig, style);
        this.applyRendering(part, fig, style);
        this.applyDecorations(part, fig, style);
    }

    public abstract void applyLineWidth(T part, F figure, VisualStyle style);

    public abstract void applyRendering(T part, F figure, VisualStyle style);

    public abstract void applyDecorations(T part, F figure, VisualStyle style);

    public abstract void applyStroke(T part, F figure, VisualStyle style);

    public void applyPrimaryStyles(T part, F fig, VisualStyle style) {
        this.applyForeground(part, fig, style);
        this.applyAntialias(part, fig, style);
    }

    public abstract void applyForeground(T part, F figure, VisualStyle style);

    public abstract void applyAntialias(T part, F figure, VisualStyle style);

    /**
     * The stored value is parsed as an "r,g,b" string, and any value not in that form gives null
     * instead of a color.
     */
    protected Color colorFromPreference(String key) {
        String clrName = preferences.getString(key);
        return colors.parseColor(clrName);
    }

    /**
     * Converts the model's own color type to an SWT Color cached in the registry, keyed by its
     * red, green and blue components.
     */
    protected Color toColor(com.velmetia.diagrams.util.Color rgb) {
        return colors.getColorRgb(rgb.getRed(), rgb.getGreen(), rgb.getBlue());
    }
}
