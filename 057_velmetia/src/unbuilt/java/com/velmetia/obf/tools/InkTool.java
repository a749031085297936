/*
 * Freehand ink tool. A press starts a point list; each drag with the left button paints temporary
 * feedback straight onto the canvas and records the position in model coordinates; the release
 * turns the stroke into an undoable command. On release, the stroke's ends are first compared with
 * the two most recent strokes: if an InkStyle part ends within 30 units, the stroke joins that
 * group, and otherwise a new sketch shape is created and remembered. lastX, lastY, strokePoints
 * and strokes are shared between the mouse handlers, so button-down must come before drag and
 * button-up.
 */
package com.velmetia.obf.tools;

import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagrams.ink.InkPart;
import com.velmetia.diagrams.ink.InkGroup;
import com.velmetia.diagrams.ink.InkStyle;
import com.velmetia.diagrams.util.Located;
import com.velmetia.obf.creation.AbstractSketchCommand;
import com.velmetia.obf.creation.CreateSketchCommand;
import com.velmetia.obf.creation.CreateSketchShapeCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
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

public class InkTool extends AbstractTool
{
    protected Cursor cursor;
    /**
     * Previous mouse position in control pixels, not model coordinates; drag uses it as the start
     * of the feedback line.
     */
    int lastX, lastY;
    /**
     * Model-coordinate points of the stroke in progress, replaced on each button press.
     */
    List<PrecisionPoint> strokePoints;

    @Override
    public void deactivate()
    {
        if (!isActive())
            return;

        super.deactivate();
    }

    protected Cursor createCursor()
    {
        Display display = Display.getDefault();

        ImageData data = DiagramsEditorPlugin.getDefault().getImageRegistry().get("zoominout_source.bmp").getImageData();
        ImageData mask = DiagramsEditorPlugin.getDefault().getImageRegistry().get("zoom_mask.bmp").getImageData();

        cursor = new Cursor(display, data, mask, 0, 0);
        return cursor;
    }

    @Override
    protected boolean handleButtonDown(int button)
    {
        // The capacity of 50 only sizes the list at first; it grows as drag points arrive.
        strokePoints = new ArrayList<PrecisionPoint>(50);

        Point loc = getCurrentInput().getMouseLocation();
        lastX = loc.x;
        lastY = loc.y;
        return true;
    }
    
    /**
     * Converts a control-relative point into model space in place and returns the same object. It
     * first maps the point into the contents figure's coordinates, then divides by the zoom, so
     * (200,100) at zoom 2.0 becomes (100,50).
     */
    private <T extends Translatable> T scaleToModel(T operand)
    {
        FigureCanvas canvas = (FigureCanvas)getCurrentViewer().getControl();
        IFigure contents = canvas.getContents();
        contents.translateToRelative(operand);
        ZoomManager zoomManager = (ZoomManager)getRootModel().getAdapter(ZoomManager.class);
        operand.performScale(1 / zoomManager.getZoom());
        return operand;
    }

    @Override
    protected boolean handleDrag()
    {
        Point loc = getCurrentInput().getMouseLocation();
        PrecisionPoint p = scaleToModel(new PrecisionPoint(loc));

        if (getCurrentInput().isMouseButtonDown(1))
        {
            // The feedback is painted with a temporary GC that is disposed at once. It belongs to
            // no figure and disappears on the next repaint.
            GC gc = new GC(getCurrentViewer().getControl());
            gc.setLineWidth(4);
            gc.setAntialias(SWT.ON);
            gc.drawLine(lastX, lastY, loc.x, loc.y);
            gc.dispose();

            if (null != strokePoints)
            {
                // The first drag also stores the press location, so the stroke starts where the
                // button went down rather than at the first drag event.
                if (strokePoints.isEmpty())
                {
                    strokePoints.add(scaleToModel(new PrecisionPoint(lastX, lastY)));
                }

                strokePoints.add(new PrecisionPoint(p.preciseX, p.preciseY));
            }
        }

        // Updated on every drag, even without the left button, so feedback always continues from
        // the latest position.
        lastX = loc.x;
        lastY = loc.y;
        return true;
    }
    
    /**
     * Groups created by this tool, trimmed to the two newest after each new shape; only these are
     * candidates for joining.
     */
    private final List<InkGroup> strokes = new LinkedList<InkGroup>();

    @Override
    protected boolean handleButtonUp(int button)
    {
        // A click without a drag still yields a two-point stroke, offset by 2 pixels on each axis,
        // so the commands receive points.
        if (strokePoints.size() == 0)
        {
            strokePoints.add(scaleToModel(new PrecisionPoint(lastX, lastY)));
            strokePoints.add(scaleToModel(new PrecisionPoint(lastX + 2, lastY + 2)));
        }
        // Two simplify passes with tolerances 0.005 and then 1.0, followed by one pass whose
        // tolerance is half the larger bounding side of that result.
        List<PrecisionPoint> out = simplify(strokePoints, 0.005, 1.0);
        out = simplify(out, maxDimension(out) / 2);

        InkPart segment = null;
        for (InkGroup item: strokes)
        {
            if (item instanceof InkStyle)
            {
                for (Object segmentObject : item.getParts())
                {
                    InkPart s = (InkPart)segmentObject;
                    PrecisionPoint start = pointAt(s, 0);
                    PrecisionPoint end = pointAt(s, s.getPoints().size() - 1);
                    PrecisionPoint s1 = strokePoints.get(0);
                    PrecisionPoint s2 = strokePoints.get(strokePoints.size() - 1);
                    // The first part with an endpoint within 30 units of either end of the new
                    // stroke, in any pairing, is selected.
                    if (distance(start, s1) <30
                            || distance(start, s2) < 30
                            || distance(end, s1) < 30
                            || distance(end, s2) < 30)
                    {
                        segment = s;
                        break;
                    }
                }
                if (segment != null)
                {
                    // Joins the stroke to the matched group through the command stack, so the
                    // change is undoable. The stroke is not added to strokes.
                    getCurrentViewer().getEditDomain().getCommandStack().execute(
                            new CreateSketchCommand(getRootModel(), item, strokePoints));
                    return true;
                }
            }
        }

        AbstractSketchCommand command = new CreateSketchShapeCommand(getRootModel(), strokePoints);
        getCurrentViewer().getEditDomain().getCommandStack().execute(command);
        // The command's result must be an InkGroup, or this cast fails.
        strokes.add((InkGroup)command.getResult());
        // keep only the two most recent strokes
        for (Iterator<InkGroup> i = strokes.iterator(); strokes.size() > 2; )
        {
            i.next();
            i.remove();
        }
        return true;
    }
    
    private PrecisionPoint pointAt(InkPart s, int pos)
    {
        // Part points are relative to the group's writing area, so adding the area's offset makes
        // them comparable with the stroke points. Without a group, area or offset, the coordinates
        // stay unchanged.
        Located e = (Located)s.getPoints().get(pos);
        double ex = e.getX();
        double ey = e.getY();
        if (s.getGroup() != null && s.getGroup().getWritingArea() != null)
        {
            Located point = s.getGroup().getWritingArea().getOffset();
            if (point != null)
            {
                ex += point.getX();
                ey += point.getY();
            }
        }
        return new PrecisionPoint(ex, ey);
    }

    private double distance(PrecisionPoint p1, PrecisionPoint p2)
    {
        // Euclidean distance; for example, (0,0) to (3,4) gives 5.
        return Math.sqrt(Math.pow(p1.preciseX - p2.preciseX, 2) + Math.pow(p1.preciseY - p2.preciseY, 2));
    }
    
    private int maxDimension(List<PrecisionPoint> strokePoints2)
    {
        // An empty list gives width and height -1, so the result is -1.
        Rectangle rect = boundsOf(strokePoints2);
        return Math.max(rect.width, rect.height);
    }

    private Rectangle boundsOf(List<PrecisionPoint> strokePoints2)
    {
        if (strokePoints2.isEmpty())
            return new Rectangle(0, 0, -1, -1);
        // dx1 and dy1 track the maxima, and dx2 and dy2 the minima. Each starts at the opposite
        // infinity, so the first point sets both.
        double dx1 = Double.NEGATIVE_INFINITY, dx2 = Double.POSITIVE_INFINITY;
        double dy1 = Double.NEGATIVE_INFINITY, dy2 = Double.POSITIVE_INFINITY;
        for (PrecisionPoint item : strokePoints2)
        {
            if (item.preciseX < dx2)
                dx2 = item.preciseX;
            if (item.preciseX > dx1)
                dx1 = item.preciseX;
            if (item.preciseY < dy2)
                dy2 = item.preciseY;
            if (item.preciseY > dy1)
                dy1 = item.preciseY;
        }
        // Coordinates and sizes are truncated to int: points (1.5,2) and (4.9,7) give x 1, y 2,
        // width 3 and height 5.
        return new Rectangle((int)dx2, (int)dy2, (int)(dx1 - dx2), (int)(dy1 - dy2));
    }

    /**
     * Runs one reduction pass per tolerance, each pass taking the previous pass's output; with no
     * tolerances it returns null. Each pass keeps the first point as the anchor and extends a
     * chord to later points until the chord's deviation divided by its squared length exceeds the
     * tolerance. At that point, the last point that still fitted is kept and becomes the new
     * anchor.
     */
    private List<PrecisionPoint> simplify(List<PrecisionPoint> source, double ... angleTollerance)
    {
        List<PrecisionPoint> dest = null;
        for (double angle: angleTollerance)
        {
            dest = new ArrayList<PrecisionPoint>();
            PrecisionPoint ps = null, pe = null;
            int ie = -1;
            for (int i = 0; null != source && i < source.size(); ++i)
            {
                PrecisionPoint p = source.get(i);
                if (null == ps)
                {
                    dest.add(p);
                    ps = p;
                    ie = i;
                }
                else
                {
                    double deviation = deviation(ps, p, source, ie, i);
                    double distance = Math.sqrt((p.preciseX - ps.preciseX) * (p.preciseX - ps.preciseX)
                            + (p.preciseY - ps.preciseY) * (p.preciseY - ps.preciseY));
                    if (deviation / (distance * distance) > angle)
                    {
                        if (null == pe)
                        {
                            pe = p;
                        }
                        dest.add(pe);
                        ps = pe;
                        // indexOf returns the first matching element, which becomes the start of
                        // the next deviation range.
                        ie = source.indexOf(pe);
                        pe = p;
                    }
                    else
                    {
                        pe = p;
                    }

                    // The final point is appended only when it is more than 5 units from the
                    // current anchor and is not the anchor itself, so a short tail is dropped.
                    if (distance > 5 && i == source.size() - 1)
                    {
                        if (ps != p)
                        {
                            dest.add(p);
                        }
                    }
                }
            }
            source = dest;
        }
        return dest;
    }

    /**
     * Sums, for each source segment between start and stop, the squared trapezoid area between
     * that segment and the chord from ps to pe. For a chord (0,0)-(10,0) with middle point (5,2),
     * the two areas are -5 each, so the sum is 25+25=50; simplify divides this by 100 to get 0.5,
     * which is above 0.005 but below 1.0.
     */
    private double deviation(PrecisionPoint ps, PrecisionPoint pe, List<PrecisionPoint> source, int start, int stop)
    {
        double deviation = 0, x = ps.preciseX, y = ps.preciseY;
        double vx = pe.preciseX - x, vy = pe.preciseY - y;
        // A chord with less than half a unit of horizontal extent is measured against y instead,
        // which avoids a steep or infinite slope.
        if (Math.abs(vx) > .5)
        {
            double dydx = (pe.preciseY - y) / vx;
            for (int j = start + 1; j <= stop; ++j)
            {
                PrecisionPoint p1 = source.get(j - 1), p2 = source.get(j);
                double dy1 = dydx * (p1.preciseX - x) + y;
                double dy2 = dydx * (p2.preciseX - x) + y;
                double d = ((p1.preciseY - dy1 + (p2.preciseY - dy2)) * (p1.preciseX - p2.preciseX) / 2);
                deviation += (d * d);
            }
        }
        else
        {
            double dxdy = (pe.preciseX - x) / vy;
            for (int j = start + 1; j <= stop; ++j)
            {
                PrecisionPoint p1 = source.get(j - 1), p2 = source.get(j);
                double dx1 = dxdy * (p1.preciseY - y) + x;
                double dx2 = dxdy * (p2.preciseY - y) + x;
                double d = ((p1.preciseX - dx1 + (p2.preciseX - dx2)) * (p1.preciseY - p2.preciseY) / 2);
                deviation += (d * d);
            }
        }
        return deviation;
    }
    
    private DiagramEditor getRootModel()
    {
        // Finds the editor from the root edit part; scaleToModel uses it to reach the ZoomManager.
        return DiagramUtils.getEditorOf(getCurrentViewer().getRootEditPart());
    }
    
    @Override
    protected String getCommandName()
    {
        return EditorMessages.InkTool_0;
    }
    
    @Override
    protected String getDebugName()
    {
        return EditorMessages.InkTool_0;
    }
}
