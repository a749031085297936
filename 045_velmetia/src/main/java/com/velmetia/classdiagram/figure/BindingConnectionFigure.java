/*
 * A polyline connection ending in a white-filled triangle, with a panel at its midpoint that shows
 * a «bind» label followed by a list figure. The add and remove overrides route each child that is
 * not a rotatable decoration into that list, so callers can add items straight to the connection.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.diagram.locators.OffsetConnectionLocator;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.RotatableDecoration;

public class BindingConnectionFigure extends PolylineConnection {


    private final IFigure bindingPanel = new Figure();
    private final IFigure contentFigure = new SeparatedListFigure();
    private final Label bindLabel = new Label("\u00abbind\u00bb");


    public BindingConnectionFigure() {
        PolygonDecoration infoFigure = new PolygonDecoration();
        infoFigure.setBackgroundColor(ColorConstants.white);
        // Scales the default triangle template to 14 pixels long and 12 pixels wide.
        infoFigure.setScale(14, 6);
        setTargetDecoration(infoFigure);

        bindingPanel.setLayoutManager(new FlowLayout());
        bindingPanel.add(bindLabel);
        bindingPanel.add(contentFigure);
        // Calls super.add on purpose: the override below would put the panel inside contentFigure,
        // which is itself inside the panel.
        super.add(bindingPanel, new OffsetConnectionLocator(this, ConnectionLocator.MIDDLE), 1);
    }

    @Override
    public void add(IFigure figure, Object constr, int i) {
        // End decorations, including the one set by setTargetDecoration, must stay direct children
        // so the connection can position them at its ends.
        if (figure instanceof RotatableDecoration){
            super.add(figure, constr, i);
        } else {
            // Every other child goes into the midpoint list, and the constraint and index apply
            // within that list.
            contentFigure.add(figure, constr, i);
        }
    }

    @Override
    public void remove(IFigure figure) {
        if (figure instanceof RotatableDecoration){
            super.remove(figure);
        } else {
            contentFigure.remove(figure);
        }
    }

}
