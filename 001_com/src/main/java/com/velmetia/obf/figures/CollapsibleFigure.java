/*
 * Lays out a content figure and a hidden panel of less and more toggle buttons in a two-column
 * grid whose preferred size includes the border. Children added to or removed from this figure are
 * redirected into the content figure, a vertical toolbar that skips invisible children, so callers
 * see one list of content while the button panel stays a direct child. The buttons are created
 * lazily from plugin image registry entries, and the constructor creates both through
 * getButtonPanel, so refresh can rely on them.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagram.locators.ShrinkingToolbarLayout;

/**
 * Figure with a content area and a panel of less/more buttons next to it.
 * The button panel is hidden by default.
 */
public class CollapsibleFigure extends Figure {
	
	protected Figure contentFigure;
	private Figure buttonPanel;
	
	private IconToggleButton lessButton;
	private IconToggleButton moreButton;
	
	public CollapsibleFigure() {
		super();
		GridLayout layout = new BorderedGridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayoutManager(layout);
		setBorder(new MarginBorder(4));
		// The overridden add recognises the content figure and adds it directly at index 0; any
		// other figure would be redirected.
		add(getContentFigure(), new GridData(SWT.FILL, SWT.FILL, true, true), 0);
		
		// sets border to buttons panel
		getButtonPanel().setBorder(new MarginBorder(0, 3, 0, 3));
		GridData data = new GridData(SWT.END, SWT.BEGINNING, false, false);
		add(getButtonPanel(), data);
		// Hidden until a caller makes it visible; nothing in this class shows it.
		getButtonPanel().setVisible(false);
		
	}
	
	/**
	 * A grid of two columns whose preferred size holds the figure's border, inside which it lays
	 * out the cells: Draw2D 3.2's grid measures the cells alone, so that a compartment came out its
	 * margin short and cut off its last row.
	 */
	private static class BorderedGridLayout extends GridLayout {

		BorderedGridLayout() {
			super(2, false);
		}

		@Override
		protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
			Insets insets = container.getInsets();
			// Non-negative hints shrink by the insets, clamped to 0, and the result grows back by
			// them. Example: a 4-pixel margin with width hint 100 measures the cells at 92, and
			// cells of 50 by 30 give 58 by 38. Negative hints mean unconstrained and pass through
			// unchanged.
			return super.calculatePreferredSize(container, wHint < 0 ? wHint : Math.max(0, wHint - insets.getWidth()),
					hHint < 0 ? hHint : Math.max(0, hHint - insets.getHeight())).expand(insets.getWidth(), insets.getHeight());
		}
	}

	/**
	 * Reloads the button images.
	 */
	public void refresh() {
		moreButton.refreshImage();
		lessButton.refreshImage();
	}
	
	public void add(IFigure figure, Object constraint, int index) {
		if (figure == getContentFigure() || figure == getButtonPanel()) {
			super.add(figure, constraint, index);
		} else {
			// An index past the content's last child appends; an index in range, including the
			// size itself, inserts at that position.
			if (index > getContentFigure().getChildren().size()) {
				getContentFigure().add(figure, constraint);
			} else {
				getContentFigure().add(figure, constraint, index);
			}
		}
	}
	public void remove(IFigure figure) {
		if (figure == getContentFigure() || figure == getButtonPanel()) {
			super.remove(figure);
		} else {
			// Mirrors add: any figure other than the two direct children is removed from the
			// content figure.
			getContentFigure().remove(figure);
		}
	}
	
	public Clickable getLessButton() {
		if (lessButton == null) {
			Image stateFull = DiagramsEditorPlugin.getDefault().getImageRegistry().get("productDesign/icon-less.gif");
			Image mouseOver = DiagramsEditorPlugin.getDefault().getImageRegistry().get("productDesign/icon-less-hover.gif");
			lessButton = new IconToggleButton(stateFull, mouseOver, mouseOver);
			lessButton.setOpaque(false);
		}
		return lessButton;
	}

	public Clickable getMoreButton() {
		if (moreButton == null) {
			Image stateFull = DiagramsEditorPlugin.getDefault().getImageRegistry().get("productDesign/icon-more.gif");
			Image mouseOver = DiagramsEditorPlugin.getDefault().getImageRegistry().get("productDesign/icon-more-hover.gif");
			moreButton = new IconToggleButton(stateFull, mouseOver, mouseOver);
			moreButton.setOpaque(false);
		}
		return moreButton;
	}
	
	public Figure getContentFigure() {
		if (contentFigure == null) {
			contentFigure = new Figure();
			ShrinkingToolbarLayout layout = new ShrinkingToolbarLayout();
			layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
			layout.setStretchMinorAxis(false);
			layout.setSpacing(2);
			layout.setObserveVisibility(true); // invisible children take no space
			contentFigure.setLayoutManager(layout);
		}
		return contentFigure;
	}
	
	public Figure getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new Figure();
			buttonPanel.setOpaque(true);
			GridLayout layout = new BorderedGridLayout();
			// One pixel between the less and more buttons, which sit side by side in the two
			// columns of this grid.
			layout.horizontalSpacing = 1;
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			buttonPanel.setLayoutManager(layout);
			buttonPanel.add(getLessButton());
			buttonPanel.add(getMoreButton());
		}
		return buttonPanel;
	}
}
