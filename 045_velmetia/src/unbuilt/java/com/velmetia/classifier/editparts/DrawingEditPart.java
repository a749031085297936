/*
 * Shows an ink drawing as a node. The container figure uses an XY layout padded by 10 pixels each
 * way and holds one scalable polyline per stroke that has at least two points. Strokes are rebuilt
 * from the model when the figure's child count differs from the stroke count. Each polyline is
 * coloured by a styler that sets both foreground and background to the model colour. The part has
 * no source connections, name label or addressable parts, ignores direct editing, and deletes
 * through a DrawingDeleteCommand for the drawing.
 */
package com.velmetia.classifier.editparts;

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
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.requests.LocationRequest;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.diagrams.DiagramConnection;
import com.velmetia.diagrams.ink.InkDrawing;
import com.velmetia.diagrams.ink.InkStroke;
import com.velmetia.obf.delete.DrawingDeleteCommand;
import com.velmetia.classdiagram.figure.ContainerFigure;
import com.velmetia.classdiagram.figure.ScalablePolyline;
import com.velmetia.obf.parts.AbstractGraphicalEditPart2;
import com.velmetia.diagrams.editparts.AbstractNodeEditPart;
import com.velmetia.obf.util.ChildFactoryType;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.util.FigureStyler;

public class DrawingEditPart extends AbstractGraphicalEditPart2 {
  /**
   * Set by createContainerFigure; addInkPolylines and refreshVisuals both need it to be set first.
   */
  private Figure containerFigure;

  protected ChildFactoryType<? extends AbstractNodeEditPart, ? extends IFigure> createFigureStyleSource() {
    return new FigureStyler<AbstractNodeEditPart, IFigure>() {
      public void applyStyle(AbstractNodeEditPart declaringEditPart, IFigure figure, ConnectionModel model) {
        // The same colour goes to foreground and background, so a polyline's stroke and fill
        // match.
        Color color = DiagramUtils.toSwtColor(model.getColorValue());
        figure.setForegroundColor(color);
        figure.setBackgroundColor(color);
      }

      public void applyStyleToPart(GraphicalEditPart editPart, IFigure figure, ConnectionModel model) {
        applyStyle((AbstractNodeEditPart) editPart, figure, model);
      }
    };
  }

  protected Figure createContainerFigure() {
    containerFigure = new ContainerFigure();
    containerFigure.setLayoutManager(new XYLayout() {
      @Override
      protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
        Dimension preferredSize = super.calculatePreferredSize(container, wHint, hHint);
        // Adds 10 to both width and height: a preferred size of 120x80 from the children becomes
        // 130x90.
        preferredSize.expand(10, 10);
        return preferredSize;
      }
    });

    addInkPolylines();
    return containerFigure;
  }

  private void addInkPolylines() {
    for (Iterator<InkStroke> iterator = getInkDrawing().getStrokes().iterator(); iterator.hasNext();) {
      InkStroke stroke = iterator.next();
      // A single-point stroke is skipped, so the figure can hold fewer children than the model has
      // strokes; in that case the count check in refreshVisuals rebuilds the polylines on every
      // refresh.
      if (stroke.getPoints().size() > 1) {
        Polyline polyline = new ScalablePolyline(stroke.getPoints());
        polyline.setAntialias(SWT.ON);
        figureStyler.style(this, polyline);
        containerFigure.add(polyline);
        // The constraint copies the polyline's own bounds, so the XY layout keeps each stroke
        // where its points place it.
        containerFigure.setConstraint(polyline, new Rectangle(polyline.getBounds()));
      }
    }
  }

  @Override
  protected void refreshVisuals() {
    super.refreshVisuals();
    // Only a change in count triggers a rebuild; a stroke that changes while the count stays the
    // same is not redrawn here.
    if (containerFigure.getChildren().size() != getInkDrawing().getStrokes().size()) {
      containerFigure.removeAll();
      // The size is cleared together with the children before the polylines are rebuilt.
      containerFigure.setSize(0, 0);
      addInkPolylines();
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  protected void refreshEditPartFigures() {
    super.refreshEditPartFigures();
    // A raw cast is needed because getChildren is untyped; every content child is restyled after
    // the inherited refresh.
    for (Figure child : (List<Figure>) (List) getContentFigure().getChildren()) {
      figureStyler.style(this, child);
    }
  }

  private InkDrawing getInkDrawing() {
    return (InkDrawing) getModel();
  }
  @Override
  protected void createEditPolicies() {
    super.createEditPolicies();
    // A null policy replaces whatever the superclass installed under these two roles.
    installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, null);
    installEditPolicy("HighlightNodeEditPolicy", null);
  }

  @Override
  protected List<DiagramConnection> getModelSourceConnections() {
    // A drawing is never a connection source.
    return Collections.emptyList();
  }

  public ElementPart getFigureRole(IFigure figure) {
    return ElementPart.NONE;
  }

  public ElementPart getAnchorAt(Point pt) {
    return ElementPart.NONE;
  }

  public IFigure getFigureForRole(ElementPart contentRole) {
    return null;
  }

  public Figure getPrimaryFigure() {
    return null;
  }

  public void performDirectEdit(LocationRequest req) {
  // Ignore
  }

  public Label getNameLabel() {
    return null;
  }

  public Command createDeleteCommand(GroupRequest req) {
    // The delete label is fixed and not taken from the model.
    return new DrawingDeleteCommand(DiagramUtils.getEditorOf(this), getInkDrawing(), "Delete drawing");
  }

  protected IFigure createNodeFigure() {
    return createContainerFigure();
  }
}
