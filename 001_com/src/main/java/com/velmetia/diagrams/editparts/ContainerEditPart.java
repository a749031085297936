/*
 * Lays out a node as a main figure plus compartment figures and a header separator, and rebuilds
 * that layout whenever a child visual is added or removed. On each such change all compartment
 * figures and separator lines are taken out of the content figure. The header separator goes back
 * at index 1 only when there is compartment content, and then setCompartmentsVisible(false) runs.
 * Compartment parts live in an insertion-ordered map that createCompartments fills on first
 * access. The main figure is created once and is returned as the content figure with a shadow.
 */
package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.CompartmentKind;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editpolicies.ToggleExpandCollapseEditPolicy;
import com.velmetia.obf.figures.AbstractNodeFigure;
import com.velmetia.obf.figures.CollapsibleFigure;
import com.velmetia.obf.figures.SeparatorLine;
import com.velmetia.diagram.ui.AbstractFigureStyler;
import com.velmetia.diagram.ui.CompartmentEditPart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;

/**
 * Node edit part whose main figure holds one collapsible compartment per CompartmentKind. Compartment
 * edit parts are created on first use and disposed on deactivate.
 */
public abstract class ContainerEditPart extends ShadowedEditPart {

    /**
     * Read from the plugin color registry once, when the class loads, and shared by separators of
     * both widths.
     */
    protected static final Color separatorColor =
            DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorCompartmentSeperator");
    private AbstractNodeFigure mainFigure;
    private Map<CompartmentKind, CompartmentEditPart> compartmentEditParts;
    protected SeparatorLine separator;

    @Override
    public Label getNameLabel() {
        return ((AbstractNodeFigure) getContentFigure()).getNameLabel();
    }

    @Override
    protected void addChildVisual(EditPart child, int index) {
        IFigure figure = ((GraphicalEditPart) child).getFigure();
        IFigure parent = getContentPaneFor(child);
        // An index past the current child count appends instead of inserting.
        if (index > parent.getChildren().size()) {
            parent.add(figure);
        } else {
            parent.add(figure, index);
        }
        // The layout is rebuilt after every child change so separators and compartments match the
        // new children.
        refreshFigureChildren();
        refreshVisuals();
    }

    @Override
    protected void removeChildVisual(EditPart child) {
        IFigure figure = ((GraphicalEditPart) child).getFigure();
        IFigure parent = getContentPaneFor(child);
        parent.remove(figure);
        refreshFigureChildren();
        refreshVisuals();
    }

    protected void refreshFigureChildren() {
        removeCompartmentFigures();
        updateCompartments();
    }

    protected void removeCompartmentFigures() {
        IFigure contentPane = getContentFigure();
        List<?> children = contentPane.getChildren();

        for (CompartmentEditPart compartmentEditPart : getCompartments().values()) {
            if (children.contains(compartmentEditPart.getCollapsibleFigure())) {
                contentPane.remove(compartmentEditPart.getCollapsibleFigure());
            }
        }

        // Iterates over a copy because it removes from the live child list. Since
        // createContentFigure makes the content figure the main figure, this also removes the
        // header separator from getSeparator; updateSeparator puts it back.
        for (Iterator<?> it = new ArrayList<>(contentPane.getChildren()).iterator(); it.hasNext();) {
            Object current = it.next();
            if (current instanceof SeparatorLine) {
                contentPane.remove((IFigure) current); // remove the old Separator
            }
        }
    }

    private void updateCompartments() {
        updateSeparator();
        setCompartmentsVisible(false);
    }

    protected abstract void setCompartmentsVisible(boolean visible);

    /**
     * Adds the compartment's figure only if its kind has model children, with a thin separator in
     * front when needSeparator is set. The return value can feed the next call, because an empty
     * compartment passes needSeparator through. Example: for compartments empty, full, full,
     * starting with false, the calls return false, true, true, and only the third gets a
     * separator.
     */
    protected boolean addCompartmentFigure(CompartmentEditPart part, boolean needSeparator) {
        if (!getCompartmentChildren(part.getDiagramPart()).isEmpty()) {
            if (needSeparator) {
                getContentFigure().add(new SeparatorLine(1, separatorColor));
            }
            getContentFigure().add(part.getCollapsibleFigure());
            return true;
        }
        return needSeparator;
    }

    @Override
    protected IFigure createContentFigure() {
        // The lazily built main figure doubles as the content figure; its shadow listener is
        // registered and the shadow added here.
        AbstractNodeFigure main = getMainFigure();
        ShadowFigureListener listener = ensureShadowListener(main);
        main.addFigureListener(listener);
        listener.addShadow();
        return main;
    }

    @Override
    public void deactivate() {
        // Disposes the compartment parts and drops the map, so getCompartments builds fresh ones
        // after reactivation.
        if (compartmentEditParts != null) {
            for (CompartmentEditPart part : compartmentEditParts.values()) {
                part.dispose();
            }
            compartmentEditParts.clear();
            compartmentEditParts = null;
        }
        super.deactivate();
    }

    public void refreshCompartments() {
        for (CompartmentEditPart part : getCompartments().values()) {
            part.refresh();
        }
    }

    /**
     * createCompartments runs after the field is set, so subclasses can fill the map through
     * getCompartments() without recursing. LinkedHashMap keeps their insertion order for every
     * later loop.
     */
    public Map<CompartmentKind, CompartmentEditPart> getCompartments() {
        if (compartmentEditParts == null) {
            compartmentEditParts = new LinkedHashMap<>();
            createCompartments();
        }
        return compartmentEditParts;
    }

    protected abstract void createCompartments();

    /**
     * Matches the collapsible figure by identity; null when no compartment owns it.
     */
    public CompartmentEditPart findCompartmentFor(CollapsibleFigure figure) {
        for (CompartmentEditPart part : getCompartments().values()) {
            if (part.getCollapsibleFigure() == figure) {
                return part;
            }
        }
        return null;
    }

    public SeparatorLine getSeparator() {
        if (separator == null) {
            separator = new SeparatorLine(2, separatorColor);
        }
        return separator;
    }

    /**
     * Index 1 places the separator right after the main figure's first child. It is added or
     * removed only when presence and content disagree, so repeated calls, including those from
     * figure moves, change nothing.
     */
    public void updateSeparator() {
        List<?> children = getMainFigure().getChildren();
        boolean hasCompartmentContent = hasCompartmentContent();
        if (hasCompartmentContent && !children.contains(getSeparator())) {
            getMainFigure().add(getSeparator(), 1);
        } else if (!hasCompartmentContent && children.contains(getSeparator())) {
            getMainFigure().remove(getSeparator());
        }
    }

    /**
     * True as soon as the main figure reports extra height or any compartment has content; the
     * loop stops at the first hit.
     */
    protected boolean hasCompartmentContent() {
        boolean result = getMainFigure().hasExtraHeight();
        if (!result) {
            for (CompartmentEditPart compartmentEditPart : getCompartments().values()) {
                result |= hasContentFor(compartmentEditPart.getDiagramPart());
                if (result) {
                    return result;
                }
            }
        }
        return result;
    }

    protected boolean hasContentFor(CompartmentKind kind) {
        CompartmentEditPart part = getCompartments().get(kind);
        if (part != null) {
            return !part.getCollapsibleFigure().getContentFigure().getChildren().isEmpty();
        }
        // A kind with no compartment part counts as having content.
        return true;
    }

    @Override
    protected void refreshVisuals() {
        super.refreshVisuals();
        // Compartments refresh after the node's own visuals.
        refreshCompartments();
    }

    private final AbstractNodeFigure getMainFigure() {
        if (this.mainFigure == null) {
            this.mainFigure = createMainFigure();
            // Any bounds change of the main figure rechecks whether the separator belongs.
            this.mainFigure.addFigureListener(new FigureListener() {

                public void figureMoved(IFigure source) {
                    updateSeparator();
                }
            });
        }
        return this.mainFigure;
    }

    protected abstract AbstractNodeFigure createMainFigure();

    @Override
    protected AbstractFigureStyler<ContainerEditPart, AbstractNodeFigure> createFigureRefresher() {
        return new ContainerFigureStyler();
    }

    @Override
    protected void createEditPolicies() {
        super.createEditPolicies();

        installEditPolicy("toggleExpandCollapsedState",
                new ToggleExpandCollapseEditPolicy());
    }

    public abstract List<? extends DiagramObject> getCompartmentChildren(CompartmentKind diagramPart);

    public abstract List<? extends DiagramObject> getCompartmentChildren(CompartmentKind diagramPart, boolean test);

}
