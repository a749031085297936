/*
 * Places the visible children of a figure one after another along the layout axis, each at its
 * preferred size and separated by the inherited spacing. The axis is horizontal or vertical, as
 * chosen at construction. For horizontal layouts the transposer swaps width and height, so the
 * loops can always reason in vertical terms and the rectangles are transposed back before use.
 */
package com.velmetia.layout;

import com.velmetia.diagram.locators.ShrinkingToolbarLayout;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

public class StackLayout extends ShrinkingToolbarLayout {

	public StackLayout(boolean horizontal) {
		super(horizontal, false);
	}
	
	public void layout(IFigure container) {
		List children = getVisibleChildren(container);
		int i, size = children.size();

		Rectangle r = transposer.t(container.getClientArea());
		int x = r.x;
		int y = r.y;

		int height = r.height;

		Dimension minSizes[] = new Dimension[size];
		Dimension prefSizes[] = new Dimension[size];

		// A value of -1 leaves a hint unset. Only the cross-axis hint is given: the client area's
		// height for horizontal layouts, and its width for vertical ones.
		int wHint = -1;
		int hHint = -1;
		if (isHorizontal())
			hHint = container.getClientArea(Rectangle.SINGLETON).height;
		else
			wHint = container.getClientArea(Rectangle.SINGLETON).width;

		int prefHSum = 0;
		int minHSum = 0;

		IFigure childFig;
		for (i = 0; i < size; i++) {
			childFig = (IFigure) children.get(i);
			prefSizes[i] = transposer.t(getChildPreferredSize(childFig, wHint, hHint));
			minSizes[i] = transposer.t(getChildMinimumSize(childFig, wHint, hHint));
			prefHSum += prefSizes[i].height;
			minHSum += minSizes[i].height;
		} // totalHint is the total space allotted to children

		int totalHint = prefHSum + (size - 1) * spacing;
		int minimum = minHSum + (size - 1) * spacing;
		int diff = totalHint - minimum;
		int widthToShare = totalHint - Math.max(height, minimum);
		if (widthToShare < 0) widthToShare = 0;

		// every child is placed with its preferred size
		for (i = 0; i < size; i++) {
			int toShare = 0;
			int preferredHeight = prefSizes[i].height;
			int minHeight = minSizes[i].height;
			int preferredWidth = prefSizes[i].width;

			// Children that run past the client area still get their full preferred size; nothing
			// here shrinks them.
			Rectangle bounds = new Rectangle(x, y, preferredWidth, preferredHeight);
			((IFigure) children.get(i)).setBounds(transposer.t(bounds));
			widthToShare -= toShare;
			// The next child starts after this one plus the spacing. For example, with y starting
			// at 0, spacing 5 and preferred heights 10, 20 and 30, the children land at 0, 15 and
			// 40.
			y += bounds.height + spacing;
		}
	}

}
