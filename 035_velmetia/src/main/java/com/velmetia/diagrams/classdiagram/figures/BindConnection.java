/*
 * Draws a connection ending in a white-filled triangular arrowhead, with a panel at its middle
 * that shows a «bind» label followed by a list of content figures. Figures added to or removed
 * from the connection go into that list, except rotatable decorations, which stay direct children
 * of the connection.
 */
package com.velmetia.diagrams.classdiagram.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.RotatableDecoration;

import com.velmetia.diagram.locators.OffsetConnectionLocator;

public class BindConnection extends PolylineConnection {

	private final IFigure bindingPanel = new Figure();
	private final IFigure contentPanel = new SeparatedListFigure();
	private final Label bindLabel = new Label("«bind»");

	public BindConnection() {
		PolygonDecoration decoration = new PolygonDecoration();
		decoration.setBackgroundColor(ColorConstants.white);
		// Scales the default triangle template by 14 along the line and 6 across it.
		decoration.setScale(7 * 2, 3 * 2);
		setTargetDecoration(decoration);

		bindingPanel.setLayoutManager(new FlowLayout());
		bindingPanel.add(bindLabel);
		bindingPanel.add(contentPanel);
		// Calls super.add because this class's own add would put the panel into contentPanel,
		// which is inside the panel itself.
		super.add(bindingPanel, new OffsetConnectionLocator(this, OffsetConnectionLocator.MIDDLE), 1);
	}

	public void add(IFigure figure, Object constraint, int index) {
		if (figure instanceof RotatableDecoration)
			super.add(figure, constraint, index);
		else
			contentPanel.add(figure, constraint, index);
	}

	public void remove(IFigure figure) {
		if (figure instanceof RotatableDecoration)
			super.remove(figure);
		else
			contentPanel.remove(figure);
	}

}
