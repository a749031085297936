/*
 * A compartment figure that stacks a role label above a row holding a "/" separator and the
 * multiplicity label wrapped in a LabelDecorator. The decoration figure can be shown in a second
 * grid column. Each sub-figure is created lazily by its getter, and the constructor builds the
 * tree through those getters, so the instances it adds are the ones the getters later return.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.obf.basefigure.AbstractCompartmentFigure;
import com.velmetia.obf.basefigure.AnnotationFigure;
import com.velmetia.obf.basefigure.ColorableFigure;
import com.velmetia.obf.basefigure.ContentPane;
import com.velmetia.obf.basefigure.LabelDecorator;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.SWT;

public class RoleLabelFigure extends AbstractCompartmentFigure implements ColorableFigure {

    private Label roleLabel;
    private Label multiplicityLabel;
    private ContentPane multiplicityDecorator;
    private Label separatorLabel;


    public RoleLabelFigure(GraphicalEditPart owner) {
        super(owner);

        // Two columns of unequal width with no margins: the role block takes the first column, and
        // the decoration, when shown, takes the second.
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        setLayoutManager(layout);

        IFigure roleAndMultiplicity = new Figure();
        // A vertical flow, with 10 pixels between the role label and the multiplicity row, and
        // with the children centred across the flow.
        FlowLayout flowLayout = new FlowLayout(false);
        flowLayout.setMajorSpacing(10);
        flowLayout.setMinorAlignment(FlowLayout.ALIGN_CENTER);
        roleAndMultiplicity.setLayoutManager(flowLayout);
        roleAndMultiplicity.add(getRoleLabel());

        IFigure multiplicityWithDecoration = new Figure();
        // A horizontal row that holds the separator followed by the multiplicity decorator.
        multiplicityWithDecoration.setLayoutManager(new FlowLayout(true));

        multiplicityWithDecoration.add(getSeparatorLabel());
        // The separator starts hidden and disabled, and nothing in this class makes it visible
        // again.
        getSeparatorLabel().setVisible(false);
        getSeparatorLabel().setEnabled(false);
        multiplicityWithDecoration.add(getMultiplicityDecorator());

        roleAndMultiplicity.add(multiplicityWithDecoration);

        add(roleAndMultiplicity, new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    public Label getMultiplicityLabel() {
        // Created on first use; the constructor's call to getMultiplicityDecorator is what
        // triggers it.
        if (multiplicityLabel == null) {
            this.multiplicityLabel = new Label();
        }
        return multiplicityLabel;
    }

    public ContentPane getMultiplicityDecorator() {
        if (multiplicityDecorator == null) {
            // The decorator wraps whatever multiplicity label is current when it is first built,
            // which happens during construction.
            multiplicityDecorator = new LabelDecorator(getMultiplicityLabel());
        }
        return multiplicityDecorator;
    }

    public Label getSeparatorLabel() {
        if (separatorLabel == null) {
            separatorLabel = new Label("/");
        }
        return separatorLabel;
    }


    public Label getRoleLabel() {
        if (roleLabel == null) {
            this.roleLabel = new Label();
        }
        return roleLabel;
    }

    public void setRoleLabel(Label roleLabel) {
        // Only the field changes; a label already placed in the tree by the constructor stays
        // there.
        this.roleLabel = roleLabel;
    }

    public void setMultiplicityLabel(Label multiplicityLabel) {
        this.multiplicityLabel = multiplicityLabel;
    }

    /**
     * Works like the toggle in other compartment figures: it adds only when absent and removes
     * only when present. The decoration figure is fetched once so that both checks see the same
     * object.
     */
    public void setDecorationVisible(boolean currentVisible) {
        AnnotationFigure decorator = getDecorationFigure();
        if (currentVisible) {
            if (!getChildren().contains(decorator)) {
                add(decorator, new GridData(SWT.END, SWT.BEGINNING, false, false));
            }
        } else {
            if (getChildren().contains(decorator)) {
                remove(decorator);
            }
        }
    }
}
