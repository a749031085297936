/*
 * Figure that holds a stereotype list, then a horizontal row containing the name label. Both
 * children are created on first access by their getters and reused, so the constructor and later
 * callers share the same instances.
 */
package com.velmetia.comments;

import com.velmetia.obf.figures.StereotypeListFigure;
import com.velmetia.diagrams.locators.ToolbarLayoutEx;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;

public class NameLabelFigure extends Figure {

    private Label nameLabel;
    private StereotypeListFigure stereotypeFigure;

    public NameLabelFigure() {
        ToolbarLayout labelLayout = new ToolbarLayoutEx();
        labelLayout.setSpacing(2);
        // With visibility observed, a hidden stereotype list takes no space. Without minor-axis
        // stretching, each child keeps its preferred size across the layout.
        labelLayout.setObserveVisibility(true);
        labelLayout.setStretchMinorAxis(false);
        setLayoutManager(labelLayout);
        add(getStereotypeFigure());
        Figure container = new Figure();
        // Horizontal row with 3 pixels between items, with children centered across the row.
        ToolbarLayout contentLayout = new ToolbarLayout(true);
        contentLayout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
        contentLayout.setSpacing(3);
        container.setLayoutManager(contentLayout);
        container.add(getNameLabel());
        add(container);
    }

    public Label getNameLabel() {
        if (nameLabel == null) {
            nameLabel = new Label();
        }
        return nameLabel;
    }

    public StereotypeListFigure getStereotypeFigure() {
        if (stereotypeFigure == null)
            stereotypeFigure = new StereotypeListFigure(true);
        return stereotypeFigure;
    }

}
