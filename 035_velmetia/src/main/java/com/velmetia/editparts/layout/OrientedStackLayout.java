package com.velmetia.editparts.layout;

import com.velmetia.diagram.locators.ShrinkingToolbarLayout;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

public class OrientedStackLayout extends ShrinkingToolbarLayout {

    /**
     * Constructor
     *
     * @param pHorzFlag true if horizontal
     */
    public OrientedStackLayout(boolean pHorzFlag) {
        super(pHorzFlag, false);
    }

    /**
     * @param parent the parent
     */
    @SuppressWarnings("rawtypes")
    public void layout(IFigure parent) {

        // Get all the children we plan to lay out
        List children = getVisibleChildren(parent);
        // Everything below works in transposed coordinates, so "height" always means the stacking
        // axis and "width" the cross axis.
        int tk = children.size();

        // Build a list of the preferred sizes
        Rectangle area = transposer.t(parent.getClientArea());
        int x = area.x;
        int y = area.y;
        int availHeight = area.height;
        Dimension[] prefSizes = new Dimension[tk];
        Dimension[] minSizes = new Dimension[tk];
        // A hint of -1 leaves that axis unconstrained; only the cross axis is limited, to the
        // client area.
        int wHint = -1;
        int hHint = -1;

        if (isHorizontal()) {
            // SINGLETON is a shared scratch rectangle, so its value is read at once and not kept.
            hHint = parent.getClientArea(Rectangle.SINGLETON).height;
        } else {
            wHint = parent.getClientArea(Rectangle.SINGLETON).width;
        }

        int hContentTot = 0;
        int hMinContentTot = 0;
        int wMaxContent = 0;

        for (int i = 0; i < tk; i++) {
            IFigure child = (IFigure) children.get(i);
            Dimension prefSize = getChildPreferredSize(child, wHint, hHint);
            prefSizes[i] = transposer.t(prefSize);
            minSizes[i] = transposer.t(getChildMinimumSize(child, wHint, hHint));
            hContentTot += prefSizes[i].height;
            hMinContentTot += minSizes[i].height;
        }

        // Account for spacing
        hContentTot += ((tk - 1) * spacing);
        // Spacing sits only between children: 3 children with spacing 5 add 10.
        hMinContentTot += ((tk - 1) * spacing);

        // Size of contents available to give
        int hContentAvail = hContentTot - hMinContentTot;

        // Size of contents to remove
        int hContentToRemove = (hContentTot - Math.max(availHeight, hMinContentTot));
        if (hContentToRemove < 0) {
            hContentToRemove = 0;
        }

        // Place children at their preferred sizes, shrunk toward their minimum sizes when space is short
        for (int i = 0; i < tk; i++) {
            // The child's height, width, preferred sizes
            int hChild = 0;
            int hChildPref = prefSizes[i].height;
            int hChildMin = minSizes[i].height;
            int wChild = prefSizes[i].width;
            if (hContentAvail > 0) {
                hChild = (int) ((long) hContentToRemove * (hChildPref - hChildMin) / hContentAvail);
            }

            // Every child gets its preferred width and its preferred height less its share of the
            // removal, all starting at the same cross-axis offset.
            Rectangle bounds = new Rectangle(x, y, wChild, hChildPref - hChild);
            IFigure child = (IFigure) children.get(i);
            child.setBounds(transposer.t(bounds));

            hContentToRemove -= hChild;
            hContentAvail -= (hChildPref - hChildMin);
            // Advance past this child and one gap. Example: preferred heights 20 and 30 with
            // spacing 5 place the children at y 0 and 25.
            y += (bounds.height + spacing);
        }
    }
}
