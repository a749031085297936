/*
 * Updates the visibility and tooltips of the stereotype labels on a node figure. Attribute
 * compartments drive the secondary label from their adornments, and keyword containers drive the
 * primary label from their keywords; one element can be both. A label is hidden when the editor's
 * hide-stereotype-applications filter is active or the element has nothing to show, and a hidden
 * label keeps whatever tooltip it had before.
 */
package com.velmetia.diagram.ui;

import java.util.Iterator;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.Keyword;
import com.velmetia.diagrams.KeywordContainer;
import com.velmetia.diagrams.AttributeCompartment;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.figures.StereotypeLabelBox;
import com.velmetia.obf.figures.StereotypedNodeFigure;
import com.velmetia.obf.filters.FilterManager;

import org.eclipse.draw2d.Label;

public class TooltipUpdater {
    public TooltipUpdater() {
    }

    public static void updateTooltips(DiagramEditor part, DiagramObject element, StereotypedNodeFigure fig) {
        if (element instanceof AttributeCompartment) {
            updateStereotypeTooltip(part, (AttributeCompartment) element, fig.getSecondaryLabel());
        }

        if (element instanceof KeywordContainer) {
            updateKeywordTooltip(part, (KeywordContainer) element, fig.getPrimaryLabel());
        }
    }

    public static void updateKeywordTooltip(DiagramEditor editor, KeywordContainer element, StereotypeLabelBox label) {
        boolean hide = hideStereotypeApplications(editor);
        if (!hide) {
            hide = element.getKeywords().isEmpty();
        }

        label.setVisible(!hide);
        if (!hide) {
            label.refresh();
            // Builds a tooltip such as «a,b» from the keyword strings, with a comma between
            // entries and none after the last one.
            StringBuilder text = new StringBuilder("\u00ab");
            Iterator iter = element.getKeywords().iterator();

            while(iter.hasNext()) {
                Keyword kw = (Keyword) iter.next();
                text.append(kw.getKeyword());
                if (element.getKeywords().indexOf(kw) != element.getKeywords().size() - 1) {
                    text.append(",");
                }
            }

            text.append("\u00bb");
            label.setToolTip(new Label(text.toString()));
        }
    }

    public static void updateStereotypeTooltip(DiagramEditor editor, AttributeCompartment element, StereotypeLabelBox label) {
        boolean hide = hideStereotypeApplications(editor);
        if (!hide) {
            hide = element.getAdornments().isEmpty();
        }

        label.setVisible(!hide);
        if (!hide) {
            label.refresh();
            String text = DiagramUtils.buildStereotypeText(element);
            // A null text clears any earlier tooltip instead of leaving a stale one.
            if (text != null) {
                label.setToolTip(new Label(text));
            } else {
                label.setToolTip(null);
            }
        }
    }

    private static boolean hideStereotypeApplications(DiagramEditor editor) {
        // The editor must supply a FilterManager adapter, since its result is used without a null
        // check.
        FilterManager manager = (FilterManager) editor.getAdapter(FilterManager.class);
        return manager.isFilterActive("com.velmetia.diagrams.editor.filter.hideStereotypeApplications");
    }
}
