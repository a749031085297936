package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.obf.figures.StyledFigure;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ElementFigureStyler;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;

/**
 * Styler applying gradient colors to model element figures.
 * 
 */
public class ElementColorizer<T extends AbstractModelElementEditPart,F extends StyledFigure> extends ElementFigureStyler {

	/** If true, use preferences of default colors if no style given */
	private final boolean useDefaults;
	
	/**
	 * Creates a new styler for gradient colors, using the default colors if no style color is given.
	 */
	public ElementColorizer() {
		this(true);
	}
	
	/**
	 * Creates a new styler for gradient colors.
	 *
	 * @param useDefaultFillColor true: use the preference colors when the style gives no color
	 */
	public ElementColorizer(boolean useDefaultFillColor) {
		this.useDefaults = useDefaultFillColor;
	}

	/**
	 * Apply {@link VisualStyle#getFromColor()}/{@link VisualStyle#getToColor()} as gradient
	 * colors of the figure.
	 */
	public void lineDashPattern(T part, F figure, VisualStyle style) {
		// Either color is null when the style lacks it and useDefaults is false.
		figure.setGradientFromColor(resolveFromColor(style));
		figure.setGradientToColor(resolveToColor(style));
	}

	/**
	 * Resolve to color
	 */
	protected Color resolveToColor(VisualStyle style) {
		Color toColor = null;
		// A style color wins. The preference default applies only when useDefaults is set;
		// otherwise the result is null.
		if (style != null && style.getGradientToColor()  != null) {
			toColor = DiagramUtils.toSwtColor(style.getGradientToColor());
		}
		else if (useDefaults) {
			toColor = defaultToColor();
		}
		return toColor;
	}

	/**
	 * Resolve the default to color
	 * 
	 * Override it to customize it for your diagram
	 */
	protected Color defaultToColor() {
		 // The preference key has to match the one the preferences store uses for the default "to"
		 // color.
		 return colorFromPreference("com.velmetia.diagrams.editor.DefaultElementBackgroundToColor"); //$NON-NLS-1$   		
	}
	
	/**
	 * Resolve from color.
	 */
	protected Color resolveFromColor(VisualStyle style) {
		Color fromColor = null;
		if (style != null && style.getFillColor()  != null) {
			fromColor = DiagramUtils.toSwtColor(style.getFillColor());
		}
		else if (useDefaults) {
			fromColor = defaultFromColor(); 
		}
		return fromColor;	
	}
	
	/**
	 * Resolve default from color
	 * 
	 * Override it to customize it for your diagram
	 */
	protected Color defaultFromColor() {
		 return colorFromPreference("com.velmetia.diagrams.editor.DefaultElementBackgroundFromColor"); //$NON-NLS-1$   		
	}
	
	@Override
	public void applyAntialias(GraphicalEditPart part, IFigure figure, VisualStyle style) {
		// Casts erase to the bounds. A part that is not an AbstractModelElementEditPart fails
		// here; a figure that is not a StyledFigure (a member row of a node) has no gradient. A
		// narrower T or F mismatch is not caught at this point.
		if (figure instanceof StyledFigure) this.lineDashPattern((T)(AbstractModelElementEditPart)part, (F)(StyledFigure)figure, style);
	}
}
