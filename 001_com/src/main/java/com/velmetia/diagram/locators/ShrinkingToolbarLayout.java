/*
 * Lays out children in one row or column like a toolbar, using only visible children when
 * visibility is observed. The size methods add child sizes along the main axis and take the widest
 * child across it. layout gives each child a height between its minimum and preferred, or, with
 * shrinking on and space short, squeezes one child and collapses the rest. The transposer swaps
 * axes in horizontal mode, so height and y always mean the main axis.
 */
package com.velmetia.diagram.locators;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

public class ShrinkingToolbarLayout extends ToolbarLayout {

	private boolean shrinkable = false;
	
	public ShrinkingToolbarLayout() {
	}
	
	public ShrinkingToolbarLayout(boolean horizontal, boolean shrinkable) {
		super(horizontal);
		this.shrinkable = shrinkable;
	}
	
	protected Dimension calculateMinimumSize(IFigure container, int wHint, int hHint)
	{
		Insets insets = container.getInsets();

		// The main-axis hint is dropped, and the cross-axis hint loses the insets but never goes
		// below zero.
		if (isHorizontal())
		{
			wHint = -1;
			if (hHint >= 0)
				hHint = Math.max(0, hHint - insets.getHeight());
		}
		else
		{
			hHint = -1;
			if (wHint >= 0)
				wHint = Math.max(0, wHint - insets.getWidth());
		}

		List children = getVisibleChildren(container);
		Dimension prefSize = computeSize(children, wHint, hHint, false);
		
		// In horizontal mode the transposed width is the real height, which is why the second test
		// compares it with hHint. Each branch measures again using the children's width as the
		// hint.
		if (wHint >= 0 && prefSize.width > wHint)
		{ // Children must wrap
			prefSize = computeSize(children, prefSize.width, hHint, false);
		}
		else if (hHint >= 0 && prefSize.width > hHint)
		{ // Children must wrap
			prefSize = computeSize(children, wHint, prefSize.width, false);
		}
		
		// One spacing goes between each pair of children, so three children with spacing 4 add 8.
		// The max keeps an empty list from subtracting a spacing.
		prefSize.height += Math.max(0, children.size() - 1) * spacing;
		// The size is turned back to real axes, padded by the insets and grown to at least the
		// border's preferred size.
		return transposer.t(prefSize)
		    .expand(insets.getWidth(), insets.getHeight())
		    .union(getBorderPreferredSize(container));
	}

	/**
	 * Returns the children of the container that are visible if 
	 * children are being observed for visibility, otherwise all children.
	 * 	 
	 * @param container The figure whose children are returned
	 * @return The children of the container to be laid out
	 */
	protected final List<IFigure> getVisibleChildren(IFigure container) {
		// Without visibility observation, the container's own child list is returned rather than a
		// copy.
		if (!isObservingVisibility()) {
			return container.getChildren();
		}
		List<IFigure> visible = new ArrayList<IFigure>();
		for (IFigure child : (List<IFigure>)container.getChildren()) {
			if (child.isVisible()) {
				visible.add(child);
			}
		}
		return visible;		
	}
	
	/**
	 * Calculates the preferred or minimum size of the children, when confined to a width or
	 * height of <i>wHint</i> or <i>hHint</i>.
	 */
	private Dimension computeSize(List<IFigure> children, int wHint, int hHint, boolean preferred)
	{
		// Heights add up along the main axis and the width is the widest child's, so an empty list
		// gives 0 by 0.
		int height = 0;
		int width = 0;
		for (int i = 0; i < children.size(); i++) {
			IFigure child = children.get(i);
			Dimension childSize = transposer.t(
			        preferred ? getChildPreferredSize(child, wHint, hHint)
			                  : getChildMinimumSize(child, wHint, hHint));
			height += childSize.height;
			width = Math.max(width, childSize.width);
		}
		return new Dimension(width, height);
	}
	
	protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
		Insets insets = container.getInsets();

		if (isHorizontal())
		{
			wHint = -1;
			if (hHint >= 0)
				hHint = Math.max(0, hHint - insets.getHeight());
		}
		else
		{
			hHint = -1;
			if (wHint >= 0)
				wHint = Math.max(0, wHint - insets.getWidth());
		}

		List<IFigure> children = getVisibleChildren(container);
		Dimension prefSize = computeSize(children, wHint, hHint, true);
		
		if (wHint >= 0 && prefSize.width > wHint)
		{ // Children must wrap
			prefSize = computeSize(children, prefSize.width, hHint, true);
		}
		else if (hHint >= 0 && prefSize.width > hHint)
		{ // Children must wrap
			prefSize = computeSize(children, wHint, prefSize.width, true);
		}
		
		prefSize.height += Math.max(0, children.size() - 1) * spacing;
		return transposer.t(prefSize)
		    .expand(insets.getWidth(), insets.getHeight())
		    .union(getBorderPreferredSize(container));
	}
	
    public void layout(IFigure parent)
    {
        List<IFigure> children = getVisibleChildren(parent);
        int numChildren = children.size();
        // Transposing makes y and height run along the main axis in both orientations.
        Rectangle clientArea = transposer.t(parent.getClientArea());
        int x = clientArea.x;
        int y = clientArea.y;
        int availableHeight = clientArea.height;

        Dimension prefSizes[] = new Dimension[numChildren];
        Dimension minSizes[] = new Dimension[numChildren];

        int wHint = -1;
        int hHint = -1;

        if (isHorizontal()) {
            hHint = parent.getClientArea(Rectangle.SINGLETON).height;
        } else {
            wHint = parent.getClientArea(Rectangle.SINGLETON).width;
        }

        int totalPrefHeight = 0;
        int totalMinHeight = 0;
        int totalPrefWidth = 0;
        for (int i = 0; i < numChildren; i++) {
            IFigure child = children.get(i);
            prefSizes[i] = transposer.t(getChildPreferredSize(child,wHint,hHint));
            minSizes[i] = transposer.t(getChildMinimumSize(child,wHint,hHint));

            totalPrefHeight += (prefSizes[i].height);
            totalMinHeight += (minSizes[i].height);
        }
        totalPrefHeight += (numChildren - 1) * spacing;
        totalMinHeight += (numChildren - 1) * spacing;

        // diffPrefMin is how far all children could shrink from preferred toward minimum.
        // availablePrefMin is how far they must shrink; it never goes past the minimums and is
        // zero when space suffices.
        int diffPrefMin = totalPrefHeight - totalMinHeight;
        int availablePrefMin = totalPrefHeight - Math.max(availableHeight, totalMinHeight);
        if (availablePrefMin < 0) {
            availablePrefMin = 0;
        }

        boolean grabbingSpace = false;
        
        for (int i = 0; i < numChildren; i++)
        {
            int prefSizeHeight = prefSizes[i].height;
            
            int childPrefWidth = prefSizes[i].width;
            int childMinWidth = minSizes[i].width;

            IFigure child = children.get(i);
            Rectangle childBounds = new Rectangle(x, y, childPrefWidth, prefSizeHeight);

            // If the height available shrinks below the preferred size and
            // the shrinking feature is turned on, shrink all (possible) children
            if (availableHeight < totalPrefHeight && shrinkable)
            {
                // availableHeight only falls inside this branch, so the choice made for the first
                // child holds for all. Children that fit keep their preferred size. The first that
                // does not fit but still meets its minimum gets 80% of what is left, and every
                // later child collapses to zero. Example: 100 available, three children preferred
                // 60, minimum 10, no spacing: 60, then 32, then 0.
                if (!grabbingSpace && availableHeight >= 0 &&
                        availableHeight >= minSizes[i].height)
                {
                    if (availableHeight < prefSizeHeight)
                    {
                        childBounds.height = (int)(0.8 * availableHeight);
                        grabbingSpace = true;
                    }
                }
                else
                {
                    availableHeight = -1;
                    childBounds.height = childBounds.width = 0;
                    grabbingSpace = true;
                }

                child.setBounds(transposer.t(childBounds));
                availableHeight -= childBounds.height + spacing;
                y += childBounds.height + spacing;
                continue;
            }

            // Example: preferred total 100, minimum total 60 and 80 available give 40 and 20. A
            // child with preferred 50 and minimum 30 then loses 20 * 20 / 40 = 10 and gets height
            // 40.
            int deltaY = 0;
            if (diffPrefMin != 0)
                deltaY = (prefSizeHeight - minSizes[i].height) *
                    availablePrefMin / diffPrefMin;

            // The width is the preferred width capped by the maximum, or the maximum alone under
            // matchWidth. It is then fitted to the client width but kept at or above the minimum
            // width.
            int maxSizeWidth = Math.min(childPrefWidth,
                    transposer.t(child.getMaximumSize()).width);
            if (matchWidth)
                maxSizeWidth = transposer.t(child.getMaximumSize()).width;
            int size = Math.min(clientArea.width, maxSizeWidth);
            size = Math.max(childMinWidth, size);
            childBounds.width = size;

            int diff = clientArea.width - childBounds.width;
            // Center alignment uses half the spare width and top-left uses none; any other
            // alignment uses all of it, pushing the child to the far side.
            switch (minorAlignment)
            {
                case ALIGN_CENTER:
                    diff /= 2;
                    break;
                case ALIGN_TOPLEFT:
                    diff = 0;
                    break;
            }
            childBounds.x += diff;

            childBounds.height -= deltaY;
            child.setBounds(transposer.t(childBounds));

            // Taking this child's share out of both totals lets later children split what is left
            // in the same proportion.
            availablePrefMin -= deltaY;
            diffPrefMin -= (prefSizeHeight - minSizes[i].height);
            y += childBounds.height + spacing;
        }
        
    }

}
