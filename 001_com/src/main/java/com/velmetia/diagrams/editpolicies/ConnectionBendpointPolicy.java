package com.velmetia.diagrams.editpolicies;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.BendpointRequest;
import org.eclipse.gmf.runtime.gef.ui.internal.editpolicies.LineMode;

import com.velmetia.diagrams.EdgeElement;
import com.velmetia.command.SetBendpointsCommand;
import com.velmetia.diagram.ui.DiagramUtils;

public class ConnectionBendpointPolicy extends LineModeBendpointEditPolicy {

  public ConnectionBendpointPolicy(LineMode _lineMode) {
    super(_lineMode);
  }

  /**
   * Offsets of the bendpoint from the source and target reference points, in connection-relative
   * coordinates. For example, location (100,50), source (40,50) and target (200,90) give (60,0)
   * and (-100,-40).
   */
  private List<Dimension> computeBendpointOffsets(BendpointRequest request) {
    List<Dimension> dimensions=new ArrayList<Dimension>(2);

    // First, get the Point location for this bendpoint
    Point point=request.getLocation();
    Connection conn=getConnection();
    // Translates the request's point in place.
    conn.translateToRelative(point);
    // Then get source anchor and target anchor reference points
    Point referencePoint1=getConnection().getSourceAnchor().getReferencePoint();
    Point referencePoint2=getConnection().getTargetAnchor().getReferencePoint();
    conn.translateToRelative(referencePoint1);
    conn.translateToRelative(referencePoint2);
    // we have bendpoint location and refpoints, so get offsets...
    Dimension diff1=point.getDifference(referencePoint1);
    Dimension diff2=point.getDifference(referencePoint2);
    dimensions.add(diff1);
    dimensions.add(diff2);
    return dimensions;
  }

  /*
   * Creating, moving and deleting a bendpoint all store the connection's points as its feedback
   * shows them, through getBendpointsChangedCommand (the hook of GMF's bendpoint policy, which
   * gives these three commands the same way).
   */
  @Override
  protected Command getCreateBendpointCommand(BendpointRequest request) {
    return getBendpointsChangedCommand(request);
  }

  @Override
  protected Command getMoveBendpointCommand(BendpointRequest request) {
    return getBendpointsChangedCommand(request);
  }

  @Override
  protected Command getDeleteBendpointCommand(BendpointRequest request) {
    return getBendpointsChangedCommand(request);
  }

  protected Command getBendpointsChangedCommand(BendpointRequest request) {
    PointList points=new PointList();
    // Skips the first and last points, which are the anchor ends. Four points yield indices 1 and
    // 2; fewer than three yield an empty list.
    for (int i=1; i<getConnection().getPoints().size()-1; i++) {
      points.addPoint(getConnection().getPoints().getPoint(i));
    }
    return new SetBendpointsCommand(DiagramUtils.getEditorOf(getHost()), (EdgeElement)getHost().getModel(), getConnection(), points, getConnection().getSourceAnchor(), getConnection().getTargetAnchor());
  }

}
