/*
 * Builds a boxed node figure: a 2-pixel line border around an opaque gradient panel that lays out
 * a subclass-supplied content body and, to its right, an extra panel holding the compartment.
 * Gradient settings are passed on to the content body, while line settings go to this figure's
 * LineBorder. The name label is not added as a child here; it is created lazily and shared with
 * the overlay. Its italic font is created, cached and disposed by this figure, released by
 * removeNotify and rebuilt from saved FontData by addNotify.
 */
package com.velmetia.obf.figures;

import java.util.Iterator;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Abstract figure for rendering boxes with external labels and custom (extendable) content body. 
 * Boxes have gradient background.
 */
public abstract class AbstractNodeFigure extends OwnedFigure implements OverlayHolder, StyledFigure {
	
	/**
	 * Height difference in pixels above which hasExtraHeight reports true; a difference of exactly
	 * 15 counts as no extra height.
	 */
	private static final int EXTRA_HEIGHT_THRESHOLD = 15;
	
	// name label
	private Label nameLabel;
	private OverlayProvider directEditManager;
	
	// content body
	protected StyledFigure contentBody;
	
	// italic name font
	private boolean italic;
	/**
	 * Owned by this figure and disposed when deriveItalicFont() needs a different italic font or
	 * the figure is removed.
	 */
	private Font cachedItalicFont;
	/**
	 * FontData of the italic font saved by removeNotify so that addNotify can recreate it; null
	 * when nothing is pending.
	 */
	private FontData releasedItalicFontData;
	
	// extra panel with fold/unfold buttons
	private StyledFigure outerPanel;
	/**
	 * Holds the compartment in a StackLayout; setActive attaches it to the outer panel or detaches
	 * it.
	 */
	private IFigure extraPanel;

	public AbstractNodeFigure(GraphicalEditPart part) {
		super(part);
		
		setLayoutManager(new ToolbarLayout());
		setOpaque(true);
		setBorder(new LineBorder(2));
		
		// Called from this constructor, so a subclass override runs before the subclass's own
		// field initializers and must not rely on them.
		contentBody = createContentBody();
		contentBody.setBorder(new MarginBorder(4));
		
		outerPanel = new GradientFigure();
		
		outerPanel.setOpaque(true);
		
		extraPanel = new Figure();
		extraPanel.setLayoutManager(new StackLayout());
		extraPanel.setBorder(new MarginBorder(4,0,4,4));
		
		extraPanel.add(getCompartment());
		
		// Two columns: the content body fills and grabs the spare space, and the extra panel keeps
		// its preferred size at the top right.
		GridLayout layout = new GridLayout(2,false);
		layout.marginHeight = 0;
		layout.marginWidth  = 0;
		layout.horizontalSpacing = 0;
		outerPanel.setLayoutManager(layout);

		outerPanel.add(contentBody, new GridData(SWT.FILL, SWT.FILL, true, true));
		outerPanel.add(extraPanel, new GridData(SWT.END, SWT.BEGINNING, false, false));
		add(outerPanel);
	}

	/**
	 * Abstract method for retrieving the body each node figure has. 
	 * @return the body each node figure has
	 */
	protected abstract StyledFigure createContentBody();
	
	public Label getNameLabel() {
		if (nameLabel == null) {
			nameLabel = new Label();
		}
		return nameLabel;
	}
	public OverlayProvider getOverlay() {
		if (directEditManager == null) {
			// Built once around the name label, so the first call also forces the label into
			// existence.
			directEditManager = new OverlayFigure(getNameLabel());
		}
		return directEditManager;
	}

	public StyledFigure getContentBody() {
		return contentBody;
	}

	public void setBorderColor(Color color) {
		
		Border border = getBorder();
		if (border instanceof LineBorder) {
			((LineBorder) border).setColor(color);
		}
		
		Iterator children = getChildren().iterator();
		while (children.hasNext()) {
			Object child = children.next();
			if (child instanceof SeparatorLine) {
				((SeparatorLine) child).setColor(color);
			}
		}
		
	}

	public Color getBorderColor() {
		Border border = getBorder();
		if (border instanceof LineBorder) {
			return ((LineBorder) border).getColor();
		}
		
		Iterator children = getChildren().iterator();
		while (children.hasNext()) {
			Object child = children.next();
			if (child instanceof SeparatorLine) {
				return ((SeparatorLine) child).getColor();
			}
		}
		// Null when the border is not a LineBorder and no direct child is a SeparatorLine.
		return null;
	}

	public void setGradientFromColor(Color color) {
		getContentBody().setGradientFromColor(color);
	}

	public Color getGradientFromColor() {
		return getContentBody().getGradientFromColor();
	}

	public void setGradientVertical(boolean vertical) {
		getContentBody().setGradientVertical(vertical);
	}
	
	public boolean isGradientVertical() {
		return getContentBody().isGradientVertical();
	}

	public void setLineWidth(int width) {
		Border border = getBorder();
		if (border instanceof LineBorder) {
			((LineBorder) border).setWidth(width);
		}
	}

	public int getLineWidth() {
		Border border = getBorder();
		if (border instanceof LineBorder) {
			return ((LineBorder) border).getWidth();
		}
		// Also 0 when the border has been replaced by something other than a LineBorder;
		// getLineStyle below falls back the same way.
		return 0;
	}

	public void setLineStyle(int style) {
		Border border = getBorder();
		if (border instanceof LineBorder) {
			((LineBorder) border).setStyle(style);
		}
	}

	public int getLineStyle() {
		Border border = getBorder();
		if (border instanceof LineBorder) {
			return ((LineBorder) border).getStyle();
		}
		return 0;
	}
	
	public Color getGradientToColor() {
		return getContentBody().getGradientToColor();
	}

	public void setGradientToColor(Color color) {
		getContentBody().setGradientToColor(color);
	}

	/**
	 * Only the name label receives the font. A null font re-derives from getFont(), which returns
	 * the label's current font once an italic font is cached, so unchanged FontData gives back the
	 * same cached Font.
	 */
	public void setFont(Font font) {
		// when default font will be set, it should be made italic as well
		if (font == null) {
			getNameLabel().setFont(deriveItalicFont(getFont()));
		} 
		else {
			getNameLabel().setFont(deriveItalicFont(font));
		}
	}

	public Font getFont() {
		// Reports the label's font while a derived font exists, and otherwise the font Draw2D
		// resolves for this figure.
		return cachedItalicFont != null ? getNameLabel().getFont() : super.getFont();
	}

	public void setForegroundColor(Color fg) {
		super.setForegroundColor(fg);
		getNameLabel().setForegroundColor(fg);
	}

	/**
	 * Runs when the figure rejoins a displayed hierarchy. It rebuilds the italic font released by
	 * removeNotify and reapplies it to the label; Display.getCurrent() needs the UI thread.
	 */
	public void addNotify() {
		super.addNotify();
		if (releasedItalicFontData != null) {
			cachedItalicFont = new Font(Display.getCurrent(), releasedItalicFontData);
			releasedItalicFontData = null;
			getNameLabel().setFont(cachedItalicFont);
		}
	}

	public void removeNotify() {
		if (cachedItalicFont != null) {
			// FontData is saved only if the label still shows the cached font, and the label's
			// font is cleared before disposal so it never holds a disposed Font.
			if (getNameLabel().getFont() == cachedItalicFont) {
				releasedItalicFontData = cachedItalicFont.getFontData()[0];
				getNameLabel().setFont(null);
			}
			cachedItalicFont.dispose();
			cachedItalicFont = null;
		}
		super.removeNotify();
	}
	
	protected Font deriveItalicFont(Font base) {
		// Only the first FontData entry is used. Example: Arial 10 bold with italic on gives Arial
		// 10 bold|italic. A later call with the same result returns the cached Font, and a
		// different result disposes the old one first.
		FontData[] data = base.getFontData();
		if (data.length > 0) {
			FontData first = data[0];
			int style = addItalicStyle(first.getStyle());
			
			FontData newFontData = new FontData(first.getName(), first.getHeight(), style);
			
			if (cachedItalicFont != null) {
				if (cachedItalicFont.getFontData()[0].equals(newFontData)) {
					return cachedItalicFont;
				} else {
					cachedItalicFont.dispose();
				}
			}
			cachedItalicFont = new Font(Display.getCurrent(), newFontData);
			return cachedItalicFont;
		}
		// With no FontData to copy, the label's current font is returned and the cache is left as
		// it is.
		return getNameLabel().getFont();
	}
	
	/**
	 * Add "ITALIC" style.
	 * @param style
	 * @return style including "ITALIC" or normal style, according to the "italic" boolean property
	 */
	protected int addItalicStyle(int style) {
		if (isItalic()) {
			style |= SWT.ITALIC;
		}
		return style;
	}
	
	/**
	 * Only fonts derived after this call change; setFont must be called again to restyle the
	 * label.
	 */
	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	protected boolean isItalic() {
		return italic;
	}

	public boolean hasExtraHeight() {
		// Example: a figure 60 high with a 40-high content body differs by 20 and reports true; 55
		// against 40 differs by 15 and reports false.
		int homeOfBodyChildren = getBounds().height;
		Rectangle contentBodyBounds = getContentBody().getBounds();
		int homeOfContentBodyChildren = contentBodyBounds.height;
		if (homeOfBodyChildren - homeOfContentBodyChildren > EXTRA_HEIGHT_THRESHOLD) {
			return true;
		}
		return false;
	}

	public void setActive(boolean active) {
		// Removing first means a repeated setActive(true) never adds the panel twice; the same
		// GridData as in the constructor puts it back in the second column.
		if (outerPanel.getChildren().contains(extraPanel)) {
			outerPanel.remove(extraPanel);
		}

		if (active) {
			outerPanel.add(extraPanel, new GridData(SWT.END, SWT.BEGINNING, false, false));
		}
	}

	public StyledFigure getOuterPanel() {
		return outerPanel;
	}

}
