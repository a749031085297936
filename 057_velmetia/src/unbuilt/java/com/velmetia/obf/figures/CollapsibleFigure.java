/*
 * Frames a content figure, which subclasses build through createContent, inside a gradient
 * container with a 2-pixel line border. The container's grid puts the content in a stretching left
 * column and an optional extra panel, holding the inherited text figure, at the top right. The
 * BorderedFigure methods either act on this figure's LineBorder and BarFigure children or pass
 * straight through to the content. Font requests produce a derived font that this figure creates,
 * caches and disposes itself, and that font is applied only to the label.
 */
package com.velmetia.obf.figures;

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
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public abstract class CollapsibleFigure extends DecoratedFigure implements Decoratable, BorderedFigure {

	/**
	 * Pixels by which this figure may be taller than its content before isTruncated reports true.
	 */
	private static final int expandThreshold = 15;

	private Label label;
	private OverlayProvider decoration;
	protected BorderedFigure content;
	private boolean bold;
	/**
	 * Font created by deriveFont and owned here; a font that gets replaced is disposed.
	 */
	private Font boldFont;
	private BorderedFigure container;
	private IFigure extraPanel;


	public CollapsibleFigure(GraphicalEditPart part) {
		super(part);
		setLayoutManager(new ToolbarLayout());
		setOpaque(true);
		setBorder(new LineBorder(2));

		// createContent runs inside this constructor, before subclass field initializers, so it
		// must not depend on subclass fields.
		content = createContent();
		content.setBorder(new MarginBorder(4));

		// collapsible figure has an placeholder for an extra panel that can e.g. hold an expand button
		// if the extra panel is visible, it consumes the right side area of the collapsible figure (and splits it into upper and lower part)
		container = new GradientFigure();
		container.setOpaque(true);
		
		extraPanel = new Figure();
		extraPanel.setLayoutManager(new StackLayout());
		extraPanel.setBorder(new MarginBorder(4,0,4,4));
		extraPanel.add(getTextFigure());

		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		container.setLayoutManager(layout);
		container.add(content, new GridData(SWT.FILL, SWT.FILL, true, true));
		container.add(extraPanel, new GridData(SWT.END, SWT.BEGINNING, false, false));

		add(container);
	}

	protected abstract BorderedFigure createContent();

	@Override
	public Label getLabel() {
		if (label == null) {
			label = new Label();
		}

		return label;
	}

	@Override
	public OverlayProvider getDecoration() {
		if (decoration == null) {
			decoration = new OverlayFigure(getLabel());
		}
		return decoration;
	}

	public BorderedFigure getContent() {
		return content;
	}

	/**
	 * The colour goes to the LineBorder, if there is one, and to every direct BarFigure child.
	 */
	@Override
	public void setBorderColor(Color color) {
		Border border = getBorder();

		if (border instanceof LineBorder) {
			((LineBorder) border).setColor(color);
		}

		for (Object child : this.getChildren()) {
			if (child instanceof BarFigure) {
				((BarFigure) child).setFillColor(color);
			}
		}
	}

	/**
	 * Prefers the LineBorder colour, then the fill of the first BarFigure child, and returns null
	 * when neither exists.
	 */
	@Override
	public Color getBorderColor() {
		Border border = getBorder();
		if (border instanceof LineBorder) {
			return ((LineBorder) border).getColor();
		}

		for (Object child : this.getChildren()) {
			if (child instanceof BarFigure) {
				return ((BarFigure) child).getFillColor();
			}
		}

		return null;
	}

	@Override
	public void setHeaderColor(Color color) {
		getContent().setHeaderColor(color);
	}

	@Override
	public Color getHeaderColor() {
		return getContent().getHeaderColor();
	}

	@Override
	public void setExpanded(boolean flag) {
		getContent().setExpanded(flag);
	}

	@Override
	public boolean isExpanded() {
		return getContent().isExpanded();
	}

	@Override
	public void setLineWidth(int i) {
		Border border = getBorder();
		if (border instanceof LineBorder) {
			((LineBorder) border).setWidth(i);
		}
	}

	@Override
	public int getLineWidth() {
		// Returns 0 when the border is not a LineBorder, and the setter does nothing in that case.
		Border border = getBorder();
		if (border instanceof LineBorder) {
			return ((LineBorder) border).getWidth();
		}

		return 0;
	}

	@Override
	public void setLineStyle(int i) {
		Border border = getBorder();
		if (border instanceof LineBorder) {
			((LineBorder) border).setStyle(i);
		}
	}

	@Override
	public int getLineStyle() {
		Border border = getBorder();
		if (border instanceof LineBorder) {
			return ((LineBorder) border).getStyle();
		}
		return 0;
	}

	@Override
	public Color getAccentColor() {
		return getContent().getAccentColor();
	}

	@Override
	public void setAccentColor(Color c) {
		getContent().setAccentColor(c);
	}

	@Override
	public void setFont(org.eclipse.swt.graphics.Font f) {
		// This figure's own font is never changed: the label gets a derived font, built from the
		// label's current font when f is null.
		if (f == null) {
			getLabel().setFont(deriveFont(getFont()));
		} else {
			getLabel().setFont(deriveFont(f));
		}
	}

	@Override
	public org.eclipse.swt.graphics.Font getFont() {
		return getLabel().getFont();
	}

	@Override
	public void setForegroundColor(Color elementColor) {
		super.setForegroundColor(elementColor);

		getLabel().setForegroundColor(elementColor);
	}

	/**
	 * Reuses the cached font when its first FontData matches the requested name, height and style.
	 * Otherwise it disposes the cached font and creates a new one on the current display. Only the
	 * first FontData entry is used, and an empty array returns the label's current font unchanged.
	 */
	protected Font deriveFont(Font baseFont) {
		FontData[] fontData = baseFont.getFontData();
		if (fontData.length > 0) {
			FontData fd = fontData[0];
			int style = applyBold(fd.getStyle());
			FontData data = new FontData(fd.getName(), fd.getHeight(), style);
			if (boldFont != null) {
				if (boldFont.getFontData()[0].equals(data)) {
					return boldFont;
				}
			}
			if (boldFont != null) {
				boldFont.dispose();
			}
			boldFont = new Font(Display.getCurrent(), data);
			return boldFont;
		} else {
			return getLabel().getFont();
		}
	}

	protected int applyBold(int style) {
		if (isBold()) {
			style = style | SWT.ITALIC;
		}
		return style;
	}

	/**
	 * Only stores the flag; it takes effect at the next setFont, through deriveFont.
	 */
	public void setBold(boolean b) {
		bold = b;
	}

	protected boolean isBold() {
		return bold;
	}


	/**
	 * Example: a bounds height of 60 against a content height of 40 differs by 20, which is above
	 * 15, so the result is true; a difference of exactly 15 gives false.
	 */
	public boolean isTruncated() {
		if (getBounds().height - getContent().getBounds().height > expandThreshold) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the visibility of the extra panel. The extra panel is a placeholder for widgets, such as expand buttons,
	 * and can vertically split the right side of the collapsible figure into upper and lower area.
	 */
	@Override
	public void setExtraVisible(boolean visible) {
		// Removing first and adding last keeps the panel as the second grid child, in the right
		// column, and makes repeated calls with true harmless.
		if (container.getChildren().contains(extraPanel)) {
			container.remove(extraPanel);
		}
		if (visible) {
			container.add(extraPanel, new GridData(SWT.END, SWT.BEGINNING, false, false));
		}
	}

	public BorderedFigure getContainer() {
		return container;
	}
}
