package com.velmetia.diagram.locators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.draw2d.geometry.Point;
import org.junit.jupiter.api.Test;

class SlopeAngleCalculatorTest {

	@Test
	void steepAndDiagonalLinesKeepTheirDirection() {
		AngleCalculator calculator = new SlopeAngleCalculator();

		assertEquals(Math.atan(10), calculator.calculateAngle(new Point(0, 0), new Point(10, 100)), 1e-9);
		assertEquals(Math.PI * 1.25, calculator.calculateAngle(new Point(0, 0), new Point(-100, -100)), 1e-9);
	}
}
