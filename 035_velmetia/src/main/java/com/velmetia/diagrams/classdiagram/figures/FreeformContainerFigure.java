/*
 * A bordered container whose content figure is a free-form layer with a light gray background.
 * That layer is built on the first request and set as the contents of a scroll pane with a
 * free-form viewport. getScrollBarWidth reports 0 until getContentFigure has run, because the
 * scroll pane is created there.
 */
package com.velmetia.diagrams.classdiagram.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.FreeformViewport;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ScrollPane;

import com.velmetia.obf.base.ContentPaneFigure;

public class FreeformContainerFigure extends ContentPaneFigure {

	private ScrollPane scrollpane;
	private Figure contentLayer;

	public FreeformContainerFigure() {
		setBorder(new MarginBorder(4));
	}

	/**
	 * @return the preferred width of the vertical scroll bar, or 0 if no
	 *         scroll pane exists yet.
	 */
	public int getScrollBarWidth() {
		if (scrollpane != null)
			return scrollpane.getVerticalScrollBar()
					.getPreferredSize().width;
		return 0;
	}

	@Override
	public Figure getContentFigure() {
		// contentFigure is the inherited field, so the layer and scroll pane are built once and
		// reused on later calls.
		if(contentFigure == null)
		{
			contentLayer = new FreeformLayer();
			contentLayer.setLayoutManager(new FreeformLayout());

			scrollpane = new ScrollPane();
			scrollpane.setViewport(new FreeformViewport());
			scrollpane.setContents(contentLayer);
			contentLayer.setBackgroundColor(ColorConstants.lightGray);
			
			// The container becomes opaque only once its content has been created.
			setOpaque(true);
			contentFigure = contentLayer;
		}
		return contentFigure;
	}

	/**
	 * Children's bounds are taken relative to this figure's client area rather than to the whole
	 * canvas.
	 */
	protected boolean useLocalCoordinates() {
		return true;
	}

}
