package com.velmetia.layout;

import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.layout.LayoutGeometry.Direction;
import com.velmetia.obf.layout.LayoutGeometry.Transform;
import com.velmetia.obf.layout.Path.Shape;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

/**
 * Pairs an original shape with a transformed one; queries and moves act on the transformed shape,
 * and resetTransform rebuilds it from the original.
 */
class TransformedShape {
	private Transform transform;
	private Shape original;
	private Shape transformed;

	protected TransformedShape() {
	}

	TransformedShape(
		final Transform transform,
		final Shape originalShape)
	{
		// The original is checked first, so when both are null the message names originalShape.
		if( originalShape == null) {
			throw new NullPointerException("originalShape was null");
		} else if( transform == null) {
			throw new NullPointerException("modificationMatrix was null");
		}
		original= originalShape;
		this.transform= transform;
		transformed= originalShape.transform(transform.getMatrix());
	}

	Shape getOriginal() {
		return original;
	}

	void resetTransform() {
		transformed.transformFrom(original, transform);
	}

	double distanceFrom(
		int directionComponent,
		Envelope r)
	{
		return distanceFrom(Direction.fromIndex(directionComponent), r);
	}

	void copyFromAll(List shapes) {
		// Shapes are copied in list order, so the last one's geometry stays.
		for( final Iterator it= shapes.iterator(); it.hasNext(); copyFrom((TransformedShape)it.next())) {
		}
	}

	void normalize() {
		transformed.normalize();
	}

	Rectangle2D getFrame() {
		return transformed.getBounds2D();
	}

	double getWidth() {
		return transformed.getMaxX() - transformed.getMinX();
	}

	double getHeight() {
		return transformed.getMaxY() - transformed.getMinY();
	}

	/**
	 * Moves the shape so that its pivot lies at the given coordinates
	 * @param px the desired x coordinate of the pivot
	 * @param py the desired y coordinate of the pivot
	 */
	void placeAt(
		final double px,
		final double py)
	{
		// Example: pivot at (3, 4) and placeAt(10, 10) translate by (7, 6).
		translate(px - getPivotX(), py - getPivotY());
	}

	void translate(
		final double x,
		final double y)
	{
		transformed.translate(x, y);
	}

	double getCenterX() {
		return (transformed.getMaxX() + transformed.getMinX()) * 0.5;
	}

	double getCenterY() {
		return (transformed.getMaxY() + transformed.getMinY()) * 0.5;
	}

	Direction alignBottom(Envelope overlap, double margin) {
		return align(Direction.BOTTOM, overlap, margin, false);
	}

	Direction alignRight(Envelope overlap, double margin) {
		return align(Direction.RIGHT, overlap, margin, false);
	}

	Direction alignLeft(Envelope overlap, double margin) {
		return align(Direction.LEFT, overlap, margin, false);
	}

	Direction alignBottom(Envelope overlap) {
		return align(Direction.BOTTOM, overlap, 0.0, false);
	}

	Direction alignRight(Envelope overlap) {
		return align(Direction.RIGHT, overlap, 0.0, false);
	}

	Direction alignLeft(Envelope overlap) {
		return align(Direction.LEFT, overlap, 0.0, false);
	}

	Direction alignTop(Envelope overlap) {
		return alignTop(overlap, 0.0, false);
	}

	Direction alignTop(Envelope overlap, double margin) {
		return alignTop(overlap, margin, false);
	}

	/**
	 * Align to top of region defined by overlap
	 * @param overlap
	 * @param margin
	 * @param applyMarginOnOverlap if true, the shape is not moved when its distance to overlap is below margin
	 * @return the offset the shape was translated by
	 */
	Direction alignTop(Envelope overlap, double margin, boolean applyMarginOnOverlap) {
		return align(Direction.TOP, overlap, margin, applyMarginOnOverlap);
	}

	void copyFrom(
			final TransformedShape other)
	{
		transformed.copyFrom(other.transformed);
	}

	private Direction align(Direction d, Envelope overlap, double margin, boolean marginizeWhenOverlap) {
		// The applied offset is returned so callers can track the move; Direction.NONE means no
		// move.
		final Direction offset= offset(d, overlap, margin, marginizeWhenOverlap);
		translate(offset.component(0), offset.component(1));
		return offset;
	}

	double bottomOf(final double margin) {
		return getMaxY() + margin;
	}

	double getMaxY() {
		return transformed.getMaxY();
	}

	double rightOf(final double margin) {
		return getMaxX() + margin;
	}

	double getMaxX() {
		return transformed.getMaxX();
	}

	double leftOf(final double margin) {
		return getMinX() - margin;
	}

	double getMinX() {
		return transformed.getMinX();
	}

	double topOf(final double margin) {
		return getMinY() - margin;
	}

	double getMinY() {
		return transformed.getMinY();
	}

	/**
	 * Get the offset along a direction that places this shape separation units away from the overlap Envelope.
	 * @param a the direction the offset is measured along
	 * @param overlap a Envelope object telling where the overlap begins and ends.
	 * @param separation the separation to place between the shape and the overlap Envelope
	 * @param outOfBoundsOnly if true, Direction.NONE is returned when the distance is below separation
	 */
	private Direction offset(final Direction a, final Envelope overlap, final double separation, final boolean outOfBoundsOnly) {
		// Example: distance 12 and separation 5 move the shape 7 along a; distance 3 gives -2,
		// which moves it back unless outOfBoundsOnly returns NONE.
		final double delta= distanceFrom(a, overlap) - separation;
		if( outOfBoundsOnly && delta < 0.0) {
			return Direction.NONE;
		} else {
			return a.times(delta);
		}
	}

	double distanceFrom(
		final Direction a,
		final Envelope r)
	{
		// The operands of distance swap for negative-sign directions, so one call covers both
		// sides.
		return a.getSign() < 0.0 ? r.minGap(rangeOf(a)) :
			rangeOf(a).minGap(r);
	}

	/**
	 * Index mapping is 0 top, 1 right, 2 bottom, 3 left; any other direction, NONE included, falls
	 * to the left range.
	 */
	Envelope rangeOf(final Direction a) {
		if(a.equals(Direction.TOP)) {
			return transformed.getRange(0);
		} else if(a.equals(Direction.RIGHT)) {
			return transformed.getRange(1);
		} else if(a.equals(Direction.BOTTOM)) {
			return transformed.getRange(2);
		} else {
			return transformed.getRange(3);
		}
	}

	Envelope mergeLeft(final Envelope r) {
		return mergeRange(Direction.LEFT, r);
	}

	/**
	 * Extends and returns the caller's range r; growSide instead extends this shape's own range.
	 */
	private Envelope mergeRange(final Direction a, final Envelope r) {
		final Envelope y= rangeOf(a);
		if( a.getSign() < 0.0) {
			r.minWithInPlace(y);
		} else {
			r.maxWithInPlace(y);
		}
		return r;
	}

	Envelope mergeTop(final Envelope r) {
		return mergeRange(Direction.TOP, r);
	}

	Envelope mergeRight(final Envelope r) {
		return mergeRange(Direction.RIGHT, r);
	}

	Envelope mergeBottom(final Envelope r) {
		return mergeRange(Direction.BOTTOM, r);
	}

	void shiftY(final double amount) {
		translate(0, amount);
	}

	void shiftX(final double amount) {
		translate(amount, 0);
	}

	void shiftDown(final double amount) {
		shiftY(amount);
	}

	void shiftUp(final double amount) {
		shiftY(-amount);
	}

	void shiftLeft(final double amount) {
		shiftX(-amount);
	}

	void shiftRight(final double amount) {
		shiftX(amount);
	}

	void growLeft(final Envelope r) {
		growSide(Direction.LEFT, r);
	}

	private void growSide(final Direction a, final Envelope r) {
		final Envelope y= rangeOf(a);
		if( a.getSign() < 0.0) {
			y.minWithInPlace(r);
		} else {
			y.maxWithInPlace(r);
		}
	}

	void growTop(final Envelope r) {
		growSide(Direction.TOP, r);
	}

	void growRight(final Envelope r) {
		growSide(Direction.RIGHT, r);
	}

	void growBottom(final Envelope r) {
		growSide(Direction.BOTTOM, r);
	}

	void setOrigin(double x, double y) {
		this.transformed.setOrigin(x, y);
	}

	double getPivotX() {
		return transformed.getPivotX();
	}

	double getPivotY() {
		return transformed.getPivotY();
	}

	Envelope getRange(int direction) {
		return transformed.getRange(direction);
	}

	/**
	 * Right is grown before left with the same range.
	 */
	void growHorizontal(final Envelope range) {
		growRight(range);
		growLeft(range);
	}

	void growVertical(final Envelope range) {
		growBottom(range);
		growTop(range);
	}

	Rectangle2D getBounds() {		
		return transformed.getBounds();
	}

	double getAnchorX() {
		return transformed.getAnchorX();
	}

	double getAnchorY() {
		return transformed.getAnchorY();
	}

	Transform getTransform() {
		return transform;
	}
}
