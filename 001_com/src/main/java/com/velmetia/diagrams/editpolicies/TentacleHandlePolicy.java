/*
 * Shows a group of base handles, placed by a HandleGroupLocator beside one edge of the host
 * figure, each joined to the host edge by a dotted light-gray connection. createHandles pairs each
 * base handle with one connection by position. layoutTentacles redraws the connections when
 * handles are added or when any handle's ancestor moves. Handles appear only while the cursor lies
 * in a 20-pixel band just inside the host figure's edge, and only when the layout's alignment
 * differs from the one recorded when handles were last added.
 */
package com.velmetia.diagrams.editpolicies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.swt.widgets.Display;

import com.velmetia.obf.decorations.DecorationFigure;
import com.velmetia.obf.handles.BaseHandle;
import com.velmetia.diagram.locators.HandleGroupLocator;
import com.velmetia.diagram.ui.DiagramUtils;

 /**
  * A base class for displaying a group of tentacles radiating from the
  * EditPart figure - "tentacles" appear when the mouse is near an edge,
  * and nowhere otherwise.
  * 
  */
 public abstract class TentacleHandlePolicy
		extends AbstractHandlePolicy<DecorationFigure> {

	public static final String TENTACLE_ROLE = "tentacleRole";

	/**
	 * Width of the band inside the host edge where the cursor must be for handles to show.
	 */
	private static final int SHRINK_MARGIN = 20;
	/**
	 * Connections in the same order as the base handles; the i-th connection ends at the i-th
	 * handle.
	 */
	private List<TentacleConnection> tentacles;
	/**
	 * Alignment recorded by addHandles; shouldShowHandles refuses while the alignment still equals
	 * it.
	 */
	private int lastDirection;
	private HandleGroupLocator tentacleLayout;
	
	/**
	 * Special class of Connection rendering logic to implement the
	 * tentacles.
	 * 
	 */
	private class TentacleConnection extends PolylineConnection implements DecorationFigure {
	}

	private HandleGroupLocator getTentacleLayout() {
		if (tentacleLayout == null) {
			tentacleLayout = new HandleGroupLocator(getHandleHostFigure());
		}
		return tentacleLayout;
	}

	/**
	 * Every handle from getTentacles must be an AbstractHandle, or the toArray call below throws
	 * ArrayStoreException.
	 */
	protected Collection<DecorationFigure> createHandles() {
		Collection<BaseHandle< ?>> baseHandles = getTentacles();
		for (BaseHandle< ?> baseHandle : baseHandles) {
			baseHandle.setLocator(getTentacleLayout());
			getTentacleLayout().addHandle(baseHandle);
			baseHandle.addAncestorListener(new AncestorListener.Stub() {
				public void ancestorMoved(IFigure source) {
					layoutTentacles();
				}
			});
		}
		tentacles = new ArrayList<TentacleConnection>();
		AbstractHandle[] connectionHandles = baseHandles.toArray(new AbstractHandle[baseHandles.size()]);
		for (int i = 0; i < connectionHandles.length; i++) {
			TentacleConnection ghostConnection = new TentacleConnection();
			ghostConnection.setForegroundColor(ColorConstants.lightGray);
			ghostConnection.setLineStyle(Graphics.LINE_DOT);
			tentacles.add(ghostConnection);
		}
		Collection<DecorationFigure> handles = new ArrayList<DecorationFigure>();
		// Base handles go first, so removing the connections in layoutTentacles leaves them in
		// their creation order.
		handles.addAll(baseHandles);
		handles.addAll(tentacles);
		return handles;
	}

	protected abstract Collection<BaseHandle< ?>> getTentacles();

	protected void setMouseLocation(Point location) {
		super.setMouseLocation(location);
		getTentacleLayout().setMouseLocation(location);
	}

	/**
	 * This runs inside hideHandles before the handle collection is cleared, so getHandles returns
	 * the shown handles rather than creating new ones.
	 */
	protected void removeHandles() {
		super.removeHandles();
		for (IFigure fig : getHandles()) {
			if (fig instanceof BaseHandle< ?>) {
				getTentacleLayout().removeHandle(fig);
			}
		}
	}

	protected void addHandles(int alpha) {
		super.addHandles(alpha);
		layoutTentacles();
		lastDirection = getTentacleLayout().getAlignment();
	}

	private void layoutTentacles(){
		// An ancestor move can fire before createHandles has built the connections.
		if (tentacles == null)
			return;
		Collection<IFigure> handles = new ArrayList<IFigure>(getHandles());
		handles.removeAll(tentacles);
		int spread = 0;
		Point startPoint = null;
		Rectangle hostBounds = getHandleHostFigure().getBounds().getCopy();
		getHandleHostFigure().translateToAbsolute(hostBounds);
		switch (getTentacleLayout().getAlignment()) {
		case PositionConstants.NORTH:
			// Start points are spaced by a fifth of the host side, beginning half the handle count
			// of spacings before the middle of the edge. Example: width 200 with three handles
			// gives spread 40 and starts at middle-40, middle and middle+40.
			spread = (int) (hostBounds.width * .20);
			startPoint = hostBounds.getTop();
			startPoint.translate(-((handles.size() / 2) * spread), 0);
			break;
		case PositionConstants.SOUTH:
			spread = (int) (hostBounds.width * .20);
			startPoint = hostBounds.getBottom();
			startPoint.translate(-((handles.size() / 2) * spread), 0);
			break;
		case PositionConstants.WEST:
			spread = (int) (hostBounds.height * .20);
			startPoint = hostBounds.getLeft();
			startPoint.translate(0, -((handles.size() / 2) * spread));
			break;
		case PositionConstants.EAST:
			spread = (int) (hostBounds.height * .20);
			startPoint = hostBounds.getRight();
			startPoint.translate(0, -((handles.size() / 2) * spread));
			break;
		}
		// Handles and connections are paired by index, so both lists must keep their creation
		// order.
		AbstractHandle[] handle = new AbstractHandle[handles.size()];
		handles.toArray(handle);
		for (TentacleConnection connection : tentacles) {
			IFigure fig = getHandleLayer(connection);
			int index = tentacles.indexOf(connection);
			AbstractHandle child = handle[index];
			// Validating first lets the locator place the handle, so its bounds are current before
			// its edge is read.
			child.validate();
			Point endPoint = new Point();
			Rectangle childBounds = child.getBounds().getCopy();
			child.translateToAbsolute(childBounds);

			switch (getTentacleLayout().getAlignment()) {
			case PositionConstants.NORTH:
				// The connection ends on the handle side facing the host, and startPoint moves one
				// spread further for each tentacle after the first.
				endPoint = childBounds.getBottom();
				if (index > 0)
					startPoint.translate(spread, 0);

				break;
			case PositionConstants.SOUTH:
				endPoint = childBounds.getTop();
				if (index > 0)
					startPoint.translate(spread, 0);
				break;
			case PositionConstants.WEST:
				endPoint = childBounds.getRight();
				if (index > 0)
					startPoint.translate(0, spread);
				break;
			case PositionConstants.EAST:
				endPoint = childBounds.getLeft();
				if (index > 0)
					startPoint.translate(0, spread);
				break;
			}
			// Ends and starts are converted into the connection layer's coordinates.
			fig.translateToRelative(endPoint);
			// A copy is converted because startPoint carries over to the next tentacle and must
			// stay absolute.
			Point layerStart = startPoint.getCopy();
			fig.translateToRelative(layerStart);
			connection.setStart(layerStart);
			connection.setEnd(endPoint);
		}
	}

	protected boolean shouldShowHandles(){
		boolean result = super.shouldShowHandles();
		if (result){
			// Example: host bounds (0,0,100,80) shrink to (20,20,60,40); a cursor at (10,40) is
			// inside the figure but outside that box, so it passes.
			Rectangle hostBounds = getHandleHostFigure().getBounds().getCopy();
			hostBounds.shrink(SHRINK_MARGIN, SHRINK_MARGIN);
			Display display = Display.getCurrent();
			// Off the UI thread there is no current display, and the preference and tool check
			// alone decides.
			if (display != null) {
				// The cursor's display location is converted to viewer-control coordinates, then
				// to a draw point, then into the host figure's coordinates.
				Point absoluteDrawPoint = DiagramUtils.toDrawPoint(getHost().getViewer().getControl().toControl(display.getCursorLocation()));
				getHostFigure().translateToRelative(absoluteDrawPoint);
				result = getHandleHostFigure().containsPoint(absoluteDrawPoint) && !hostBounds.contains(absoluteDrawPoint);
				if (result){
					result = directionChanged();
				}
			}
		}		
		return result;
	}

	private boolean directionChanged(){
		return lastDirection != getTentacleLayout().getAlignment();
	}

	protected String getPreferenceKey(){
		return "com.velmetia.diagrams.editor.TentaclePreference";
	}
	protected String getToggleCommandId(){
		return "com.velmetia.diagrams.editor.toggleTentaclesCommand";
	}
 }
