package com.velmetia.diagrams.classdiagram.figures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.junit.jupiter.api.Test;

/**
 * The comma-separated list of a template signature or binding: items appended as the edit parts
 * add them, and the first one removed.
 */
class SeparatedListFigureTest {

	@Test
	void appendedItemsKeepTheirOrderAndRemovingTheFirstTakesItsSeparatorAlong() {
		SeparatedListFigure list = new SeparatedListFigure();
		Label a = new Label("a"), b = new Label("b");
		list.add(a);
		list.add(b);
		assertEquals(Arrays.asList(a, b), Arrays.asList(list.getChildren().get(0), list.getChildren().get(2)));
		IFigure separator = (IFigure) list.getChildren().get(1);
		assertEquals(",", ((Label) separator).getText());

		list.remove(a);
		assertEquals(Arrays.asList(b), list.getChildren());
		assertNull(separator.getParent());
	}
}
