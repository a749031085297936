/*
 * Extends a polygon line end so extra point lists are drawn with it, scaled, rotated and moved
 * like the main template. Each setter feeds both the inherited decoration and a private Transform,
 * which transformPoints applies to every added shape for bounds, outlines and fills.
 */
package com.velmetia.obf.arrows;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.geometry.Transform;

public class ScalableDecoration extends PolygonDecoration
{
    /**
     * Mirrors the decoration's own transform; if a setter skipped it, the added shapes would drift
     * from the main polygon.
     */
    private Transform transform;
    private List<PolygonShape> shapes;
    
	public Transform getTransform() 
	{
		if (transform == null)
		{
			transform = new Transform();
		}
		return transform;
	}
	
	private List<PolygonShape> getShapes() 
	{
		if (shapes == null)
		{
			shapes = new ArrayList<PolygonShape>();
		}
		return shapes;
	}

	public void addShape(PolygonShape shape)
	{
		// Erasing first repaints the old area, and clearing bounds makes getBounds take in the new
		// shape.
		erase();
		getShapes().add(shape);
		bounds = null;
		repaint();
	}
	
	public void removeShape(PointList shape)
	{
		erase();
		getShapes().remove(shape);
		bounds = null;
		repaint();
	}
	
	public void setScale(double horizontal, double vertical) 
	{
	    super.setScale(horizontal, vertical);
	    getTransform().setScale(horizontal, vertical);
	}

	public void setRotation(double degrees) 
	{
	    super.setRotation(degrees);
	    getTransform().setRotation(degrees);
	}

	public void setLocation(Point p) 
	{
	    super.setLocation(p);
	    getTransform().setTranslation(p.x,p.y);
	}
	
	public Rectangle getBounds() 
	{
	    if (bounds == null) 
	    {
	        PointList points = getPoints().getCopy();
            for (Iterator<PolygonShape> iterator = getShapes().iterator(); iterator.hasNext();) 
	    	{
	    		PointList shape = iterator.next();
	    		points.addAll(transformPoints(shape));

	    	}
	        // Adds half the line width on each side in integer division, so a line width of 1 adds
	        // nothing.
	        bounds = points.getBounds().getExpanded(lineWidth / 2, lineWidth / 2);
	    }
        return bounds;
	}
	
	private PointList transformPoints(PointList shape) 
	{
        PointList transformed = new PointList();
        for (int i=0; i<shape.size(); i++) 
        {
            // Scales, then rotates, then translates; at scale 8 by 5 the point (-3, -1) becomes
            // (-24, -5) before rotation.
            transformed.addPoint(getTransform().getTransformed(shape.getPoint(i)));
        }
        return transformed;
	}
	
	protected void outlineShape(Graphics graphics) 
	{
		super.outlineShape(graphics);
	    for (PolygonShape shape : getShapes()) 
	    {
	        PointList transformed = transformPoints(shape);
            // Drawn as an open polyline, so a shape's last point is not joined back to its first.
            graphics.drawPolyline(transformed);
	    }
	}

	protected void fillShape(Graphics graphics) 
	{
		super.fillShape(graphics);
	    for (PolygonShape shape : getShapes()) 
	    {
	        // Unfilled shapes are outlined only.
	        if (shape.isFilled())
		    {
	            PointList transformed = transformPoints(shape);
	            graphics.fillPolygon(transformed);
			}
	    }
	}
}
