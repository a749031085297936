/*
 * Shows an InkGroup as a node whose content is a scaling container with one polyline for each ink
 * part that has two or more points. The styler colours each polyline's foreground and background
 * with the style's line colour, and refreshFigure reapplies it to all content children.
 * refreshVisuals rebuilds the polylines whenever their count differs from the part count. The
 * direct-edit and highlight roles are emptied, and the node shows no source connections and no
 * name. Deleting removes the whole InkGroup.
 */
package com.velmetia.obf.editparts;


import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.VisualStyle;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.requests.LocationRequest;
import org.eclipse.swt.graphics.Color;

import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.ink.InkGroup;
import com.velmetia.diagrams.ink.InkPart;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.commands.delete.DeleteModelElementCommand;
import com.velmetia.diagrams.classdiagram.figures.ScalablePolyline;
import com.velmetia.diagrams.classdiagram.figures.ScalingContainerFigure;
import com.velmetia.diagram.ui.AbstractFigureStyler;
import com.velmetia.diagram.ui.ElementFigureStyler;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;

public class PartitionEditPart extends AbstractNodeEditPart {
	/**
	 * Set by createPartsFigure. refreshVisuals and addPolylines use it, so the content figure must
	 * have been created before either runs.
	 */
	private Figure partsFigure;

	@Override
	protected AbstractFigureStyler<? extends AbstractNodeEditPart, ? extends IFigure> createFigureRefresher() {
		return new ElementFigureStyler<AbstractNodeEditPart, IFigure>() {

			@Override
			public void applyPrimaryStyles(AbstractNodeEditPart editPart, IFigure figure,
					VisualStyle context) {
				// Foreground and background both take the line colour, so outline and fill share
				// one colour.
				Color c = DiagramUtils.toSwtColor(context
						.getLineColor());
				figure.setForegroundColor(c);
				figure.setBackgroundColor(c);
			}

			public void refreshColor(GraphicalEditPart part, IFigure figure,
					VisualStyle context) {
				// Colour refreshes go through the same code as the primary styles.
				applyPrimaryStyles((AbstractNodeEditPart) part,
						figure, context);
			}

		};
	}
	
	protected Figure createPartsFigure() {
		this.partsFigure = new ScalingContainerFigure();
		this.partsFigure.setLayoutManager(new XYLayout() {
			@Override
			protected Dimension calculatePreferredSize(IFigure container,
					int wHint, int hHint) {
				Dimension result = super.calculatePreferredSize(container,
						wHint, hHint);
				// Adds 10 to the width and height that XYLayout computes. For example, children
				// reaching 200 by 120 give a preferred size of 210 by 130.
				result.expand(10, 10);
				return result;
			}
		});
		addPolylines();
		return this.partsFigure;
	}
	
	private void addPolylines() {
		for (Iterator iterator = getPartsModel().getParts().iterator(); iterator
				.hasNext();) {
			InkPart next = (InkPart) iterator.next();
			// Parts with zero or one point get no polyline, since a line needs two points.
			if (next.getPoints().size() > 1) {
				Polyline partPoly = new ScalablePolyline(next.getPoints());
				partPoly.setAntialias(1);
				figureRefresher.applyStyles(this, partPoly);
				this.partsFigure.add(partPoly);
				// The constraint is a copy of the polyline's current bounds, so XYLayout keeps it
				// where its points place it.
				this.partsFigure.setConstraint(partPoly, new Rectangle(partPoly
						.getBounds()));
			}
		}
	}
	
	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		// Polylines are rebuilt only when the counts differ. For example, three parts of which one
		// has a single point give two polylines; 2 differs from 3, so the container is cleared,
		// resized to zero and refilled.
		if (this.partsFigure.getChildren().size() != getPartsModel()
				.getParts().size()) {
			this.partsFigure.removeAll();
			this.partsFigure.setSize(0, 0);
			addPolylines();
		}
	}
	
	@Override
	protected void refreshFigure() {
		super.refreshFigure();
		// Each direct child of the content figure is restyled, which covers the polylines added by
		// addPolylines.
		List figures = getContentFigure().getChildren();
		for (Iterator iterator = figures.iterator(); iterator.hasNext();) {
			Figure next = (Figure) iterator.next();
			figureRefresher.applyStyles(this, next);
		}
	}
	
	private InkGroup getPartsModel() {
		return (InkGroup) getModel();
	}
	
	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();

		// Installing null under these roles leaves drawings without the direct-edit and highlight
		// policies that the superclass may install.
		installEditPolicy("DirectEditPolicy", null);
		installEditPolicy("HighlightNodeEditPolicy", null);
	}
	
	@Override
	protected List<EdgeElement> getModelSourceConnections() {
		// A drawing never starts a connection.
		return Collections.emptyList();
	}
	
	/**
	 * The handle, figure, name and direct-edit members all report nothing or do nothing,
	 * consistent with the emptied direct-edit role.
	 */
	public ElementPart getHandleForFigure(IFigure figure) {
		return ElementPart.NONE;
	}
	
	public ElementPart getHandleAt(Point p) {
		return ElementPart.NONE;
	}
	
	public IFigure getFigureForHandle(ElementPart handle) {
		return null;
	}
	
	public Figure getNameFigure() {
		return null;
	}
	
	public void performDirectEdit(LocationRequest req) {}
	
	public Label getNameLabel() {
		return null;
	}
	
	public Command createDeleteCommand(GroupRequest request) {
		// Always returns a command, because the model itself is the InkGroup being deleted.
		return new DeleteModelElementCommand(DiagramUtils.getEditorOf(this),
				getPartsModel(), "Delete drawing");
	}
	
	@Override
	protected IFigure createContentFigure() {
		return createPartsFigure();
	}
}
