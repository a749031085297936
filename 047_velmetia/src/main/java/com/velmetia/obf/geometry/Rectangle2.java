/*
 * Axis-parallel rectangle with its origin in x,y and its width and height kept by Size2.
 * Containment tests are half-open: the origin edges are inside, the far edges are outside.
 * intersects uses strict comparisons, so rectangles that only touch do not intersect. Equality
 * compares all four values exactly, and ordering compares x, then y, then defers to Size2.
 */
package com.velmetia.obf.geometry;

/**
 * A Rectangle2 represents an axis-parallel rectangle.
 * 
 */
public class Rectangle2 extends Size2 implements LabelLayout {

	public final double x;
	public final double y;
	/**
	 * Set by the origin-and-size constructor, otherwise built lazily by origin().
	 */
	private Point cachedOrigin;
	
public Rectangle2() {
        super(0.0f, 0.0f);
        y = x = 0f;
    }

    public Rectangle2(Point origin, Size2 size) {
        super(size.width, size.height);
        this.x = origin.x;
        this.y = origin.y;
        cachedOrigin = origin;
    }

    public Rectangle2(double x, double y, double width, double height) {
        super(width, height);
        this.x = x;
        this.y = y;
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    public final Point origin(){
        // Created on first call; later calls return the same instance.
        if (cachedOrigin == null)
            cachedOrigin = new Point(x, y);

        return cachedOrigin;
    }
    
    public Point center() {
        return new Point(x + 0.5 * width, y + 0.5 * height);
    }

    public final Point getOrigin() {
        return origin();
    }

    // LabelLayout implementation //
    public Rectangle2 asRectangle() {
        return this;
    }

    /**
     * Tests whether a Point lies within rectangle boundaries
     */
    public boolean contains(double px, double py) {
    	// For (0,0,10,10), the point (0,0) is inside but (10,5) is not, because 10-0 < 10 fails.
    	return checkContainment(x, y, width, height, px, py, false);
    }

    public static boolean containsPointHalfOpen(double x, double y,
            							  		double width, double height,
            							  		double px, double py) {
    	return checkContainment(x, y, width, height, px, py, false);
    }
    
    /**
     * When closedCheck is true the far edges count as inside. Offsets from the origin are compared
     * with width and height rather than with x+width.
     */
    public static boolean checkContainment(double x, double y,
            							   double width, double height, 
            							   double px, double py, boolean closedCheck) {
    	if (closedCheck) {
    		return (px >= x &&
                    px - x <= width &&
                    py >= y &&
                    py - y <= height);
    	}
    	
    	return (px >= x &&
                px - x < width &&
                py >= y &&
                py - y < height);
    }
    
    public boolean containsPoint(Point point){
    	return contains(point.x, point.y);
    }
    
    public boolean contains(Point point){
    	return containsPoint(point);
    }

    public boolean contains(Rectangle2 rect){
    	return containsRect(rect);
    }

    public boolean containsRect(Rectangle2 rect){
    	return contains(rect.x, rect.y, rect.width, rect.height);    	
    }
    
    /**
     * Tests whether rectangle boundaries lie within this rectangle
     */
    public boolean contains(double nx, double ny, double nwidth, double nheight) {
    	// Only the origin corner and the far corner are tested, each with the half-open check. A
    	// rectangle therefore does not contain an equal rectangle: for (0,0,10,10), the corner
    	// (10,10) fails.
    	return (contains(nx, ny) && contains(nx + nwidth, ny + nheight));
    }
    
    /**
     * Tests whether specified rectangles intersect.
     */
    public static boolean intersects(Rectangle2 r1, Rectangle2 r2) {    	
    	// Strict comparisons mean an edge shared by (0,0,10,10) and (10,0,5,5) is not an
    	// intersection, because 10 > 10 fails.
    	return (r1.x + r1.width > r2.x
                && r1.y + r1.height > r2.y
                && r1.x < r2.x + r2.width
                && r1.y < r2.y + r2.height);
    }
    
    /**
     *Returns string representation of value 
     */
	public String toString(){    
        return "["+x+','+y+ ','+width+','+height+ ']';
    }    	
 
    public int hashCode() {
        // Mixes the bits of x (shifted right one) and y, then folds the result to 32 bits and XORs
        // it with the Size2 hash shifted left.
        long bits = Double.doubleToLongBits(x) >> 1;
        bits ^= Double.doubleToLongBits(y);
        return super.hashCode()<<1 ^ (int) (bits ^ (bits >> 32));
    }
	
    /**
     * Returns true if this rectangle is equal to some rectangle.
     */
    public boolean equals(Object o){
        if(this==o) return true;
    
        if(!(o instanceof Rectangle2)) return false;

        Rectangle2 r2D = (Rectangle2) o;

        // Exact double comparison, so NaN coordinates never compare equal unless both objects are
        // the same instance.
        return 
        r2D.x      == x &&
        r2D.y      == y &&
        r2D.width  == width &&
        r2D.height == height;
    }
    
    public int compareTo(Object o){
        // A non-Rectangle2 argument raises ClassCastException.
        Rectangle2 r2D = (Rectangle2) o;
    
        if(x < r2D.x) return -1;
        if(x > r2D.x) return 1;
    
        if(y < r2D.y) return -1;
        if(y > r2D.y) return 1;

        return super.compareTo(o);
    }
}
