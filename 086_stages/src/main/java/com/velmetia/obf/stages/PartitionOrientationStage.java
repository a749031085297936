package com.velmetia.obf.stages;

import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.Direction;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutKeys;
import com.velmetia.labels.LayoutStage;
import com.velmetia.labels.NodeBox;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.geometry.Margins;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.keys.NodeKeys;
import com.velmetia.obf.util.Accessor;
import com.velmetia.obf.util.DataProviders;

import java.awt.Insets;

/**
 * This stage transforms the graph into the configured orientation before the
 * core layout algorithm runs and transforms the result back afterwards.
 * Node centers and sizes, edge points, the port layouts registered under
 * the keys of {@link PortLayoutKeys}, port constraints as well as the node
 * size and insets providers are transformed.
 * Depending on the {@link #getSideFlags() side flags}, the transformation
 * for an orientation additionally mirrors the layout.
 */
public class PartitionOrientationStage extends AbstractLayouter implements LayoutStage {

  DataProvider sourceDp, targetDp, wrappedSourceDP, wrappedTargetDP;

  /**
   * The current orientation.
   */
  private byte orientation;

  /* .-------------------------------------------------------------------------------------------------------
   * | Attributes specific to PartitionOrientationStage. 
   * |-------------------------------------------------------------------------------------------------------
   */
  private int sideFlags = FLIP_HORIZONTAL_FLAG;

  /** Constant with value 0. */
  public static final int ORIENTATION_ORIGINAL = 0;

  /** Constant with value 1. */
  public static final int ORIENTATION_QUARTER_TURN = 1;

  /** Constant with value 2. */
  public static final int ORIENTATION_HALF_TURN = 2;

  /** Side flag that enables mirroring for orientation {@link #ORIENTATION_HALF_TURN}. */
  public static final int FLIP_HORIZONTAL_FLAG = 1 << 2;

  /** Side flag that enables mirroring for orientation {@link #ORIENTATION_QUARTER_TURN}. */
  public static final int FLIP_VERTICAL_FLAG = 1 << 3;

  /** Key under which this stage is registered with the graph during the layout.*/
  private static final String PARTITION_ORIENTATION_KEY = "PARTITION_ORIENTATION_DPKEY";

  /**
   * Creates a new instance of PartitionOrientationStage using the specified
   * layout algorithm as the core layout algorithm.
   * 
   * @param algorithm
   *          The layout algorithm used as the core layout algorithm.
   */
  public PartitionOrientationStage(final LayoutStage algorithm) {
    // The no-argument constructor runs first and leaves the side flags at FLIP_HORIZONTAL_FLAG.
    this();
    setCoreLayouter(algorithm);
    setOrientation((byte) 0);
  }

  /**
   * Creates a new instance of PartitionOrientationStage.
   * 
   * Calling this constructor is equivalent to calling PartitionOrientationStage(
   * {@link #ORIENTATION_ORIGINAL}).
   */
  public PartitionOrientationStage() {
  }

  /**
   * Creates a new instance of PartitionOrientationStage with the specified
   * orientation.
   * 
   * @param orientation
   *          the orientation, one of the values 0 to 3.
   * @see #setOrientation(byte)
   */
  public PartitionOrientationStage(final byte orientation) {
    setOrientation(orientation);
  }

  /**
   * Sets the orientation of the resulting layout.
   * Possible values are:
   * <dl>
   *   <dt>0</dt>
   *   <dd>The layout keeps the orientation of the core layout.</dd>
   *   <dt>1</dt>
   *   <dd>The layout is rotated by a quarter turn.</dd>
   *   <dt>2</dt>
   *   <dd>The layout is turned by 180 degrees.</dd>
   *   <dt>3</dt>
   *   <dd>The layout is rotated by a quarter turn in the other direction.</dd>
   * </dl>
   * @param orientation
   *	      The new orientation value.
   */
  public void setOrientation(final byte orientation) {
    this.orientation = orientation;
  }
  /**
   * @see #setOrientation(byte)
   * @return The current orientation.
   */
  public byte getOrientation() {
    return orientation;
  }
  /**
   * Gets the flags that determine for which orientations the transformation
   * additionally mirrors the layout:
   * flag 1 applies to orientation 0, flag 8 to orientation 1,
   * flag 4 to orientation 2 and flag 2 to orientation 3.
   *
   * @return the side flags.
   *
   * @see #setSideFlags(int)
   */
  public int getSideFlags() {
    return sideFlags;
  }

  /**
   * Sets the side flags.
   * @param sideFlags the flags to set.
   * @see #getSideFlags()
   */
  public void setSideFlags(final int sideFlags) {
    this.sideFlags = sideFlags;
  }

  /* .-------------------------------------------------------------------------------------------------------
   * | Public methods of PartitionOrientationStage.
   * |-------------------------------------------------------------------------------------------------------
   */

  /**
   * Determines whether the current orientation swaps x- and y-coordinates,
   * i.e., whether node width and height have to be 
   * transposed before and after the core layout run.
   */
  public boolean swapsDimensions() {
    // Only orientations 1 and 3 exchange the axes; 0 and 2 keep width and height.
    return orientation == ORIENTATION_QUARTER_TURN || orientation == 3;
  }

  /**
   * Returns whether the core layout algorithm can lay out the given graph.
   */
  public boolean canLayout(final GraphLayoutBase graph) {
    return canLayoutCore(graph);
  }

  /**
   * The stage stays registered under PARTITION_ORIENTATION_KEY from the start of this method until
   * the final removal.
   */
  public void doLayout(final GraphLayoutBase graph) {
    // register this stage with the graph for the duration of the layout
    graph.addDataProvider(PARTITION_ORIENTATION_KEY, DataProviders.createConstant(this));

    // The same transformer instance is handed to the hook before and after the layout.
    final PointTransformer pFlipper = new PointTransformer();
    final com.velmetia.obf.hooks.LayoutHook hook = com.velmetia.obf.hooks.LayoutHook.forGraph(graph);
    if (hook != null) {
      hook.beforeLayout(this, pFlipper);
    }

    // Preprocessing runs even without a core layout, and postprocessing then reverses it, so the
    // graph ends where it started.
    preprocess(graph);

    // only apply the core layout algorithm if it has been set.
    if (getCoreLayouter() != null) {
      // apply algorithm
      doLayoutCore(graph);
    }

    postprocess(graph);

    if (hook != null) {
      hook.afterLayout(this, pFlipper);
    }
    graph.removeDataProvider(PARTITION_ORIENTATION_KEY);
  }

  /**
   * Determines whether the {@link #getSideFlags() side flag} of the given orientation is set.
   * @return <code>true</code> if the transformation for the given orientation mirrors the layout,
   * <code>false</code> otherwise.
   * @see #getSideFlags()
   */
  public boolean isFlagSet(byte orientation) {
    // Flag 1 covers orientation 0, 8 covers 1, 4 covers 2 and 2 covers 3. With the default flags
    // (4) only orientation 2 is mirrored. Values outside 0 to 3 are never mirrored.
    switch (orientation) {
      case ORIENTATION_ORIGINAL:
        return (1 & sideFlags) != 0;
      case ORIENTATION_QUARTER_TURN:
        return (FLIP_VERTICAL_FLAG & sideFlags) != 0;
      case ORIENTATION_HALF_TURN:
        return (FLIP_HORIZONTAL_FLAG & sideFlags) != 0;
      case 3:
        return (2 & sideFlags) != 0;
      default:
        return false;
    }
  }

  /**
   * Centers and edge points are moved into the rotated frame before the wrappers are installed, so
   * the core layout sees geometry and providers in the same orientation.
   */
  protected void preprocess(final GraphLayoutBase graph) {
    applyForwardNodeTransform(graph);
    applyForwardEdgePoints(graph);
    wrapPortProviders(graph);
    forwardPorts(graph);
    // install wrappers that rotate the insets and sizes delivered to the core layout
    wrapInsetsProvider(graph);
    wrapSizeProvider(graph);
  }

  /**
   * Non-Size2 values pass through the wrapper unchanged; see DimensionMapper.
   */
  private void wrapSizeProvider(final GraphLayoutBase graph) {
	  final DataProvider sizeDP = graph.getDataProvider(NodeKeys.SIZE_DPKEY);
    if (sizeDP != null) {
      final DimensionMapper sizeDPWrapper = new DimensionMapper(sizeDP);
      graph.addDataProvider(NodeKeys.SIZE_DPKEY, sizeDPWrapper);
    }
  }

  /**
   * The cast requires that the provider under SIZE_DPKEY is still the wrapper installed by
   * wrapSizeProvider.
   */
  private void unwrapSizeProvider(final GraphLayoutBase graph) {
	  final DataProvider sizeDP = graph.getDataProvider(NodeKeys.SIZE_DPKEY);
    if (sizeDP != null) {
      final DataProvider decorated = ((DimensionMapper) sizeDP).provider;
      graph.removeDataProvider(NodeKeys.SIZE_DPKEY);
      graph.addDataProvider(NodeKeys.SIZE_DPKEY, decorated);
    }
  }

  /**
   * The wrapper is installed only when NodeKeySupport reports the graph as active;
   * unwrapInsetsProvider restores the provider under the same condition.
   */
  private void wrapInsetsProvider(final GraphLayoutBase graph) {
	  final DataProvider insetsDP = graph.getDataProvider(NodeKeys.INSETS_DPKEY);
    if (com.velmetia.obf.keys.NodeKeySupport.isActive(graph) && insetsDP != null) {
      final InsetsMapper insetsDPWrapper = new InsetsMapper(insetsDP);
      graph.addDataProvider(NodeKeys.INSETS_DPKEY, insetsDPWrapper);
    }
  }

  /**
   * The instanceof check restores the original provider only if it is still the wrapper installed
   * by wrapInsetsProvider.
   */
  private void unwrapInsetsProvider(final GraphLayoutBase graph) {
	  DataProvider insetsDP = graph.getDataProvider(NodeKeys.INSETS_DPKEY);
      if (com.velmetia.obf.keys.NodeKeySupport.isActive(graph) && insetsDP instanceof InsetsMapper) {
      final DataProvider decorated = ((InsetsMapper) insetsDP).provider;
      graph.removeDataProvider(NodeKeys.INSETS_DPKEY);
      graph.addDataProvider(NodeKeys.INSETS_DPKEY, decorated);
    }
  }

  private void applyForwardNodeTransform(final GraphLayoutBase graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // The center is read before the size swap and set afterwards, so the node ends at the
      // rotated center whatever the swap does to its location.
      final Point position = graph.getCenter(nc.node());
      if (swapsDimensions()) {
    	  final NodeBox box = graph.getNodeLayout(nc.node());
        // Swapping width and height is its own inverse, so the reverse transform uses the same
        // step.
        box.setSize(box.getHeight(), box.getWidth());
      }
      graph.setCenter(nc.node(), rotatePoint(position));
    }
  }

  /**
   * Runs the steps of preprocess in the same order, using unrotatePoint and restoring the original
   * providers.
   */
  protected void postprocess(final GraphLayoutBase graph) {
    applyReverseNodeTransform(graph);
    applyReverseEdgePoints(graph);
    unwrapPortProviders(graph);
    reversePorts(graph);
    unwrapInsetsProvider(graph);
    unwrapSizeProvider(graph);
  }

  private void applyReverseNodeTransform(final GraphLayoutBase graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Point position = graph.getCenter(nc.node());
      if (swapsDimensions()) {
    	  final NodeBox box = graph.getNodeLayout(nc.node());
        box.setSize(box.getHeight(), box.getWidth());
      }
      // For orientation 1 without mirroring, a center moved from (10, 20) to (-20, 10) before the
      // layout comes back to (10, 20) here.
      graph.setCenter(nc.node(), unrotatePoint(position));
    }
  }

  private void applyReverseEdgePoints(final GraphLayoutBase graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
    	final EdgeLayout localES = graph.getEdgeLayout(ec.edge());
    	localES.setSourcePoint(unrotatePoint(localES.getSourcePoint()));
    	localES.setTargetPoint(unrotatePoint(localES.getTargetPoint()));
      // Bends are rewritten in place by index; the source and target points are set separately
      // above.
      for (int i = 0; i < localES.pointCount(); i++) {
        final Point bp = unrotatePoint(localES.getPoint(i));
        localES.setPoint(i, bp.getX(), bp.getY());
      }
    }
  }

  private void applyForwardEdgePoints(final GraphLayoutBase graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
    	final EdgeLayout localES = graph.getEdgeLayout(ec.edge());
      localES.setSourcePoint(rotatePoint(localES.getSourcePoint()));
      localES.setTargetPoint(rotatePoint(localES.getTargetPoint()));
      for (int i = 0; i < localES.pointCount(); i++) {
        final Point bp = rotatePoint(localES.getPoint(i));
        localES.setPoint(i, bp.getX(), bp.getY());
      }
    }
  }

  /* .-------------------------------------------------------------------------------------------------------
   * | Point and edge path transformation methods for pre- and postprocessing steps.
   * '-------------------------------------------------------------------------------------------------------
   */

  /**
   * Transforms the specified point using the current orientation.
   * @param point the point to transform.
   * @param sourceRotated <code>true</code> to apply {@link #rotatePoint(Point)},
   * <code>false</code> to apply {@link #unrotatePoint(Point)}.
   * @return the transformed point.
   * @see #isFlagSet(byte)
   */
  protected Point transformPoint(final Point point, final boolean sourceRotated) {
    // forwardPorts passes true and reversePorts passes false, so the same code serves both
    // directions.
    return sourceRotated ? rotatePoint(point) : unrotatePoint(point);
  }

  /**
   * Transforms the point into the current orientation, mirroring it
   * if the side flag of the orientation is set.
   * @see #isFlagSet(byte)
   */
  protected Point rotatePoint(final Point point) {
    // Each mirrored mapping is its own inverse, e.g. orientation 2 maps (3, 5) to (3, -5) and
    // back. This is why unrotatePoint uses the same formulas in this branch.
    if (isFlagSet(this.orientation)) {
      switch (this.orientation) {
        case ORIENTATION_ORIGINAL:
          return new Point(-point.x, point.y);
        case ORIENTATION_QUARTER_TURN:
          return new Point(point.getY(), point.getX());
        case ORIENTATION_HALF_TURN:
          return new Point(point.getX(), -point.getY());
        case 3:
          return new Point(-point.getY(), -point.getX());
        default:
          return point;
      }
    } else {
      // Without mirroring these are rotations: orientation 1 maps (x, y) to (-y, x), 2 negates
      // both coordinates and 3 maps (x, y) to (y, -x).
      switch (this.orientation) {
        case ORIENTATION_ORIGINAL:
          return point;
        case ORIENTATION_QUARTER_TURN:
          return new Point(-point.getY(), point.getX());
        case ORIENTATION_HALF_TURN:
          return new Point(-point.getX(), -point.getY());
        case 3:
          return new Point(point.getY(), -point.getX());
      }
    }
    // Reached only for orientations outside 0 to 3 when no flag applies; the point is returned
    // unchanged.
    return point;
  }

  /**
   * Returns the inverse of {@link #rotatePoint(Point)}.
   */
  protected Point unrotatePoint(final Point point) {
	  if (isFlagSet(this.orientation)) {
	      switch (this.orientation) {
	        case ORIENTATION_ORIGINAL:
	          return new Point(-point.x, point.y);
	        case ORIENTATION_QUARTER_TURN:
	          return new Point(point.getY(), point.getX());
	        case ORIENTATION_HALF_TURN:
	          return new Point(point.getX(), -point.getY());
	        case 3:
	          return new Point(-point.getY(), -point.getX());
	        default:
	          return point;
	      }
	    } else {
	      // Each case reverses the matching case of rotatePoint, e.g. orientation 3 turns (4, -1)
	      // back into (1, 4).
	      switch (this.orientation) {
	        case ORIENTATION_ORIGINAL:
	          return point;
	        case ORIENTATION_QUARTER_TURN:
	          return new Point(point.getY(), -point.getX());
	        case ORIENTATION_HALF_TURN:
	          return new Point(-point.getX(), -point.getY());
	        case 3:
	          return new Point(-point.getY(), point.getX());
	      }
	    }
	    return point;
  }

  /* .-------------------------------------------------------------------------------------------------------
   * | Postprocessing ports. 
   * '-------------------------------------------------------------------------------------------------------
   */

  private void unwrapPortProviders(final GraphLayoutBase graph) {
    // The originals are put back and the fields cleared, so a later run wraps the providers from
    // scratch. A key that had no provider never received a wrapper, so there is nothing to
    // restore.
    if (sourceDp != null) {
      graph.addDataProvider(LayoutKeys.SOURCE_PORT_KEY, sourceDp);
      sourceDp = null;
      wrappedSourceDP = null;
    }
    if (targetDp != null) {
      graph.addDataProvider(LayoutKeys.TARGET_PORT_KEY, targetDp);
      targetDp = null;
      wrappedTargetDP = null;
    }
  }

  private void reversePorts(final GraphLayoutBase graph) {
    transformPorts(graph, false);
  }

  private void wrapPortProviders(final GraphLayoutBase graph) {
    // The originals are stored before the wrappers replace them; unwrapPortProviders depends on
    // these fields.
    sourceDp = graph.getDataProvider(LayoutKeys.SOURCE_PORT_KEY);
    if (sourceDp != null) {
      wrappedSourceDP = new SideMapper(sourceDp);
      graph.addDataProvider(LayoutKeys.SOURCE_PORT_KEY, wrappedSourceDP);
    }
    targetDp = graph.getDataProvider(LayoutKeys.TARGET_PORT_KEY);
    if (targetDp != null) {
      wrappedTargetDP = new SideMapper(targetDp);
      graph.addDataProvider(LayoutKeys.TARGET_PORT_KEY, wrappedTargetDP);
    }
  }

  private void forwardPorts(final GraphLayoutBase graph) {
    transformPorts(graph, true);
  }

  private void transformPorts(final GraphLayoutBase graph, final boolean origWrb) {
    // Node ports only have their location moved; edge ports also have their placement bits
    // remapped.
    DataProvider dp = graph.getDataProvider(PortLayoutKeys.NODE_PORT_LAYOUTS_DPKEY);
    if (dp != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final PortLayout[] ports = (PortLayout[]) dp.get(nc.node());
        if (ports != null && ports.length > 0) {
          for (int i = 0; i < ports.length; i++) {
            transformPortLocation(ports[i], origWrb);
          }
        }
      }
    }
    dp = graph.getDataProvider(PortLayoutKeys.EDGE_PORT_LAYOUTS_DPKEY);
    if (dp != null) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        final PortLayout[] ports = (PortLayout[]) dp.get(ec.edge());
        if (ports != null) {
          for (int i = 0; i < ports.length; i++) {
            transformPortLocationAndSide(ports[i], origWrb);
          }
        }
      }
    }
  }

  private void transformPortLocation(final PortLayout p, final boolean origWrb) {
    // The port's center is transformed and its size kept. For orientation 1 without mirroring, a
    // 4x2 port at (0, 0) has its center (2, 1) moved to (-1, 2), so its new location is (-3, 1).
    final Point absCenter = transformPoint(
            new Point(p.getX() + p.getWidth() / 2d, p.getY() + p.getHeight() / 2d),
            origWrb);
    // The anchor offset is relative, so it is transformed on its own rather than derived from the
    // absolute center.
    final Point relLoc = transformPoint(
            new Point(p.getAnchor().getOffsetX(), p.getAnchor().getOffsetY()),
            origWrb);
    p.getAnchor().setOffset(relLoc.x, relLoc.y);
    p.setLocation(absCenter.getX() - p.getWidth() / 2d, absCenter.getY() - p.getHeight() / 2d);

  }

  private void transformPortLocationAndSide(final PortLayout p, final boolean origWrb) {
    final Point absCenter = transformPoint(
            new Point(p.getX() + p.getWidth() / 2d, p.getY() + p.getHeight() / 2d),
            origWrb);
    final Point relLoc = transformPoint(
            new Point(p.getAnchor().getOffsetX(), p.getAnchor().getOffsetY()),
            origWrb);
    p.getAnchor().setOffset(relLoc.x, relLoc.y);
    final boolean currentFlip = isFlagSet(orientation);
    p.setLocation(absCenter.getX() - p.getWidth() / 2d, absCenter.getY() - p.getHeight() / 2d);
    // Placement bits are remapped only when the orientation mirrors the layout. Because the
    // mapping is its own inverse, the forward and reverse passes use the same code.
    if (currentFlip) {
      // keep the low bits, keep bit 8 and swap bits 16 and 32
      int side = p.getPlacement() & 7;
      // Only bits 0 to 5 survive, e.g. placement 19 (16 + 3) becomes 35 (32 + 3).
      int hvFlip = p.getPlacement() & 56;
      if ((hvFlip & 8) != 0) {
        side |= 8;
      }
      if ((hvFlip & 16) != 0) {
        side |= 32;
      }
      if ((hvFlip & 32) != 0) {
        side |= 16;
      }
      p.setPlacement((byte) side);
    }
  }
  /* .-------------------------------------------------------------------------------------------------------
   * | Convenience method for mapping insets under the current rotation. 
   * '-------------------------------------------------------------------------------------------------------
   */
  /**
   * Returns rotated <code>Insets</code> as <code>Margins</code>, transformed
   * according to the current orientation and side flags.
   * See {@link Margins#valueOf(Object)} for converting values to <code>Margins</code>.
   * @param insets the insets to rotate.
   * @return the rotated insets.
   */
  public Margins rotateInsets(final Insets insets) {
    // The Insets are converted to Margins first, so both types follow one rule set.
    return rotateMargins(new Margins(insets));
  }

  /**
   * Same as {@link #rotateInsets(Insets)} for <code>Margins</code>.
   * @param margins the margins to rotate.
   * @return the rotated margins.
   */
  public Margins rotateMargins(final Margins margins) {
    // In the mirrored branch, orientation 0 and any value outside 1 to 3 get a new Margins in
    // unchanged field order.
    if (isFlagSet(this.orientation)) {
      switch (this.orientation) {
        case ORIENTATION_QUARTER_TURN:
          return new Margins(margins.left, margins.top, margins.right, margins.bottom);
        case ORIENTATION_HALF_TURN:
          return new Margins(margins.bottom, margins.left, margins.top, margins.right);
        case 3:
          return new Margins(margins.right, margins.bottom, margins.left, margins.top);
        default:
          return new Margins(margins.top, margins.right, margins.bottom, margins.left);
      }
    } else {
      switch (this.orientation) {
        case ORIENTATION_ORIGINAL:
          // Only the unmirrored orientation 0 returns the same instance instead of a copy.
          return margins;
        case ORIENTATION_QUARTER_TURN:
          return new Margins(margins.left, margins.bottom, margins.right, margins.top);
        case ORIENTATION_HALF_TURN:
          return new Margins(margins.bottom, margins.right, margins.top, margins.left);
        case 3:
          return new Margins(margins.right, margins.top, margins.left, margins.bottom);
      }
    }
    return margins;
  }

  /**
   * Rotates <code>Size2</code>s according to {@link #orientation}.
   * @param dim the size to rotate.
   * @return the rotated size. For orientations 1 and 3 width and height are swapped.
   */
  public Size2 rotateDimension(Size2 dim) {
    // A new Size2 is returned even when width and height keep their places.
    switch (orientation) {
      case ORIENTATION_QUARTER_TURN:
      case 3:
        return new Size2(dim.getHeight(), dim.getWidth());
      case ORIENTATION_ORIGINAL:
      case ORIENTATION_HALF_TURN:
      default:
        return new Size2(dim.getWidth(), dim.getHeight());
    }
  }



  /**
   * Maps the sides of port constraints into the current orientation.
   */
  private class SideMapper extends Accessor {

    DataProvider provider;

    SideMapper(final DataProvider provider) {
      this.provider = provider;
    }

    /**
     * The orientation and flags are read on each call, not when the wrapper is built. Null
     * constraints and constraints for which isAny() holds are returned unchanged, and so are side
     * values other than 1, 2, 4 and 8.
     */
    public Object get(final Object item) {
      final Direction side = (Direction) provider.get(item);
      if (side != null && !side.isAny()) {
        final boolean isStrong = side.isStrong();
        byte currentOrientation = getOrientation();
        if (isFlagSet(currentOrientation)) {
          switch (currentOrientation) {
            // Mirroring at orientation 0 exchanges sides 4 and 8 and keeps 1 and 2; at orientation
            // 2 it exchanges 1 and 2 and keeps 4 and 8.
            case ORIENTATION_ORIGINAL:
              switch (side.getSide()) {
                case 1:
                  return side;
                case 2:
                  return side;
                case 4:
                  return Direction.of((byte) 8, isStrong);
                case 8:
                  return Direction.of((byte) 4, isStrong);
              }
              break;

            case ORIENTATION_QUARTER_TURN:
              switch (side.getSide()) {
                case 1:
                  return Direction.of((byte) 8, isStrong);
                case 2:
                  return Direction.of((byte) 4, isStrong);
                case 4:
                  return Direction.of((byte) 2, isStrong);
                case 8:
                  return Direction.of((byte) 1, isStrong);
              }
              break;

            case ORIENTATION_HALF_TURN:
              switch (side.getSide()) {
                case 1:
                  return Direction.of((byte) 2, isStrong);
                case 2:
                  return Direction.of((byte) 1, isStrong);
                case 4:
                  return side;
                case 8:
                  return side;
              }
              break;

            case 3:
              switch (side.getSide()) {
                case 1:
                  return Direction.of((byte) 4, isStrong);
                case 2:
                  return Direction.of((byte) 8, isStrong);
                case 4:
                  return Direction.of((byte) 1, isStrong);
                case 8:
                  return Direction.of((byte) 2, isStrong);
              }
              break;
          }
          return side;
        }
        // The unmirrored orientation 0 reaches the default case and keeps every side.
        switch (currentOrientation) {
          case ORIENTATION_QUARTER_TURN:
            switch (side.getSide()) {
              case 1:
                return Direction.of((byte) 4, isStrong);
              case 2:
                return Direction.of((byte) 8, isStrong);
              case 4:
                return Direction.of((byte) 2, isStrong);
              case 8:
                return Direction.of((byte) 1, isStrong);
            }
            break;

          case ORIENTATION_HALF_TURN:
            switch (side.getSide()) {
              case 1:
                return Direction.of((byte) 2, isStrong);
              case 2:
                return Direction.of((byte) 1, isStrong);
              case 4:
                return Direction.of((byte) 8, isStrong);
              case 8:
                return Direction.of((byte) 4, isStrong);
            }
            break;

          case 3:
            switch (side.getSide()) {
              case 1:
                return Direction.of((byte) 8, isStrong);
              case 2:
                return Direction.of((byte) 4, isStrong);
              case 4:
                return Direction.of((byte) 1, isStrong);
              case 8:
                return Direction.of((byte) 2, isStrong);
            }
            break;

          default:
            return side;
        }
      }

      return side;
    }
  }


  /**
   * Maps {@link Size2} values - if any -
   * into the current orientation.
   */
  class DimensionMapper extends Accessor {

    DataProvider provider;

    DimensionMapper(final DataProvider provider) {
      this.provider = provider;
    }

    public Object get(final Object item) {
      // Values that are not a Size2, including null, are passed on unchanged.
      final Object result = provider.get(item);
      if (result instanceof Size2) {
        return rotateDimension((Size2) result);
      }
      return result;
    }
  }

  /**
   * Maps margin values - if
   * any - into the current orientation.
   */
  class InsetsMapper extends Accessor {

    DataProvider provider;

    InsetsMapper(final DataProvider provider) {
      this.provider = provider;
    }

    public Object get(final Object item) {
      // Margins.valueOf converts the provider value; when it yields null, null is returned.
      final Margins insets = Margins.valueOf(provider.get(item));
      if (insets != null) {
        return rotateMargins(insets);
      }
      return insets;
    }
  }

  /**
   * Gives access to the point transformation of this stage.
   */
  public final class PointTransformer {
    /**
     * The package-private constructor means only code in this package creates instances; doLayout
     * hands one to the layout hook.
     */
    PointTransformer() {
    }

    public Point unrotate(Point p) {
      return unrotatePoint(p);
    }
    public Point rotate(Point p) {
      return rotatePoint(p);
    }
  }
}
