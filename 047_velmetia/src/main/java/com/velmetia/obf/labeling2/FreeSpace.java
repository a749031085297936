package com.velmetia.obf.labeling2;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Cursor;
import com.velmetia.obf.graph.PointList;

//Helper structure that stores the bounds and obstacles of a free space
class FreeSpace {
	/** The bounds of the free space */
	public Rectangle2 bounds = null;

	/** A set of obstacles */
	public PointList obstacles = new PointList();

	public boolean flag = false;

	/** The obstacles enlarged by the label size and scaled; label centers may not lie inside them */
	private PointList blocked = new PointList();

	/** The scaled area in which label centers may be placed */
	private Rectangle2 freeRect = null;

	/** True if this free space is an actual possible place for labels */
	private boolean enabled = true;

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Centers of labels of size boxsize go in freeRect and grown obstacles are appended to
	 * blocked, both on the grid given by delta. Each call adds to blocked and does not clear it.
	 */
	void computeFreeRects(Rectangle2 boxsize, double delta)
	{
		double wH = boxsize.getWidth()/2.0;
		double hH = boxsize.getHeight()/2.0;

		// calculate freeRect
		if(bounds!=null) {
			// The label fits, so centers range over bounds shrunk by half the box on each side.
			// Example: bounds x 0, width 100, box width 40 gives centers from x 20, width 60.
			if(boxsize.getWidth()<=bounds.getWidth() && boxsize.getHeight()<=bounds.getHeight()) {
				// can place label inside the free space?
  				freeRect = scaleRect(new Rectangle2(bounds.getX()+wH,
                            						bounds.getY()+hH,
                            						bounds.getWidth()-boxsize.getWidth(),
                            						bounds.getHeight()-boxsize.getHeight()),
                				 	delta, false);
			}
            				// otherwise place the label center on the bottom edge
            	else if(boxsize.getWidth()<=bounds.getWidth()) {
            		freeRect = scaleRect(new Rectangle2(bounds.getX()+wH,
                            						bounds.getY()+bounds.getHeight(),
                            						bounds.getWidth()-boxsize.getWidth(),
                            						0),
                    					delta, false);
			} else if(boxsize.getHeight()<=bounds.getHeight()) {
					// otherwise place the label center on the vertical center line
                	freeRect = scaleRect(new Rectangle2(bounds.getX()+(bounds.getWidth())/2,
                            						bounds.getY()+hH,
                            						0,
                            						bounds.getHeight()-boxsize.getHeight()),
                      						delta, false);
			} else {
            	// Neither dimension fits, so isBlocked() reports true when bounds is set.
            	freeRect = null;
			}
       	}

		//Compute blocked rectangles
		if(obstacles!=null) {
			for(Cursor curs=obstacles.cursor(); curs.ok(); curs.next()) {
				Rectangle2 r2d = (Rectangle2)curs.current();
				// Grows the obstacle by half the label on each side, so a center outside it keeps
				// the whole label clear of the obstacle.
				r2d = new Rectangle2(r2d.getX()-wH, r2d.getY()-hH,
                                   r2d.getWidth()+boxsize.getWidth(), r2d.getHeight()+boxsize.getHeight());
				// Rounded outward so the scaled obstacle still covers every grid cell it touches.
				blocked.add(scaleRect(r2d,delta,true) );
			}
		}
	}

	/** Scales a rectangle by dividing the coordinates by delta; depending on roundUp the rectangle is shrunken/enlarged.
	 * When shrinking, no dimension becomes smaller than 1. */
	static Rectangle2 scaleRect(Rectangle2 r2d, double delta, boolean roundUp)
	{
		if (r2d == null)
			return null;
		// Example with delta 10, x 15, width 42: enlarging gives x 1, width 5+1=6; shrinking gives
		// x 2, width max(1, 4-1)=3.
		if (roundUp)
			return new Rectangle2((int) Math.floor(r2d.x / delta), (int) Math.floor(r2d.y / delta),
                           		  (int) Math.ceil(r2d.width / delta) + 1, (int) Math.ceil(r2d.height / delta) + 1);
		else
			return new Rectangle2((int) Math.ceil(r2d.x / delta), (int) Math.ceil(r2d.y / delta),
                           		  Math.max(1, (int) Math.floor(r2d.width / delta) - 1),
                           		  Math.max(1, (int) Math.floor(r2d.height / delta) - 1));
	}

	boolean isBlocked()
	{
		return(bounds!=null && freeRect == null);
	}

	int freeDiagonal()
	{
        // Integer.MAX_VALUE when no freeRect exists.
        return ((freeRect!=null) ? ((int) Math.ceil(Math.sqrt(freeRect.getWidth() * freeRect.getWidth() + freeRect.getHeight() * freeRect.getHeight()))) : (Integer.MAX_VALUE));
	}

	boolean isFree(Point p)
	{
		if (this.blocked != null) {
			for (Cursor curs = this.blocked.cursor(); curs.ok(); curs.next()) {
				if (FreeSpace.containsPoint(((Rectangle2) curs.current()), p)) {
					return (false);
				}
			}
		}
		// Obstacles are checked first and win. When disabled or without freeRect, any point
		// outside the obstacles counts as free.
		if (this.isEnabled() && this.freeRect != null) {
			return FreeSpace.containsPoint(this.freeRect, p);
		}
		return true;
	}

	private static boolean containsPoint(Rectangle2 r2d, Point p)
	{
		// Edges are inclusive, so a zero-width or zero-height freeRect still contains the points
		// on its line.
		return (p.x >= r2d.x && p.x - r2d.x <= r2d.width && p.y >= r2d.y && p.y - r2d.y <= r2d.height);
	}
}
