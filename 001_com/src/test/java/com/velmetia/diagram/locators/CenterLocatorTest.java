package com.velmetia.diagram.locators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScalableLayeredPane;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.junit.jupiter.api.Test;

class CenterLocatorTest {

	@Test
	void aChildIsCentredOnItsParentAtAZoomOf200Percent() {
		// The diagram zoomed to 200%: a box at (10,10) 40x20 in the zoomed layer, its 10x10 child
		// centred on the box's centre (30,20).
		ScalableLayeredPane zoomed = new ScalableLayeredPane();
		zoomed.setScale(2);
		new Figure().add(zoomed);
		IFigure box = new Figure();
		box.setBounds(new Rectangle(10, 10, 40, 20));
		zoomed.add(box);
		IFigure child = new Figure();
		child.setPreferredSize(new Dimension(10, 10));
		box.add(child);

		new CenterLocator(box).relocate(child);

		assertEquals(new Rectangle(25, 15, 10, 10), child.getBounds());
	}
}
