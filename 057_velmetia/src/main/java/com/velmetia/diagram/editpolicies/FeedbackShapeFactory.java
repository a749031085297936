/*
 * Builds and restyles Draw2d shapes used as drag feedback, applying one shared set of color,
 * alpha, line width and line style constants through a lazily created singleton.
 */
package com.velmetia.diagram.editpolicies;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * Factory for semi-transparent feedback shapes.
 */
public final class FeedbackShapeFactory {
	private static final int LINE_WIDTH= 1;
	private static final int ALPHA= 40;
	private static final int LINE_STYLE= 4;
	private static final Color COLOR= ColorConstants.darkGray;

	private static FeedbackShapeFactory instance;

	public static FeedbackShapeFactory getInstance() {
		if (instance == null) {
			instance= new FeedbackShapeFactory();
		}
		return instance;
	}

	private FeedbackShapeFactory() {
	}

	protected Shape createFeedbackFigure(Rectangle initialBounds) {
		Shape bendpointFigure= new RectangleFigure();
		// A null bounds argument leaves the figure at its default bounds for the caller to set.
		if (initialBounds != null) {
			bendpointFigure.setBounds(initialBounds);
		}
		bendpointFigure.setXOR(false);
		bendpointFigure.setBackgroundColor(COLOR);
		bendpointFigure.setAlpha(ALPHA);
		bendpointFigure.setLineWidth(LINE_WIDTH);
		bendpointFigure.setLineStyle(LINE_STYLE);
		return bendpointFigure;
	}

	protected Shape styleFeedbackFigure(Shape feedback) {
		if (feedback != null) {
			feedback.setXOR(false);
			// Unlike createFeedbackFigure, which sets the background color, this colors the
			// foreground of a shape the caller already owns; a null shape is returned unchanged.
			feedback.setForegroundColor(COLOR);
			feedback.setAlpha(ALPHA);
			feedback.setLineWidth(LINE_WIDTH);
			feedback.setLineStyle(LINE_STYLE);
		}
		return feedback;
	}

}
