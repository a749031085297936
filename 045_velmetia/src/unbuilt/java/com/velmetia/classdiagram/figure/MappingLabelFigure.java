/*
 * A compartment row that shows "source -> target" as three labels in a flow. A second grid column
 * can hold the decoration figure, which setDecorationVisible adds or removes on demand.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.obf.basefigure.AbstractCompartmentFigure;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.SWT;

public class MappingLabelFigure extends AbstractCompartmentFigure {

    private final Label sourceLabel;
    private final Label targetLabel;

    public MappingLabelFigure(GraphicalEditPart owner) {
        super(owner);
        // Two columns of unequal width with no margins: the text flow fills the first column, and
        // the decoration, when shown, sits in the second.
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        setLayoutManager(gridLayout);

        IFigure textFlow = new Figure();
        textFlow.setLayoutManager(new FlowLayout());
        sourceLabel = new Label();
        textFlow.add(sourceLabel);
        textFlow.add(new Label("->"));
        targetLabel = new Label();
        textFlow.add(targetLabel);

        // The text flow grabs all spare space in both directions, which keeps the decoration
        // pushed to the right edge.
        add(textFlow, new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    public void setSourceText(String text) {
        // A null value shows as an empty label instead of being passed to Label.setText.
        this.sourceLabel.setText(text != null? text : "");
    }

    public void setTargetText(String text) {
        this.targetLabel.setText(text != null? text : "");
    }

    public Label getTargetLabel() {
        return targetLabel;
    }

    /**
     * The membership checks make repeated calls with the same flag do nothing, so the decoration
     * is never added twice and never removed when it is absent.
     */
    public void setDecorationVisible(boolean currentVisible) {
        if (currentVisible) {
            if (!getChildren().contains(getDecorationFigure())) {
                // The decoration is aligned to the end horizontally and to the top vertically, and
                // takes no spare space.
                add(getDecorationFigure(), new GridData(SWT.END, SWT.BEGINNING, false, false));
            }
        } else {
            if (getChildren().contains(getDecorationFigure())) {
                remove(getDecorationFigure());
            }
        }
    }

}
