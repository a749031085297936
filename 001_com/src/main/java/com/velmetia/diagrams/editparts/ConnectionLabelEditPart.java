/*
 * Label child of an association connection. It shows an arrow-head figure, a name figure and a
 * stereotype box side by side in one container, and stereotype application children go into that
 * box. On refresh, an arrow style from the merged visual style can move the label by changing its
 * locator, and the stereotype tooltip is updated. The reference point is the midpoint of the
 * middle segment of the parent connection. Markers and the UML element are taken from the parent,
 * which must be an AssociationEditPart.
 */
package com.velmetia.diagrams.editparts;

import com.velmetia.diagrams.OperationNode;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.obf.constraintvisuals.ConstraintStyleCache;
import com.velmetia.obf.figures.StereotypeLabelBox;
import com.velmetia.diagram.locators.FixedPointLocator;
import com.velmetia.diagram.locators.PointLocator;
import com.velmetia.diagram.locators.ReferencePointProvider;
import com.velmetia.diagram.locators.ShrinkingToolbarLayout;
import com.velmetia.diagram.locators.SlopeAngleCalculator;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.TooltipUpdater;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.uml2.uml.Element;

public class ConnectionLabelEditPart extends NamedEditPart implements ReferencePointProvider {
	/**
	 * Both figure fields are set only by createContentFigure, so getNameLabel needs that to have
	 * run first.
	 */
	private NameLabelFigure nameFigure;
	private ArrowHeadDecoration lineLabelFigure;

	@Override
	public Label getNameLabel() {
		return nameFigure.getNameLabel();
	}

	private StereotypeLabelBox labelFigure;

	/**
	 * Get the figure which hosts the stereotype application children, creating it on first use.
	 */
	public StereotypeLabelBox getLabelFigure() {
		if (labelFigure == null) {
			labelFigure = new StereotypeLabelBox(true);
		}
		return labelFigure;
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();

		// Without a style cache there is no merged style, so the locator is left untouched.
		ConstraintStyleCache cache = getEditor().getAdapter(ConstraintStyleCache.class);
		VisualStyle mergedStyle = cache == null ? null : cache.mergeStyles(getNamedElement());

		if (mergedStyle != null && mergedStyle.getArrowStyle() != null) {
			Object constraint = getFigureConstraint(getFigure());
			// For a PointLocator the arrow style becomes an offset, and for a FixedPointLocator it
			// becomes the location. Other constraints are left alone. The constraint is set again
			// so the layout picks up the changed locator.
			if (constraint instanceof PointLocator) {
				PointLocator currentWirelocator = (PointLocator) constraint;
				currentWirelocator.setOffset(DiagramUtils.toPrecisionPoint(mergedStyle.getArrowStyle()));
				setLayoutConstraint(this, getFigure(), currentWirelocator);
			} else if (constraint instanceof FixedPointLocator) {
				FixedPointLocator currentlocator = (FixedPointLocator) constraint;
				currentlocator.setLocation(DiagramUtils.toPrecisionPoint(mergedStyle.getArrowStyle()));
				setLayoutConstraint(this, getFigure(), currentlocator);
			}
		}
		// The labelFigure field is filled when createContentFigure calls getLabelFigure.
		TooltipUpdater.updateStereotypeTooltip(DiagramUtils.getEditorOf(this), getConnectionModel(), labelFigure);
	}

	@Override
	protected IFigure createContentFigure() {
		Figure container = new Figure();
		ToolbarLayout layout = new ShrinkingToolbarLayout(true, true);
		layout.setObserveVisibility(true);
		layout.setSpacing(5);
		container.setLayoutManager(layout);
		nameFigure = new NameLabelFigure();
		// Needs the parent to be an AbstractConnectionEditPart with its connection figure already
		// built when this figure is created.
		lineLabelFigure = new ArrowHeadDecoration(new SlopeAngleCalculator(), getConnection());
		container.add(lineLabelFigure);
		container.add(nameFigure);
		container.add(getLabelFigure());
		return container;
	}

	/**
	 * Get the container for showing children of the given edit part: the label figure for a
	 * StereotypeApplicationEditPart child, the content pane for any other child.
	 */
	@Override
	protected IFigure getContentPaneFor(EditPart editPart) {
		if (editPart instanceof StereotypeApplicationEditPart) {
			return getLabelFigure();
		}
		return getContentPane();
	}

	private Connection getConnection() {
		return ((AbstractConnectionEditPart) getParent()).getConnectionFigure();
	}

	@Override
	protected List<DiagramObject> getModelChildren() {
		// Stereotype applications of the parent's link model are appended after the inherited
		// children.
		List modelChildren = super.getModelChildren();
		DiagramUtils.addStereotypeApplications(modelChildren, getConnectionModel());
		return modelChildren;
	}

	private OperationNode getConnectionModel() {
		return (OperationNode) getParent().getModel();
	}

	/**
	 * The connection needs at least two points. For 4 points the middle index is 4/2-1=1, and for
	 * 3 points it is 3/2=1; either way the segment from point 1 to point 2 is used. The sum of its
	 * two ends is scaled by 0.5, so (0,0) and (10,5) give (5,2) after rounding down, and the
	 * result is then made absolute.
	 */
	public Point getReferencePoint() {
		int middleIndex = -1;
		PointList wires = getConnection().getPoints();
		if (wires.size() % 2 == 0) {
			middleIndex = wires.size() / 2 - 1;
		} else {
			middleIndex = wires.size() / 2;
		}
		Point reference = wires.getPoint(middleIndex).getTranslated(wires.getPoint(middleIndex + 1)).scale(0.5);
		getConnection().translateToAbsolute(reference);
		return reference;
	}

	@Override
	protected IStatus[] getStatuses() {
		AssociationEditPart parent = (AssociationEditPart) getParent();
		Element owningElement = parent.getUmlElement();
		// With no owning UML element or no marker manager there are no markers, so the result is
		// empty.
		if (owningElement == null || getMarkerManager() == null) {
			return new IStatus[0];
		}
		Collection markers = getMarkerManager().getMarkers(owningElement);
		// toStatuses is called only when there is at least one marker; otherwise an empty array is
		// returned.
		return markers.isEmpty() ? new IStatus[0] : toStatuses(markers);
	}

	@Override
	public Element getUmlElement() {
		return ((AssociationEditPart) getParent()).getUmlElement();
	}
}
