package com.velmetia.diagrams.editpolicies;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.junit.jupiter.api.Test;

class OrthogonalAnchorTest {

	private static IFigure box() {
		IFigure figure = new Figure();
		figure.setBounds(new Rectangle(0, 0, 100, 50));
		return figure;
	}

	@Test
	void locationIsWhereTheLineToTheCentreLeavesTheBox() {
		// The line from (300,75) to the centre (50,25) also meets the extension of the bottom edge
		// at (175,50), nearer to the reference but outside the box.
		Point location = new OrthogonalAnchor(box()).getLocation(new Point(300, 75));
		assertEquals(new Point(100, 35), location);
	}

	@Test
	void orthogonalLocationKeepsTheLastSegmentStraight() {
		// A reference below the box and inside its horizontal span meets the bottom edge straight
		// above it, not at the centre.
		Point location = new OrthogonalAnchor(box()).getOrthogonalLocation(new Point(30, 200));
		assertEquals(new Point(30, 50), location);
	}

	@Test
	void orthogonalLocationOfASlantedLineIsWhereItLeavesTheClass() {
		// The class at (123,119) 104x76, its anchor's reference point on its bottom edge and then on
		// its right edge; the point lies left of and below the class, outside both its spans.
		IFigure figure = new Figure();
		figure.setBounds(new Rectangle(123, 119, 104, 76));
		OrthogonalAnchor bottom = new OrthogonalAnchor(figure, new PrecisionPoint(52, 76));
		assertEquals(new Point(175, 195), bottom.getOrthogonalLocation(new Point(58, 263)));
		OrthogonalAnchor right = new OrthogonalAnchor(figure, new PrecisionPoint(104, 38));
		assertEquals(new Point(166, 195), right.getOrthogonalLocation(new Point(58, 263)));
	}
}
