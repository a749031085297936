package com.velmetia.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.layout.LayoutGeometry.Direction;
import com.velmetia.obf.layout.LayoutGeometry.Transform;
import com.velmetia.obf.layout.Path.Shape;

import java.awt.geom.AffineTransform;

import org.junit.jupiter.api.Test;

class TransformedShapeTest {

	private static TransformedShape box(double x, double y, double w, double h, AffineTransform matrix) {
		return new TransformedShape(new Transform(matrix), new Shape(x, y, w, h));
	}

	@Test
	void aShapeAlignedToABorderKeepsTheMarginToIt() {
		TransformedShape shape = box(0, 0, 40, 20, new AffineTransform());
		// the top line of the subtree below: y 100 over x -50..50
		Envelope below = new Envelope(-50, 50, 100);
		Direction moved = shape.alignBottom(below, 10);
		assertEquals(70, moved.component(1), 1e-9);
		assertEquals(90, shape.getMaxY(), 1e-9);
		assertEquals(0, shape.getMinX(), 1e-9);

		// closer than the margin and asked to move only from afar, it stays
		TransformedShape near = box(0, 95, 40, 20, new AffineTransform());
		Envelope above = new Envelope(-50, 50, 100);
		assertEquals(Direction.NONE, near.alignTop(above, 10, true));
		assertEquals(95, near.getMinY(), 1e-9);
	}

	@Test
	void aTurnedShapeIsMovedAndRebuiltFromItsOriginal() {
		// a quarter turn: the 40 x 20 box stands 20 wide and 40 high
		TransformedShape shape = box(0, 0, 40, 20, AffineTransform.getQuadrantRotateInstance(1));
		assertEquals(20, shape.getWidth(), 1e-9);
		assertEquals(40, shape.getHeight(), 1e-9);

		shape.placeAt(100, 100);
		assertEquals(100, shape.getPivotX(), 1e-9);
		// the pivot (the turned top left corner) is the right end of the turned box
		assertEquals(100, shape.getMaxX(), 1e-9);

		shape.resetTransform();
		assertEquals(0, shape.getMaxX(), 1e-9);
		assertEquals(20, shape.getWidth(), 1e-9);
	}

	@Test
	void aCopyTakesTheMovedGeometryOfTheSourceAndLeavesItInPlace() {
		TransformedShape shape = box(0, 0, 40, 20, new AffineTransform());
		TransformedShape source = box(0, 0, 10, 10, new AffineTransform());
		source.translate(100, 50);

		shape.copyFrom(source);
		assertEquals(100, shape.getMinX(), 1e-9);
		assertEquals(50, shape.getMinY(), 1e-9);
		assertEquals(10, shape.getWidth(), 1e-9);
		assertEquals(100, source.getMinX(), 1e-9);
	}
}
