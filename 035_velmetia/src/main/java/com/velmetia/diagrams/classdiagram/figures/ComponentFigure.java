package com.velmetia.diagrams.classdiagram.figures;

import com.velmetia.obf.figures.BaseNodeFigure;
import com.velmetia.obf.figures.CompartmentFigure;
import com.velmetia.obf.figures.ContentFigureProvider;
import com.velmetia.diagram.locators.ShrinkingToolbarLayout;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * Figure for component boxes.
 */
public class ComponentFigure extends BaseNodeFigure {

	/** Figure for an component icon. */
	private static class ComponentIconFigure extends Figure {

		/**
		 * Creates a new component icon.
		 */
		public ComponentIconFigure() {
			setBorder(new LineBorder(ColorConstants.black, 1));
			setPreferredSize(12, 16);
			setOpaque(true);
			setBackgroundColor(ColorConstants.white);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void paintBorder(Graphics graphics) {
			super.paintBorder(graphics);

			// The clip is widened by 10 on each side so the two tabs, which stick out 3 pixels
			// past the left edge, still get painted. popState restores the old clip.
			graphics.pushState();
			Rectangle clip = getBounds().getCopy().expand(10, 0);
			graphics.setClip(clip);

			// Two 6 by 3 tabs, at y+3 and y+9. For a box at x = 100 they span x from 97 to 103.
			Rectangle ico = new Rectangle(bounds.x - 3, bounds.y + 3, 6, 3);

			graphics.fillRectangle(ico);
			graphics.drawRectangle(ico);

			ico = ico.getTranslated(0, 6);
			graphics.fillRectangle(ico);
			graphics.drawRectangle(ico);

			graphics.popState();
		}

	}

	public ComponentFigure(GraphicalEditPart owner) {
		super(owner);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int addFlags(int flags) {
		return super.addFlags(flags) | 1;
	}

	/**
	 * Components show no icon.
	 * 
	 * @return Always null.
	 */
	protected Image getIcon() {
		// Returning null leaves the header without an icon. The component look comes from the
		// drawn icon figure instead.
		return null;
	}

	/**
	 * Creates the content pane.
	 * <p>
	 * Grid layout containing a compartment on the left side to show the
	 * component icon on the right side.
	 * </p>
	 * 
	 * @return The content pane.
	 */
	protected ContentFigureProvider createContentPane() {
		CompartmentFigure fig = new CompartmentFigure();
		// Two columns: the stacked content fills the left cell, and the icon figure sits in the
		// right cell.
		GridLayout glayout = new GridLayout(2, false);
		fig.setLayoutManager(glayout);
		glayout.marginHeight = 0;
		glayout.marginWidth = 0;

		Figure container = new Figure();
		ShrinkingToolbarLayout layout = new ShrinkingToolbarLayout();
		layout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		layout.setSpacing(2);
		layout.setObserveVisibility(true);
		layout.setStretchMinorAxis(false);
		container.setLayoutManager(layout);
		// This order differs from class boxes: the name comes before the operations figure here.
		container.add(new Label("«component»"));
		container.add(getNameCompartment());
		container.add(getOperationsCompartment());
		container.add(getPropertiesFigure());

		fig.add(container, new GridData(SWT.FILL, SWT.FILL, true, true));
		fig.add(new ComponentIconFigure(), new GridData(SWT.CENTER, SWT.TOP, false, true));
		return fig;
	}
}
