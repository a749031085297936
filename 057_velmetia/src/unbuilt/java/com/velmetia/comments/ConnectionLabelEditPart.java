/*
 * Label that rides on a connection: a container that holds a connection-locator figure, a name
 * figure and a stereotype list, with hidden children taking no space. On refresh, an arrow style
 * from the editor's ConstraintStyleCache moves the label, either by changing the offset of an
 * OffsetLocator or the location of a FixedPointLocator. Its reference point is the midpoint of the
 * connection's middle segment, in absolute coordinates. Stereotype child parts are put into the
 * stereotype list. The element and validation markers are taken from the parent, which must be an
 * AssociationEditPart.
 */
package com.velmetia.comments;

import com.velmetia.diagrams.editparts.NamedEditPart;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.obf.figures.StereotypeListFigure;
import com.velmetia.diagrams.locators.FixedPointLocator;
import com.velmetia.diagrams.locators.OffsetLocator;
import com.velmetia.diagrams.locators.ReferencePointProvider;
import com.velmetia.diagrams.locators.SnappingAngleCalculator;
import com.velmetia.diagrams.locators.ToolbarLayoutEx;
import com.velmetia.obf.constraintvisuals.ConstraintStyleCache;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.util.StereotypeDisplay;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.uml2.uml.Element;

public class ConnectionLabelEditPart
    extends NamedEditPart
    implements ReferencePointProvider {

    /**
     * Assigned in createFigure, so getNameLabel needs the figure to be created first.
     */
    private NameLabelFigure nameFigure;
    private ConnectionLocatorFigure connectionLocatorFigure;
    /**
     * Created once by getStereotypeFigure and shared by createFigure, getContentPaneFor and the
     * stereotype refresh.
     */
    private StereotypeListFigure stereotypeFigure;

    @Override
    public Label getNameLabel() {
        return nameFigure.getNameLabel();
    }

    public StereotypeListFigure getStereotypeFigure() {
        if (stereotypeFigure == null)
            stereotypeFigure = new StereotypeListFigure(true);
        return stereotypeFigure;
    }

    @Override
    protected void refreshVisuals() {
        super.refreshVisuals();
        ConstraintStyleCache tracker = (ConstraintStyleCache) getEditorPart2()
            .getAdapter(ConstraintStyleCache.class);
        VisualStyle style =
            tracker == null ? null : tracker.getStyle(getLabelModel());
        // Without a style or an arrow style, the current locator constraint is kept unchanged.
        if (style != null && style.getArrowStyle() != null) {
            Object constraint = getFigureConstraint(getFigure());
            if (constraint instanceof OffsetLocator) {
                OffsetLocator locator = (OffsetLocator) constraint;
                locator.setOffset(DiagramUtils.toPoint(style.getArrowStyle()));
                // The updated locator is set again as the layout constraint so the parent's layout
                // uses it.
                setLayoutConstraint(this, getFigure(), locator);
            } else if (constraint instanceof FixedPointLocator) {
                FixedPointLocator locator = (FixedPointLocator) constraint;
                locator.setLocation(DiagramUtils.toPoint(style.getArrowStyle()));
                setLayoutConstraint(this, getFigure(), locator);
            }
        }
        // Shows the stereotypes of the parent's connection model in the stereotype list.
        StereotypeDisplay.refresh(
            DiagramUtils.getEditorOf(this), 
            getConnectionModel(), stereotypeFigure);
    }

    @Override
    protected IFigure createFigure() {
        Figure connectionLabelContainer = new Figure();
        ToolbarLayoutEx layout = new ToolbarLayoutEx(true, true);
        layout.setObserveVisibility(true);
        layout.setSpacing(5);
        connectionLabelContainer.setLayoutManager(layout);
        nameFigure = new NameLabelFigure();
       // Needs the parent connection part to be present already, because the locator figure is
       // built around its connection figure.
       connectionLocatorFigure = new ConnectionLocatorFigure(new SnappingAngleCalculator(), getConnection());
        connectionLabelContainer.add(connectionLocatorFigure);
        connectionLabelContainer.add(nameFigure);
        connectionLabelContainer.add(getStereotypeFigure());
        return connectionLabelContainer;
    }

    @Override
    protected IFigure getContentPaneFor(EditPart editpart) {
        // Stereotype children go into the stereotype list; every other child goes into the normal
        // content pane.
        return editpart instanceof StereotypeApplicationEditPart ? getStereotypeFigure()
            : getContentPane();
    }

    private Connection getConnection() {
        return ((AbstractConnectionEditPart) getParent()).getConnectionFigure();
    }

    @Override
    protected List<DiagramObject> getModelChildren() {
        List<DiagramObject> modelChildren = super.getModelChildren();
        // Adds the connection's own children to the list built by the superclass.
        DiagramUtils.addConnectionChildren(
            modelChildren, getConnectionModel());
        return modelChildren;
    }

    private ConnectionModel getConnectionModel() {
        return (ConnectionModel) getParent().getModel();
    }

    @Override
    public Point getReferencePoint() {
        // For an even point count the segment starts at size/2-1, and for an odd count at size/2.
        // With 4 points that is segment 1–2; with 5 points it is segment 2–3; with 2 points it is
        // segment 0–1. At least two points are needed.
        int i = -1;
        PointList list = getConnection().getPoints();
        // midpoint of the middle segment of the connection
        if (list.size() % 2 == 0) {
            i = list.size() / 2 - 1;
        } else {
            i = list.size() / 2;
        }
        // Adds the two points and halves the sum. Example: (0,0) and (10,20) give (5,10).
        Point p =
            list.getPoint(i).getTranslated(list.getPoint(i + 1)).scale(0.5);
        // Converts the midpoint to absolute coordinates in place.
        getConnection().translateToAbsolute(p);
        return p;
    }

    @Override
    protected IStatus[] getValidationStatus() {
        Element element = ((AssociationEditPart) getParent()).getUmlElement();
        // No element, no marker manager, or no markers on the element, gives an empty array
        // rather than null.
        if (element == null || getMarkerManager() == null)
            return new IStatus[0];
        // Markers are looked up for the parent's UML element and turned into statuses by
        // toStatuses.
        Collection statusMark = getMarkerManager().getMarkers(element);
        if (statusMark.isEmpty())
            return new IStatus[0];
        return toStatuses(statusMark);
    }

    @Override
    public Element getElement() {
        return ((AssociationEditPart) getParent()).getUmlElement();
    }

}
