/*
 * Turns drag and "moveTo" requests on the host into model commands, and draws a dashed light-gray
 * line from the host figure to a reference point while the host is selected or being dragged.
 * getMoveCommand scales the screen delta by the zoom and, for figures placed by an
 * OffsetConnectionLocator, also records their offset from the anchor; createMoveToCommand sets a
 * location converted by DiagramUtils. One lazily created line is shared by all feedback methods:
 * showSelection and eraseChangeBoundsFeedback place it from the host figure,
 * showChangeBoundsFeedback from the drag ghost. A figure listener added in activate and removed in
 * deactivate keeps the line current while it is on the feedback layer.
 */
package com.velmetia.diagrams.editpolicies;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.command.SetRelativeLocationCommand;
import com.velmetia.diagrams.editparts.AbstractModelElementEditPart;
import com.velmetia.obf.figures.OverlayFigure;
import com.velmetia.diagram.locators.OffsetConnectionLocator;
import com.velmetia.diagram.locators.ReferencePointProvider;
import com.velmetia.obf.requests.MoveToRequest;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.swt.SWT;

public class MoveFeedbackEditPolicy extends SelectionHandlesEditPolicy {

	/**
	 * Adds a drag tracker to each of the edit part's selection handles.
	 */
	@Override
	protected void addSelectionHandles() {
		super.addSelectionHandles();
		for (int i = 0; i < handles.size(); i++) {
			Object handle = handles.get(i);
			if (handle instanceof AbstractHandle) {
				AbstractHandle h = (AbstractHandle)handle;
				// Forcing isMove to true makes every drag started from a handle be reported as a
				// move of the host, never as adding it to another container.
				h.setDragTracker(new DragEditPartsTracker(getHost()) {
					protected boolean isMove() {
						return true;
					}
				});
			}
		}
	}

	/**
	 * Creates a move command 
	 */
	protected Command getMoveCommand(ChangeBoundsRequest request) {
		// The delta is copied so that scaling it does not change the request's own delta.
		Point delta = request.getMoveDelta().getCopy();
		SetRelativeLocationCommand cmd = new SetRelativeLocationCommand(
				(DiagramObject)getHost().getModel(), DiagramUtils.getEditorOf(getHost()));
		
		// Without a zoom manager the delta is used unscaled; at zoom 2.0 a drag of (40,20) pixels
		// becomes (20,10).
		ZoomManager zoomManager =  (ZoomManager)getHost().getViewer().getProperty(ZoomManager.class.toString());
		if (zoomManager != null)
			delta.scale(1.0 / zoomManager.getZoom());
		cmd.setLocation(delta);
		
		// For a host placed by an OffsetConnectionLocator, the origin is the figure's top-left
		// corner minus the anchor point; bounds at (110,50) with the anchor at (100,40) give an
		// origin of (10,10).
		Object constraint = ((AbstractModelElementEditPart)getHost()).getFigureConstraint(getHostFigure());
		if (constraint != null && constraint instanceof OffsetConnectionLocator) {
			OffsetConnectionLocator locator = (OffsetConnectionLocator)constraint;
			Point absAnchorLoc = locator.getAnchorPoint();
			Rectangle bounds = getHostFigure().getBounds();
			Dimension delta2 = bounds.getLocation().getDifference(absAnchorLoc);
			Located loc = UtilFactory.eINSTANCE.createLocated();
			loc.setX(delta2.width);
			loc.setY(delta2.height);
			cmd.setOrigin(loc);
		}
		
		return cmd;
	}
	
	@Override
	protected IFigure getHostFigure() {
		// Overlay figures are unwrapped, so bounds, coordinate translation and the move listener
		// all use the content figure.
		IFigure fig = super.getHostFigure();
		if (fig instanceof OverlayFigure) {
			fig = ((OverlayFigure) fig).getContentFigure();
		}
		return fig;
	}
	
	@Override
	public Command getCommand(Request request) {
		if ("moveTo".equals(request.getType())) {
			return createMoveToCommand((MoveToRequest) (Object) request);
		}
		return super.getCommand(request);
	}
	
	private Command createMoveToCommand(MoveToRequest request) {
		// The request location is passed through DiagramUtils.toDiagramPoint; no zoom scaling is
		// applied here.
		SetBoundsCommand cmd = new SetBoundsCommand((DiagramObject) getHost().getModel(), DiagramUtils.getEditorOf(getHost()));
		cmd.setOffset(DiagramUtils.toDiagramPoint(request.getLocation()));
		return cmd;
	}

	/**
	 * Erases the move feedback.
	 */
	@Override
	protected void eraseChangeBoundsFeedback(ChangeBoundsRequest request) {
		super.eraseChangeBoundsFeedback(request);
		// The line is always removed and is re-added only while the host is still selected, this
		// time computed from the figure's current bounds.
		hideFeedbackLine();
		if (getHost().getSelected() != EditPart.SELECTED_NONE) {
			updateFeedbackLine();
			showFeedbackLine();
		}
	}

	/**
	 * Shows move feedback.
	 */
	@Override
	protected void showChangeBoundsFeedback(ChangeBoundsRequest request) {
		super.showChangeBoundsFeedback(request);
		// The line is only repositioned here; it is visible only if showSelection has already put
		// it on the feedback layer.
		Polyline line = getFeedbackLine();
		line.setStart(computeSourcePoint());
		line.setEnd(computeTargetPoint());
	}

	/**
	 * Uses the host's own reference point if it provides one, otherwise the top-centre of the
	 * parent figure's absolute bounds; either point is then translated into feedback-layer
	 * coordinates.
	 */
	private Point computeTargetPoint() {
		Point targetPoint = null;
		if (getHost() instanceof ReferencePointProvider) {
			targetPoint = ((ReferencePointProvider) getHost())
				.getReferencePoint();
		} else {
			IFigure parentFigure = ((AbstractGraphicalEditPart) getHost().getParent()).getFigure();
			Rectangle modBox = parentFigure.getBounds().getCopy();
			parentFigure.translateToAbsolute(modBox);
			targetPoint = modBox.getTop();
		}
		getFeedbackLayer().translateToRelative(targetPoint);
		return targetPoint;
	}

	private Point computeSourcePoint() {
		Rectangle sourceRect = getDragSourceFeedbackFigure().getBounds().getCopy();
		getFeedbackLayer().translateToAbsolute(sourceRect);
		Point sourcePoint = sourceRect.getCenter();
		getFeedbackLayer().translateToRelative(sourcePoint);
		return sourcePoint;
	}

	private Polyline feedbackLine;
	
	private Polyline createFeedbackLine() {
		Polyline line;
		line = new Polyline();
		line.setForegroundColor(ColorConstants.lightGray);
		line.setLineStyle(SWT.LINE_DASH);
		return line;
	}

	/**
	 * Moves the line along with the host figure, but only while the line is on the feedback layer.
	 */
	private class FigureMoveListener implements FigureListener {
		public void figureMoved(IFigure source) {
			if (getFeedbackLayer().getChildren().contains(getFeedbackLine())) {
				updateFeedbackLine();
			}
		}
	}

	@Override
	protected void showSelection() {
		super.showSelection();
		updateFeedbackLine();
		showFeedbackLine();
	}

	private void showFeedbackLine() {
		Polyline line = getFeedbackLine();
		// The line is added once and is not added at all when it has zero length, for example when
		// the host centre coincides with the reference point.
		if (!getFeedbackLayer().getChildren().contains(line)
				&& !line.getStart().equals(line.getEnd())) {
			addFeedback(line);
		}
	}

	/**
	 * The line starts at the centre of the host figure and ends at the point from
	 * computeTargetPoint.
	 */
	private void updateFeedbackLine() {
		Rectangle targetRect = getHostFigure().getBounds().getCopy();
		getHostFigure().translateToAbsolute(targetRect);
		Point targetPoint = targetRect.getCenter();
		getFeedbackLayer().translateToRelative(targetPoint);

		Point sourcePoint = computeTargetPoint();

		Polyline line = getFeedbackLine();
		line.setStart(targetPoint);
		line.setEnd(sourcePoint);
	}

	private FigureListener feedbackListener;

	/**
	 * One listener instance is created lazily, so the instance removed in deactivate is the one
	 * added in activate.
	 */
	private FigureListener getFeedbackListener() {
		if (feedbackListener == null) {
			feedbackListener = new FigureMoveListener();
		}
		return feedbackListener;
	}

	@Override
	public void activate() {
		super.activate();
		getHostFigure().addFigureListener(getFeedbackListener());
	}

	@Override
	public void deactivate() {
		getHostFigure().removeFigureListener(getFeedbackListener());
		super.deactivate();
	}

	/**
	 * Erases the feedback line(s).
	 * @see com.velmetia.diagrams.editpolicies.SelectionHandlesEditPolicy#hideSelection()
	 */
	@Override
	protected void hideSelection() {
		super.hideSelection();
		hideFeedbackLine();
	}

	private void hideFeedbackLine() {
		if (getFeedbackLayer().getChildren().contains(getFeedbackLine())) {
			removeFeedback(getFeedbackLine());
		}
	}

	/**
	 * A single polyline is reused across every show and hide, which is what the contains checks on
	 * the feedback layer rely on.
	 */
	private Polyline getFeedbackLine() {
		if (feedbackLine == null) {
			feedbackLine = createFeedbackLine();
		}
		return feedbackLine;
	}

}
