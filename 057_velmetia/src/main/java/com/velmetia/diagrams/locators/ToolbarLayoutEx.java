package com.velmetia.diagrams.locators;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

/**
 * A kind of {@link org.eclipse.draw2d.ToolbarLayout} with an additional
 * propery that shrinks a figure's bounds to fit the space, but only in cases
 * where the container bounds explicitly require it. Stated differently, a
 * figure child can add more items than its client bounds can actually hold
 * where it will simply be clipped.
 * 
 */
public class ToolbarLayoutEx extends ToolbarLayout {
		
	/**
	 * When false, layout always takes the distribution branch and no child is cut to zero.
	 */
	private boolean shrinkToFit = false;
		
	public ToolbarLayoutEx() {
		super();
	}
	
	/**
	 * Construct a toolbar, optionally specifying whether children should both
	 * share the available width. The default vertical alignment will be to top.
	 * <p>
	 * This is appropriate when children have identical heights.
	 * 
	 * @param horizontal
	 *            if <code>true</code>, children oriented horizontally
	 * @param shrinkToFit -
	 *            if <code>true</code>, shrinks children to fit available
	 *            parent space.
	 */
	public ToolbarLayoutEx(boolean horizontal, boolean shrinkToFit) {
		super(horizontal);
		this.shrinkToFit = shrinkToFit;
	}

	/**
	 * @see org.eclipse.draw2d.AbstractHintLayout#calculateMinimumSize(org.eclipse.draw2d.IFigure,
	 *      int, int)
	 */
	@Override
	protected Dimension calculateMinimumSize(IFigure container, int wHint, int hHint) {
		// Insets are removed from the hint across the stack and the hint along it is dropped;
		// results are clamped at 0.
		Insets insets = container.getInsets();
		if (isHorizontal()) {
			wHint = SWT.DEFAULT;
			if (hHint >= 0)
				hHint = Math.max(0, hHint - insets.getHeight());
		} else {
			hHint = SWT.DEFAULT;
			if (wHint >= 0)
				wHint = Math.max(0, wHint - insets.getWidth());
		}

		List<? extends IFigure> children = getLayoutChildren(container);

		// Calculate with the given hints.
		Dimension result = computeSize(children, wHint, hHint, false);

		// If the width exceeds the width hint, calculate again with that width.
		if (wHint >= 0 && result.width > wHint)
			result = computeSize(children, result.width, hHint, false);

		// If the width exceeds the height hint, calculate
		// again with that width as height hint.
		else if (hHint >= 0 && result.width > hHint)
			result = computeSize(children, wHint, result.width, false);

		// One spacing per gap between children: 4 children with spacing 5 add 15; no children add
		// nothing.
		result.height += Math.max(0, children.size() - 1) * spacing;
		// The result is transposed back to real orientation and insets are added. The union with
		// the border's preferred size keeps it at least that large.
		return transposer.t(result).expand(insets.getWidth(), insets.getHeight())
				.union(getBorderPreferredSize(container));
	}
	
	/**
	 * Returns the children to lay out: all children, or only the visible
	 * ones when visibility is observed.
	 * 
	 * @return A list of valid children.
	 */
	protected final List<? extends IFigure> getLayoutChildren(IFigure container) {
		// When visibility is not observed, hidden children are laid out and sized too.
		if (!isObservingVisibility())
			return container.getChildren();

		List<IFigure> visiblechildren = new ArrayList<IFigure>();
		for (IFigure child : (List<? extends IFigure>) container.getChildren())
			if (child.isVisible())
				visiblechildren.add(child);

		return visiblechildren;
	}
	
	/**
	 * Computes the preferred size of ToolbarLayout's container based on the
	 * list of child figures and hints.
	 * 
	 * @param children
	 *            The list of figure children
	 * @param wHint
	 *            Width hint
	 * @param hHint
	 *            Height hint
	 * @param preferred
	 *            If <code>true</code>, uses the children's preferred size;
	 *            otherwise, minimum size is used.
	 * @return The size of Toolbarlayout's container
	 */
	private Dimension computeSize(List<? extends IFigure> children, 
			int wHint, 
			int hHint, 
			boolean preferred) {
		// Works in transposed space: heights add up along the stack and width is the widest child;
		// spacing is left to the callers.
		int width = 0;
		
		int height = 0;
		for (int i = 0; i < children.size(); i++) {
			IFigure f = children.get(i);
			Dimension childSize = transposer.t(preferred ? getChildPreferredSize(f, wHint, hHint) : 
				getChildMinimumSize(f, wHint, hHint));
			height += childSize.height;
			width = Math.max(width, childSize.width);
		}
		return new Dimension(width, height);
	}

	/**
	 * @see org.eclipse.draw2d.AbstractHintLayout#calculatePreferredSize(org.eclipse.draw2d.IFigure,
	 *      int, int)
	 */
	@Override
	protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
		Insets insets = container.getInsets();
		
		if (isHorizontal()) {
			wHint = SWT.DEFAULT;
			if (hHint >= 0)
				hHint = Math.max(0, hHint - insets.getHeight());
		} else {
			hHint = SWT.DEFAULT;
			if (wHint >= 0)
				wHint = Math.max(0, wHint - insets.getWidth());
		}

		List<? extends IFigure> children = getLayoutChildren(container);

		// Calculate with the given hints.
		Dimension result = computeSize(children, wHint, hHint, true);

		// If the width exceeds the width hint, calculate again with that width.
		if (wHint >= 0 && result.width > wHint)
			result = computeSize(children, result.width, hHint, true);

		// If the width exceeds the height hint, calculate
		// again with that width as height hint.
		else if (hHint >= 0 && result.width > hHint)
			result = computeSize(children, wHint, result.width, true);

		result.height += Math.max(0, children.size() - 1) * spacing;
		return transposer.t(result).expand(insets.getWidth(), insets.getHeight())
				.union(getBorderPreferredSize(container));
	}
		
	public void layout(IFigure parent) {
		List<? extends IFigure> children = getLayoutChildren(parent);
		int numChildren = children.size();

		// All arithmetic uses transposed coordinates so one code path serves both orientations;
		// bounds are transposed back in setBounds.
		Rectangle clientArea = transposer.t(parent.getClientArea());

		int x = clientArea.x;
		int y = clientArea.y;
		int parentHeight = clientArea.height;
		Dimension d[] = new Dimension[numChildren];
		Dimension minSizes[] = new Dimension[numChildren];
		// Only the hint across the stack axis is passed to children.
		int wHint = SWT.DEFAULT, hHint = SWT.DEFAULT;
		
		if (isHorizontal())
			hHint = parent.getClientArea(Rectangle.SINGLETON).height;
		else
			wHint = parent.getClientArea(Rectangle.SINGLETON).width;
		int totalHeight = 0;
		int minHeight = 0;

		for (int i = 0; i < numChildren; i++) {
			IFigure child = children.get(i);
			d[i] = transposer.t(getChildPreferredSize(child, wHint, hHint));
			minSizes[i] = transposer.t(getChildMinimumSize(child, wHint, hHint));
			totalHeight += d[i].height;
			minHeight += minSizes[i].height;
		}
		// Counts numChildren - 1 gaps; with no children the totals are negative, but the loops
		// below do nothing.
		totalHeight += (numChildren - 1) * spacing;
		minHeight += (numChildren - 1) * spacing;
		// flexibleHeight is how far children can shrink toward their minimum sizes. excessHeight
		// is the overflow beyond the parent, never more than that flexibility and never below 0.
		int flexibleHeight = totalHeight - minHeight;
		int excessHeight = totalHeight - Math.max(parentHeight, minHeight);
		
		if (excessHeight < 0)
			excessHeight = 0;
		
		boolean isShrunk = false;
		for (int i = 0; i < numChildren; i++) {
			int childHeight = d[i].height;
			int minHeight1 = minSizes[i].height;
			int childWidth = d[i].width;
			int minWidth = minSizes[i].width;
			IFigure child = children.get(i);
			Rectangle cBounds = new Rectangle(x, y, childWidth, childHeight);
			int shrinkHeight = 0;
			
			// parentHeight only changes inside this branch, so the same branch is taken for every
			// child. Children keep their preferred size while they fit. The first one that does
			// not fit, if its minimum fits, gets 80% of the remaining height. Every later child is
			// set to zero size. Example: parent 100, spacing 5, three 40 px children gives heights
			// 40, 40 and 8.
			if (parentHeight<totalHeight && shrinkToFit) {
				if (!isShrunk && parentHeight>=0 && parentHeight>=minHeight1) {
					if (parentHeight < childHeight) {
						cBounds.height = (int)(.8 * parentHeight);
						isShrunk = true;
					}
				} else {
					// -1 fails the parentHeight >= 0 test, so every later child also ends up
					// zero-sized.
					parentHeight = -1;
					cBounds.height = 0;
					cBounds.width = 0;
					isShrunk = true;
				}
				child.setBounds(transposer.t(cBounds));
				parentHeight -= (cBounds.height + spacing);
				y+=(cBounds.height + spacing);
				
			} else {
				if (flexibleHeight != 0)
					shrinkHeight = (childHeight - minHeight1) * excessHeight / flexibleHeight;
				int width = Math.min(childWidth, transposer.t(child.getMaximumSize()).width);
				if (matchWidth)
					width = transposer.t(child.getMaximumSize()).width;
				
				// The minimum width wins over the client width because the max is applied last.
				width = Math.max(minWidth, Math.min(clientArea.width, width));
				cBounds.width = width;
				
				// Bottom-right alignment keeps the full indent, center halves it, and top-left
				// removes it.
				int indent = clientArea.width - width;
				switch (getMinorAlignment()) {
					case ALIGN_TOPLEFT:
						indent = 0;
						break;
					case ALIGN_CENTER:
						indent /= 2;
						break;
				}
				cBounds.x += indent;
				cBounds.height -= shrinkHeight;
				child.setBounds(transposer.t(cBounds));
				excessHeight -= shrinkHeight;
				flexibleHeight -= childHeight - minHeight1;
				y += cBounds.height + spacing;
			}	
		}
	}
}
