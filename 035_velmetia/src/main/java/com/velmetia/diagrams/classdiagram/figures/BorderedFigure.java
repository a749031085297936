package com.velmetia.diagrams.classdiagram.figures;

import com.velmetia.diagrams.plugin.DiagramPlugin;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.swt.SWT;

/**
 * Figure with surrounding border and a set of children that can be arranged
 * within the bounds of the border.
 */
public class BorderedFigure extends Figure {

	/** The inner figure used for drawing and holding the children. */
	private final IFigure innerFigure;

	/**
	 * Creates a bordered figure and sets a {@link GridLayout} as
	 * layout manager.
	 */
	public BorderedFigure() {
		setOpaque(true);
		// This border is on the outer figure. The children sit in the inner list figure, inside
		// the grid margins of 5 by 3.
		setBorder(new LineBorder(ColorConstants.black, 1, Graphics.LINE_DASH));
		setFont(DiagramPlugin.getInstance().getFontRegistry()
				.get("fontArialBold9"));

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.makeColumnsEqualWidth = false;
		layout.marginWidth = 5;
		layout.marginHeight = 3;
		setLayoutManager(layout);

		innerFigure = new SeparatedListFigure();

		// super.add is required here, because this class's add forwards to innerFigure, and
		// calling it would try to add innerFigure to itself.
		super.add(innerFigure, new GridData(SWT.CENTER, SWT.CENTER,
				true, true), -1);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Adds the figure to the inner figure (figure that contains the children
	 * and uses the layout).
	 * </p>
	 */
	@Override
	public void add(IFigure figure, Object constraint, int index) {
		// All children go into the inner separated list, so they get separators and never sit
		// directly in the grid.
		innerFigure.add(figure, constraint, index);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Removes the figure from the inner figure (figure that contains the
	 * children and uses the layout).
	 * </p>
	 */
	@Override
	public void remove(IFigure figure) {
		innerFigure.remove(figure);
	}

}
