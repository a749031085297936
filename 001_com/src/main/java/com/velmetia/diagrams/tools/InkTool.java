/*
 * Collects mouse points while button 1 is dragged, draws a live preview line, and on release turns
 * the stroke into an undoable sketch command. handleButtonDown starts a fresh point list and
 * records the screen position. handleDrag converts each position to content coordinates and
 * appends it. handleButtonUp matches the stroke's ends against the part ends of recently created
 * groups, and either extends a group within 30 units or creates a new one. The strokes list
 * carries these recent groups from one release to the next.
 */
package com.velmetia.diagrams.tools;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagrams.ink.InkGroup;
import com.velmetia.diagrams.ink.InkPart;
import com.velmetia.diagrams.ink.InkStyle;
import com.velmetia.diagrams.util.Located;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.CreateSketchCommand;
import com.velmetia.editor.commands.SketchBaseCommand;
import com.velmetia.editor.commands.SketchCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Translatable;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.tools.AbstractTool;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * 
 * Collect inking data and either extend a recent sketch or create a new one.
 * 
 */
public class InkTool extends AbstractTool {

	protected Cursor cursor;

	// @see org.eclipse.gef.tools.AbstractTool#deactivate()
	public void deactivate() {
		// Deactivating a tool that is not active does nothing.
		if (!isActive())
			return;

		super.deactivate();
	}

	/**
	 * Builds the cursor from a source image and a mask image in the plugin registry, with the
	 * hotspot at the top-left corner, and keeps it in the cursor field.
	 */
	protected Cursor createCursor() {
		Display display = Display.getDefault();
		ImageData sourceData = DiagramsEditorPlugin.getDefault().getImageRegistry().get("zoominout_source.bmp").getImageData();
		ImageData maskData = DiagramsEditorPlugin.getDefault().getImageRegistry().get("zoom_mask.bmp").getImageData();
		cursor = new Cursor(display, sourceData, maskData, 0, 0);
		return cursor;
	}

	/**
	 * The current stroke in content coordinates, replaced on every button press; it is null until
	 * the first press, and handleButtonUp relies on a press having happened first.
	 */
	List<PrecisionPoint> points;

	/**
	 * The previous mouse position in control coordinates, used as the start of the next preview
	 * segment.
	 */
	int lastX, lastY;

	/**
	 * @see org.eclipse.gef.tools.AbstractTool#handleButtonDown(int)
	 */
	protected boolean handleButtonDown(int button) {
		points = new ArrayList<PrecisionPoint>(50);
		Point location = getCurrentInput().getMouseLocation();
		lastX = location.x;
		lastY = location.y;
		return true;
	}

	/**
	 * Changes t in place and returns it: first into the contents figure's relative coordinates,
	 * then scaled by 1/zoom; at zoom 2, a translated point (200,100) becomes (100,50).
	 */
	private <T extends Translatable> T toContent(T t) {
		((FigureCanvas) getCurrentViewer().getControl()).getContents().translateToRelative(t);
		t.performScale(1d / ((ZoomManager) getDiagram().getAdapter(ZoomManager.class)).getZoom());
		return t;
	}

	/**
	 * @see org.eclipse.gef.tools.AbstractTool#handleDrag()
	 */
	protected boolean handleDrag() {
		Point location = getCurrentInput().getMouseLocation();
		PrecisionPoint point = toContent(new PrecisionPoint(location));
		// Only drags with button 1 record points, but every drag still updates lastX/lastY.
		if (getCurrentInput().isMouseButtonDown(1)) {
			// The preview is painted straight onto the control in screen coordinates, outside the
			// figure tree, and the GC is disposed right away to release its native handle.
			GC gc = new GC(getCurrentViewer().getControl());
			gc.setLineWidth(4);
			gc.setAntialias(SWT.ON);
			gc.drawLine(lastX, lastY, location.x, location.y);
			gc.dispose();
			if (points != null) {
				// On the first recorded move, the press position is added first, so the stroke
				// begins where the button went down.
				if (points.isEmpty())
					points.add(toContent(new PrecisionPoint(lastX, lastY)));
				points.add(new PrecisionPoint(point.preciseX, point.preciseY));
			}
		}
		lastX = location.x;
		lastY = location.y;
		return true;
	}

	/**
	 * Groups created by this tool, oldest first, kept to at most two by the loop at the end of
	 * handleButtonUp.
	 */
	private final List<InkGroup> strokes = new LinkedList<InkGroup>();

	@Override
	protected boolean handleButtonUp(int button) {
		// A click with no drag gets two points 2 pixels apart diagonally on screen, so the sketch
		// still has a segment.
		if (points.size() == 0) {
			points.add(toContent(new PrecisionPoint(lastX, lastY)));
			points.add(toContent(new PrecisionPoint(lastX + 2, lastY + 2)));
		}
		List<PrecisionPoint> simplified = simplify(points, 0.005d, 1d);

		int maxExtent = maxExtent(simplified);
		simplify(simplified, maxExtent / 2);

		InkStyle sketch = null;
		// Checks each InkStyle group against all four end pairings: a part ending at (100,100) and
		// a stroke starting at (120,110) are sqrt(500) ≈ 22.4 apart, which is under 30, so that
		// group is extended and strokes is left unchanged.
		for (InkGroup _g : strokes) {
			if (_g instanceof InkStyle) {
				for (Iterator<?> partIterator = _g.getParts().iterator(); partIterator.hasNext();) {
					InkPart part = (InkPart) partIterator.next();
					PrecisionPoint start = getPartPoint(part, 0);
					PrecisionPoint end = getPartPoint(part, part.getPoints().size() - 1);
					PrecisionPoint mstart = points.get(0);
					PrecisionPoint mend = points.get(points.size() - 1);
					if (distance(start, mstart) < 30d || distance(start, mend) < 30d || distance(end, mstart) < 30d || distance(end, mend) < 30d) {
						getCurrentViewer().getEditDomain().getCommandStack().execute(new SketchCommand(getDiagram(), _g, points));
						return true;
					}
				}
			}
		}

		SketchBaseCommand command = new CreateSketchCommand(getDiagram(), points);

		getCurrentViewer().getEditDomain().getCommandStack().execute(command);

		strokes.add((InkGroup) command.getResult());

		// Removes from the head while more than two remain, so adding a third group drops the
		// oldest.
		Iterator<InkGroup> itr = strokes.iterator();

		while (strokes.size() > 2) {
			itr.next();
			itr.remove();
		}
		return true;
	}

	/**
	 * Takes the part's point at index, shifted by the location of the group's style arrow style
	 * when the group, its style and that value all exist.
	 */
	private PrecisionPoint getPartPoint(InkPart part, int index) {
		Located l = part.getPoints().get(index);
		double x = l.getX();
		double y = l.getY();
		if (part.getGroup() != null && part.getGroup().getStyle() != null) {
			Located cp = part.getGroup().getStyle().getArrowStyle();
			if (cp != null) {
				x += cp.getX();
				y += cp.getY();
			}
		}
		return new PrecisionPoint(x, y);
	}

	private double distance(PrecisionPoint from, PrecisionPoint to) {
		return Math.sqrt(Math.pow(from.preciseX - to.preciseX, 2) + Math.pow(from.preciseY - to.preciseY, 2));
	}

	/**
	 * Returns the larger side of the bounding box, or -1 for an empty list.
	 */
	private int maxExtent(List<PrecisionPoint> points) {
		Rectangle bounds = boundsOf(points);
		return Math.max(bounds.width, bounds.height);
	}

	/**
	 * Bounds are truncated to ints; an empty list gives width and height -1.
	 */
	private Rectangle boundsOf(List<PrecisionPoint> points) {
		if (points.isEmpty())
			return new Rectangle(0, 0, -1, -1);
		double maxX = Double.NEGATIVE_INFINITY;
		double minX = Double.POSITIVE_INFINITY;

		double maxY = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;

		for (PrecisionPoint p : points) {
			if (p.preciseX < minX)
				minX = p.preciseX;
			if (p.preciseX > maxX)
				maxX = p.preciseX;
			if (p.preciseY < minY)
				minY = p.preciseY;
			if (p.preciseY > maxY)
				maxY = p.preciseY;
		}

		return new Rectangle((int) minX, (int) minY, (int) (maxX - minX), (int) (maxY - minY));
	}

	/**
	 * Runs one pass per error value, each pass reading the previous pass's output. A pass keeps
	 * the first point as an anchor and walks forward. When the squared-area error up to the
	 * current point, divided by the squared anchor distance, exceeds the threshold, the point
	 * before it becomes the new anchor. The final input point is also added when it lies more than
	 * 5 units from the anchor. It returns null if no error values are given.
	 */
	private List<PrecisionPoint> simplify(List<PrecisionPoint> points, double... errors) {

		List<PrecisionPoint> out = null;
		for (double error : errors) {
			out = new ArrayList<PrecisionPoint>();
			PrecisionPoint last = null;
			int ltl = -1;
			PrecisionPoint lastTooLong = null;
			for (int i = 0; points != null && i < points.size(); i++) {
				PrecisionPoint curr = points.get(i);
				if (last == null) {
					out.add(curr);
					last = curr;
					ltl = i;
				} else {
					double distance = segmentError(last, curr, points, ltl, i);
					double _x = curr.preciseX - last.preciseX;
					double _y = curr.preciseY - last.preciseY;
					double dist2 = Math.sqrt((_x * _x) + (_y * _y));
					if (distance / (dist2 * dist2) > error) {
						if (lastTooLong == null)
							lastTooLong = curr;
						out.add(lastTooLong);
						last = lastTooLong;
						ltl = points.indexOf(lastTooLong);
						lastTooLong = curr;
					} else
						lastTooLong = curr;

					if (dist2 > 5d && i == points.size() - 1 && last != curr) {
						out.add(curr);
					}
				}
			}
			points = out;
		}

		return out;
	}

	/**
	 * Sums squared trapezoid areas between the input polyline and the chord start→end. Areas are
	 * measured vertically when the chord spans more than 0.5 in x, otherwise horizontally. For
	 * (0,0),(5,2),(10,0) with chord (0,0)→(10,0), each of the two pairs gives area -5, so the sum
	 * is 25+25=50.
	 */
	private double segmentError(PrecisionPoint start, PrecisionPoint end, List<PrecisionPoint> points, int startIndex, int endIndex) {
		double sum = 0d;
		double _0x = start.preciseX;
		double _0y = start.preciseY;

		double dx = end.preciseX - _0x;
		double dy = end.preciseY - _0y;

		if (Math.abs(dx) > .5d) {
			double dydx = (end.preciseY - _0y) / (dx);
			double d;
			double dtwo;
			for (int i = startIndex + 1; i <= endIndex; i++) {
				PrecisionPoint l = points.get(i - 1);
				PrecisionPoint c = points.get(i);
				d = (((l.preciseX - _0x) * dydx) + _0y);
				dtwo = (((c.preciseX - _0x) * dydx) + _0y);
				double area = ((l.preciseY - d + (c.preciseY - dtwo)) * (l.preciseX - c.preciseX)) / 2;
				sum += area * area;
			}
		} else {
			double dxdy = (end.preciseX - _0x) / (dy);
			double d;
			double dtwo;
			for (int i = startIndex + 1; i <= endIndex; i++) {
				PrecisionPoint l = points.get(i - 1);
				PrecisionPoint c = points.get(i);
				d = (((l.preciseY - _0y) * dxdy) + _0x);
				dtwo = (((c.preciseY - _0y) * dxdy) + _0x);
				double area = ((l.preciseX - d + (c.preciseX - dtwo)) * (l.preciseY - c.preciseY)) / 2;
				sum += area * area;
			}
		}

		return sum;
	}

	/**
	 * Looks up the editor that owns the current viewer's root edit part.
	 */
	private DiagramEditor getDiagram() {
		return DiagramUtils.getEditorOf(getCurrentViewer().getRootEditPart());
	}

	/**
	 * @see org.eclipse.gef.Tool#getCommandName()
	 */
	protected String getCommandName() {
		return EditorMessages.InkTool_0;
	}

	protected String getDebugName() {
		return EditorMessages.InkTool_0;
	}
}
