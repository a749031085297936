/*
 * Connection edit part for a generalization, drawn with a white-filled arrowhead and, when the
 * model says dashed, a dash pattern scaled by the current zoom. Activation registers a listener
 * with the viewer's ZoomManager that hands this part to the refresher on each zoom change.
 * Deactivation unregisters that listener. The model is read as a Dependency, and deletion issues a
 * DeleteCommand for the resolved element.
 */
package com.velmetia.classifier.editparts;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.ZoomListener;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.uml2.uml.Element;

import com.velmetia.diagrams.ConnectionModel;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.parts.ConnectionEditPart3;
import com.velmetia.obf.util.ConnectionDecorationStyle;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.Dependency;

public class GeneralizationEditPart extends ConnectionEditPart3 {
  /**
   * Kept so the decoration created for the connection stays reachable from this part.
   */
  private PolygonDecoration arrowDecoration;
  private ZoomListener zoomListener;

  protected PolylineConnection createConnection() {
    PolylineConnection connection = new PolylineConnection();
    arrowDecoration = new PolygonDecoration();
    arrowDecoration.setBackgroundColor(ColorConstants.white);
    arrowDecoration.setScale(14, 6);
    connection.setTargetDecoration(arrowDecoration);
    return connection;
  }

  public boolean isSelectableConnection() {
    return true;
  }
  public Object getKey() {
    return GeneralizationEditPart.class;
  }

  @Override
  public void activate() {
    ZoomManager zoomManager = (ZoomManager) getViewer().getProperty(ZoomManager.class.toString());
    // The listener is created once and reused across activate and deactivate cycles, so the
    // instance removed in deactivate is the one that was added.
    if (zoomListener == null) {
      zoomListener = new ZoomListener() {

        public void zoomChanged(double zoom) {
          // Passes this part and its refresh target to the refresher on every zoom change.
          refresher.refresh(GeneralizationEditPart.this, getRefreshTarget());
        }
      };
    }
    zoomManager.addZoomListener(zoomListener);
    super.activate();
  }

  protected ConnectionDecorationStyle createDecorationStyle() {
    return new ConnectionDecorationStyle() {
      protected int getArrowLength(ConnectionModel drawingElement) {
        // Dashed generalizations get arrow length 6, solid ones 1.
        return getGeneralizationModel().isDashed() ? 6 : 1;
      }
      @Override
      protected float[] getDashPattern(AbstractConnectionEditPart editPart, PolylineConnection connectionFigure,
          ConnectionModel drawingElement) {
        if (getGeneralizationModel().isDashed()) {
          float zoom = (float) ((ZoomManager) getViewer().getProperty(ZoomManager.class.toString())).getZoom();
          // The pattern scales with zoom: at zoom 1.5 it becomes 15 on and 9 off.
          return new float[] {10 * zoom, 6 * zoom};
        }
        // No pattern for a generalization that is not dashed.
        return null;
      }
    };
  }
  @Override
  public void deactivate() {
    ((ZoomManager) getViewer().getProperty(ZoomManager.class.toString())).removeZoomListener(zoomListener);
    // The listener is removed before superclass deactivation, mirroring activate, which adds it
    // before super.activate.
    super.deactivate();
  }


  public Dependency getGeneralizationModel() {
    return (Dependency) getModel();
  }

  public Command createDeleteCommand(GroupRequest req) {
    final Element element = getModelElement();
    return element == null ? null : new DeleteCommand(DiagramUtils.getEditorOf(this), element,
        Messages.GeneralizationEditPart_0);
  }

  @Override
  public boolean isRoutingEnabled() {
    return true;
  }
}
