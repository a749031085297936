/*
 * Builds comparators that order the nodes and edges of a layered graph layout. fromLayout walks
 * each layer's nodes, records each node's layer number and its place within the layer, and derives
 * a mode and a position for each edge end from the run directions and the endpoint coordinates.
 * fromLevels turns those arrays into six basic comparators. getRunOrder, getCharOrder and
 * getLineOrder chain the basic comparators into edge orders that compare adjacent nodes' places
 * and then fall back through modes, positions and edge index. The comparators built here keep
 * references to the caller's arrays and read them at compare time, so changing an array after
 * construction changes the order they give.
 */
package com.velmetia.obf.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import com.velmetia.labels.Direction;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Cell;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.util.ComparisonUtil;

/**
 * Holds the six basic comparators and the levels array. Instances come only from the static
 * factories, because the constructor is private.
 */
final class ComparatorFactory
{

    /**
     * Marks an edge end with no usable direction. Its value is below LEFT, so each mode comparator
     * tests for it before comparing raw bytes.
     */
    public static final byte UNSET = -2;

    /**
     * LEFT, NEUTRAL and RIGHT are compared by raw value, so LEFT ends sort before NEUTRAL ends,
     * which sort before RIGHT ends.
     */
    public static final byte LEFT = -1;

    public static final byte NEUTRAL = 0;

    public static final byte RIGHT = 1;

    /**
     * Layer comparator for nodes. fromLevels fills it with a RunIndexOrder over levels.
     */
    private final Comparator runComparator;

    /**
     * Compares nodes by their place within a layer. fromLevels fills it with a RunOrder over the
     * run indices, and the composite orders use it as their node comparator.
     */
    private final Comparator forwardComparator;

    /**
     * Start-mode comparator when the factory is built by fromLevels.
     */
    private final Comparator tieComparator;

    /**
     * End-mode comparator when the factory is built by fromLevels.
     */
    private final Comparator bidiComparator;

    /**
     * Start-position comparator when the factory is built by fromLevels.
     */
    private final Comparator mirrorComparator;

    /**
     * End-position comparator when the factory is built by fromLevels.
     */
    private final Comparator reverseComparator;

    /**
     * Per-node layer numbers indexed by Node.index(). In the composite orders a negative entry
     * makes a node be compared through a neighbouring edge instead of by its own place.
     */
    private final int[] levels;

    /**
     * <p>
     * Order of the edge end modes.
     * </p><p>
     * <code>MODE_NORMAL</code> treats unset edges (<code>UNSET</code>) as <code>NEUTRAL</code>.
     * </p><p>
     * <code>MODE_REVERSE</code> orders unset edges (<code>UNSET</code>) before <code>LEFT and RIGHT</code>.
     * </p><p>
     * <code>MODE_MIRROR</code> orders unset edges (<code>UNSET</code>) after <code>LEFT and RIGHT</code>.
     * </p><p>
     * <code>MODE_ALL</code> treats unset edges (<code>UNSET</code>) as equal to any edge.
     * </p>
     */
    public static final byte MODE_NORMAL = 0;

    /**
     * fromLevels has no case for this value, so it reaches the default branch and gets
     * FirstModeOrder, as any unknown mode does.
     */
    public static final byte MODE_REVERSE = 1;

    public static final byte MODE_MIRROR = 2;

    public static final byte MODE_ALL = 3;

    /**
     * <p>
     * Order of the edge end positions.
     * </p><p>
     * <code>FLAG_ON</code> orders edges without a positive position last.
     * </p><p>
     * <code>FLAG_MIXED</code> treats edges without a positive position as equal to any edge.
     * </p><p>
     * Any other flag, e.g. <code>FLAG_OFF</code>, orders edges without a positive position first.
     * </p>
     */
    public static final byte FLAG_OFF = 0;

    /**
     * Selects PositiveRunOrder in fromLevels.
     */
    public static final byte FLAG_ON = 1;

    /**
     * Selects PositiveOnlyOrder. Every flag other than FLAG_ON and this one falls to
     * PositiveRunLastOrder.
     */
    public static final byte FLAG_MIXED = 3;

    /**
     * Wraps ready-made level, run index, mode and position arrays in a factory, passing them on by
     * reference. The mode picks one of four mode comparators and the flag picks one of three
     * position comparators. Each is built twice, once over the start array and once over the end
     * array. The node arrays are indexed by Node.index() and the edge arrays by Edge.index(), so
     * each must be long enough for every node or edge that will be compared.
     */
    public static ComparatorFactory fromLevels(
      int[] levels,
      int[] runIndex,
      byte[] startMode,
      int[] startPos,
      byte[] endMode,
      int[] endPos,
      byte mode,
      byte flag)
    {
    // n1 and n2 apply the same UNSET rule to start modes and end modes respectively.
    Comparator n1;
    Comparator n2;
    switch (mode)
    {
    case MODE_NORMAL:
      {
        n1 = new ModeOrder(startMode);
        n2 = new ModeOrder(endMode);
        break;
      }
    case MODE_MIRROR:
      {
        n1 = new ModeLastOrder(startMode);
        n2 = new ModeLastOrder(endMode);
        break;
      }
    case MODE_ALL:
      {
        n1 = new ModeSkipOrder(startMode);
        n2 = new ModeSkipOrder(endMode);
        break;
      }
    // Reached by MODE_REVERSE and by every unmatched value; UNSET ends sort first.
    default:
      {
        n1 = new FirstModeOrder(startMode);
        n2 = new FirstModeOrder(endMode);
        break;
      }
    }

    // n3 and n4 compare start and end positions. A position of zero or less counts as unassigned.
    Comparator n3;
    Comparator n4;
    switch (flag)
    {
    case FLAG_ON:
      {
        n3 = new PositiveRunOrder(startPos);
        n4 = new PositiveRunOrder(endPos);
        break;
      }
    case FLAG_MIXED:
      {
        n3 = new PositiveOnlyOrder(startPos);
        n4 = new PositiveOnlyOrder(endPos);
        break;
      }
    // FLAG_OFF and unknown flags land here, so non-positive positions sort first.
    default:
      {
        n3 = new PositiveRunLastOrder(startPos);
        n4 = new PositiveRunLastOrder(endPos);
        break;
      }
    }

    // compares layers
    Comparator a = new RunIndexOrder(levels);

    // compares runs
    Comparator b = new RunOrder(runIndex);

    // compares start modes
    Comparator c = n1;

    // compares start positions
    Comparator d = n3;

    // compares end modes
    Comparator e = n2;

    // compares end positions
    Comparator f = n4;

    // The argument order maps a to runComparator, b to forwardComparator, c to tieComparator, d to
    // mirrorComparator, e to bidiComparator and f to reverseComparator. The get*Order methods
    // depend on these roles.
    return new ComparatorFactory(levels, a, b, c, d, e, f);
    }

    /**
     * Fills levels and runIndices from the layers, computes edge modes and positions from the
     * layout, then hands everything to fromLevels. levels and runIndices must be supplied and
     * sized to the node count. The four edge arrays may be null, in which case they are allocated
     * at the edge count. Mode arrays are reset to UNSET. Position arrays are not cleared: entries
     * for edges that no bucket reaches keep the caller's contents, or zero when freshly allocated.
     */
    public static ComparatorFactory fromLayout(
      GraphLayoutBase layout,
      Layer lines,
      LayoutContext runLookup,
      int[] levels,
      int[] runIndices,
      byte[] startMode,
      int[] startPos,
      byte[] endMode,
      int[] endPos,
      byte mode,
      byte flag)
    {
    // Scratch array reused by every bucket sort. It is sized to the edge count so toArray always
    // fits in place, and only the first size entries belong to the current bucket.
    Edge[] outTopEdges = new Edge[layout.edgeCount()];
    // Buckets for the current node's edges with strong RIGHT, LEFT and NEUTRAL directions. The
    // same three lists serve first the start ends and then the end ends.
    ArrayList outTop = new ArrayList(31);
    ArrayList outTopIn = new ArrayList(31);
    ArrayList outTopCenter = new ArrayList(31);

    // Descending comparators on each endpoint coordinate, used to sort the buckets.
    AxisOrder startX = new AxisOrder(layout, true, true);
    AxisOrder startY = new AxisOrder(layout, true, false);
    AxisOrder endX = new AxisOrder(layout, false, true);
    AxisOrder endY = new AxisOrder(layout, false, false);

    // create layout mode and positions depending on layout lines
    if (startMode == null)
    {
      startMode = new byte[layout.edgeCount()];
    }

    // Resetting here means edges not reached by any node's top-edge chain keep UNSET, even in a
    // reused caller array.
    Arrays.fill(startMode, UNSET);

    if (startPos == null)
    {
      startPos = new int[layout.edgeCount()];
    }

    if (endMode == null)
    {
      endMode = new byte[layout.edgeCount()];
    }

    // Same reset for end modes; only the bottom-edge chains below overwrite entries.
    Arrays.fill(endMode, UNSET);

    if (endPos == null)
    {
      endPos = new int[layout.edgeCount()];
    }

    // i is the layer number and k the node's ordinal within its layer, counted along the layer's
    // cell list.
    for (int i = 0; i < lines.size(); i++)
    {
      LayerItem line = lines.get(i);
      int k = 0;
      for (Cell cell = line.getPoints().firstCell(); cell != null; cell = cell.next())
      {
        // Cells must hold Node values; anything else fails the cast.
        Node node = (Node) cell.getValue();
        int nodeIndex = node.index();
        levels[nodeIndex] = i;
        runIndices[nodeIndex] = k;

        outTop.clear();
        outTopIn.clear();
        outTopCenter.clear();
        // positions grow by this step whenever the coordinate changes
        int length = node.degree() + 1;

        // Walks the node's top-edge chain. Each edge's start direction sets its start mode, and
        // only strong directions also add the edge to a bucket that will receive a position.
        Edge out = node.getTopEdge();
        while (out != null)
        {
          int index = out.index();
          Direction left = runLookup.getElement(out).getStart();
          // A null or any-direction gives UNSET, and such an edge joins no bucket.
          if (left == null || left.isAny())
          {
            startMode[index] = UNSET;
          }
          else if (left.isStrong())
          {
            // edges are being put into mode dependent buckets
            if (left.isRight())
            {
              startMode[index] = RIGHT;
              outTop.add(out);
            }
            else if (left.isWest())
            {
              startMode[index] = LEFT;
              outTopIn.add(out);
            }
            else
            {
              startMode[index] = NEUTRAL;
              outTopCenter.add(out);
            }
          }
          else
          {
            // Weak directions still record a mode but join no bucket, so their start position is
            // left as it was.
            if (left.isRight())
            {
              startMode[index] = RIGHT;
            }
            else if (left.isWest())
            {
              startMode[index] = LEFT;
            }
            else
            {
              startMode[index] = NEUTRAL;
            }
          }

          out = out.getNextTop();
        }

        // RIGHT bucket: sorted by descending start y and numbered from the front, so the highest y
        // gets the first position. Example with a node of degree 3 (step 4) and y values 10, 10,
        // 4: positions 4, 4, 8.
        if (outTop.size() > 0)
        {
          // The list fits in the scratch array, so toArray copies into it in place.
          outTop.toArray(outTopEdges);
          ComparisonUtil.sort(outTopEdges, 0, outTop.size(), startY);

          int o = 0;
          // Starting at -Double.MAX_VALUE makes the first edge advance o by one step unless its
          // coordinate is exactly that value. Later edges share a position while their coordinate
          // repeats, and a NaN coordinate always advances because NaN never equals currentY.
          double currentY = -Double.MAX_VALUE;
          for (int j = 0; j < outTop.size(); j++)
          {
            Edge edge = outTopEdges[j];
            double y = layout.startPoint(edge).y;
            if (y != currentY)
            {
              currentY = y;
              o += length;
            }
            startPos[edge.index()] = o;
          }
        }

        // LEFT bucket: the same descending sort, but numbered from the back, so the lowest y gets
        // the first position. With step 4 and y values 10, 10, 4 the positions are 8, 8, 4.
        if (outTopIn.size() > 0)
        {
          outTopIn.toArray(outTopEdges);
          ComparisonUtil.sort(outTopEdges, 0, outTopIn.size(), startY);

          int o = 0;
          double currentY = -Double.MAX_VALUE;
          for (int j = outTopIn.size() - 1; j >= 0; j--)
          {
            Edge edge = outTopEdges[j];
            double y = layout.startPoint(edge).y;
            if (y != currentY)
            {
              currentY = y;
              o += length;
            }
            startPos[edge.index()] = o;
          }
        }

        // NEUTRAL bucket: sorted by descending start x and numbered from the back, so positions
        // rise with x.
        if (outTopCenter.size() > 0)
        {
          outTopCenter.toArray(outTopEdges);
          ComparisonUtil.sort(outTopEdges, 0, outTopCenter.size(), startX);

          int o = 0;
          double currentX = -Double.MAX_VALUE;
          for (int j = outTopCenter.size() - 1; j >= 0; j--)
          {
            Edge edge = outTopEdges[j];
            double x = layout.startPoint(edge).x;
            if (x != currentX)
            {
              currentX = x;
              o += length;
            }
            startPos[edge.index()] = o;
          }
        }

        // The buckets still hold start-end edges and must be emptied before the bottom-edge chain
        // reuses them.
        outTop.clear();
        outTopIn.clear();
        outTopCenter.clear();

        // Same classification for the node's bottom-edge chain, using end directions and writing
        // endMode and endPos.
        out = node.getBottomEdge();
        while (out != null)
        {
          int index = out.index();
          Direction left = runLookup.getElement(out).getEnd();
          if (left == null || left.isAny())
          {
            endMode[index] = UNSET;
          }
          else if (left.isStrong())
          {
            // edges are being put into mode dependent buckets
            if (left.isRight())
            {
              endMode[index] = RIGHT;
              outTop.add(out);
            }
            else if (left.isWest())
            {
              endMode[index] = LEFT;
              outTopIn.add(out);
            }
            else
            {
              endMode[index] = NEUTRAL;
              outTopCenter.add(out);
            }
          }
          else
          {
            if (left.isRight())
            {
              endMode[index] = RIGHT;
            }
            else if (left.isWest())
            {
              endMode[index] = LEFT;
            }
            else
            {
              endMode[index] = NEUTRAL;
            }
          }

          out = out.getNextBottom();
        }

        // The end RIGHT bucket is numbered from the back, so positions rise with end y, the
        // reverse of the start RIGHT bucket.
        if (outTop.size() > 0)
        {
          outTop.toArray(outTopEdges);
          ComparisonUtil.sort(outTopEdges, 0, outTop.size(), endY);

          int o = 0;
          double currentY = -Double.MAX_VALUE;
          for (int j = outTop.size() - 1; j >= 0; j--)
          {
            Edge edge = outTopEdges[j];
            double y = layout.endPoint(edge).y;
            if (y != currentY)
            {
              currentY = y;
              o += length;
            }
            endPos[edge.index()] = o;
          }
        }

        // The end LEFT bucket is numbered from the front, so the highest end y gets the first
        // position, the reverse of the start LEFT bucket.
        if (outTopIn.size() > 0)
        {
          outTopIn.toArray(outTopEdges);
          ComparisonUtil.sort(outTopEdges, 0, outTopIn.size(), endY);

          int o = 0;
          double currentY = -Double.MAX_VALUE;
          for (int j = 0; j < outTopIn.size(); j++)
          {
            Edge edge = outTopEdges[j];
            double y = layout.endPoint(edge).y;
            if (y != currentY)
            {
              currentY = y;
              o += length;
            }
            endPos[edge.index()] = o;
          }
        }

        // The end NEUTRAL bucket, like the start one, gives positions that rise with x.
        if (outTopCenter.size() > 0)
        {
          outTopCenter.toArray(outTopEdges);
          ComparisonUtil.sort(outTopEdges, 0, outTopCenter.size(), endX);

          int o = 0;
          double currentX = -Double.MAX_VALUE;
          for (int j = outTopCenter.size() - 1; j >= 0; j--)
          {
            Edge edge = outTopEdges[j];
            double x = layout.endPoint(edge).x;
            if (x != currentX)
            {
              currentX = x;
              o += length;
            }
            endPos[edge.index()] = o;
          }
        }

        // k counts every node of the layer, whether or not it has edges.
        k++;
      }
    }

    return fromLevels(levels, runIndices, startMode, startPos, endMode, endPos, mode, flag);
    }

    /**
     * Builds a factory from caller-supplied comparators, which the get*Order methods then use in
     * the same roles that fromLevels assigns. No basic comparator is built here.
     */
    public static ComparatorFactory of(
      int[] levels,
      Comparator runComparator,
      Comparator forwardComparator,
      Comparator tieComparator,
      Comparator bidiComparator,
      Comparator mirrorComparator,
      Comparator reverseComparator)
    {
    // The constructor takes mirror before bidi, so the arguments are reordered here to keep each
    // comparator in its named field.
    return new ComparatorFactory(levels, runComparator, forwardComparator, tieComparator, mirrorComparator, bidiComparator, reverseComparator);
    }

    private ComparatorFactory(
      int[] levels,
      Comparator runComparator,
      Comparator forwardComparator,
      Comparator tieComparator,
      Comparator mirrorComparator,
      Comparator bidiComparator,
      Comparator reverseComparator)
    {
    this.runComparator = runComparator;
    this.levels = levels;
    this.forwardComparator = forwardComparator;
    this.tieComparator = tieComparator;
    this.bidiComparator = bidiComparator;
    this.mirrorComparator = mirrorComparator;
    this.reverseComparator = reverseComparator;
    }

    /**
     * Returns an edge order keyed on one end node. With mixed set, edges are grouped by bottom
     * node and ties are broken on start mode, then start position. Without it, edges are grouped
     * by top node and ties are broken on end mode, then end position. Both variants receive
     * levels, so negative levels trigger the neighbour lookups.
     */
    public Comparator getRunOrder(boolean mixed)
    {
    if (mixed)
    {
      return new RunDirectionOrder(levels, forwardComparator, this.tieComparator, this.mirrorComparator);
    }

    return new MixedReverseOrder(levels, forwardComparator, this.bidiComparator, this.reverseComparator);
    }

    /**
     * Returns full edge orders that check two edge keys before looking at nodes. With mixed set
     * the keys are start mode and start position, then top nodes' places, end mode, end position
     * and edge index. Without it the keys are end mode and end position, then bottom nodes'
     * places, start mode, start position and edge index.
     */
    public Comparator getCharOrder(boolean mixed)
    {
    if (mixed)
    {
      return new MixedReverseTieBreakOrder(this.levels, this.runComparator, this.forwardComparator, this.tieComparator, this.mirrorComparator, this.bidiComparator, this.reverseComparator);
    }
    return new MixedForwardTieOrder(this.levels, this.runComparator, this.forwardComparator, this.bidiComparator, this.reverseComparator, this.tieComparator, this.mirrorComparator);
    }

    /**
     * Uses the same keys as getCharOrder but without the two leading edge keys, so node places
     * decide first. With mixed set: top nodes, then end mode, end position and index. Otherwise:
     * bottom nodes, then start mode, start position and index.
     */
    public Comparator getLineOrder(boolean mixed)
    {
    if (mixed)
    {
      return new MixedReverseTieOrder(this.levels, this.runComparator, this.forwardComparator, this.tieComparator, this.mirrorComparator, this.bidiComparator, this.reverseComparator);
    }
    return new MixedForwardOrder(this.levels, this.runComparator, this.forwardComparator, this.bidiComparator, this.reverseComparator, this.tieComparator, this.mirrorComparator);
    }

    /**
     * Compares edges by one coordinate of their start or end point, in descending order.
     */
    static final class AxisOrder implements Comparator
    {

    /**
     * fromStart picks the start point over the end point, and byX picks x over y.
     */
    boolean fromStart;

    boolean byX;

    GraphLayoutBase layout;

    AxisOrder(GraphLayoutBase layout, boolean fromStart, boolean byX)
    {
      this.fromStart = fromStart;
      this.layout = layout;
      this.byX = byX;
    }

    public int compare(Object o1, Object o2)
    {
      // o1 and o2 are swapped here, which is what reverses the natural coordinate order.
      Edge f1 = (Edge) o2;
      Edge f2 = (Edge) o1;
      if (this.fromStart)
      {
        if (this.byX)
        {
          return ComparisonUtil.compare(layout.startPoint(f1).x, layout.startPoint(f2).x);
        }
        else
        {
          return ComparisonUtil.compare(layout.startPoint(f1).y, layout.startPoint(f2).y);
        }
      }
      else if (this.byX)
      {
        return ComparisonUtil.compare(layout.endPoint(f1).x, layout.endPoint(f2).x);
      }
      else
      {
        return ComparisonUtil.compare(layout.endPoint(f1).y, layout.endPoint(f2).y);
      }
    }

    }

    /**
     * Compares nodes by their index; a negative index <code>-(i + 1)</code> counts as <code>i</code>.
     */
    static final class RunIndexOrder implements Comparator
    {

    final int[] runIndex;

    RunIndexOrder(int[] runIndex)
    {
      this.runIndex = runIndex;
    }

    public int compare(Object o1, Object o2)
    {
      // Example: -3 becomes 2 and -1 becomes 0, so an entry stored as -(i + 1) sorts with the
      // entries equal to i.
      int i1 = this.runIndex[((Node) o1).index()];
      int i2 = this.runIndex[((Node) o2).index()];
      if (i1 < 0)
      {
        i1 = -(i1 + 1);
      }
      if (i2 < 0)
      {
        i2 = -(i2 + 1);
      }
      return ComparisonUtil.compare(i1, i2);
    }

    }

    /**
     * Compares edges by their positions; edges without a positive position come last.
     */
    static final class PositiveRunOrder implements Comparator
    {

    final int[] runIndex;

    PositiveRunOrder(int[] runIndex)
    {
      this.runIndex = runIndex;
    }

    public int compare(Object o1, Object o2)
    {
      int i1 = this.runIndex[((Edge) o1).index()];
      int i2 = this.runIndex[((Edge) o2).index()];
      // Every position fromLayout assigns is at least one step, so a non-positive value means the
      // edge got none. Example: 0 against 4 returns 1, so the unassigned edge sorts after.
      if (i1 <= 0)
      {
        if (i2 <= 0)
        {
          return 0;
        }
        else
        {
          return 1;
        }
      }
      else if (i2 <= 0)
      {
        return -1;
      }
      else
      {
        return ComparisonUtil.compare(i1, i2);
      }
    }

    }

    /**
     * Compares edges by their positions; edges without a positive position come first.
     */
    static final class PositiveRunLastOrder implements Comparator
    {

    final int[] runIndex;

    PositiveRunLastOrder(int[] runIndex)
    {
      this.runIndex = runIndex;
    }

    public int compare(Object o1, Object o2)
    {
      int i1 = this.runIndex[((Edge) o1).index()];
      int i2 = this.runIndex[((Edge) o2).index()];
      // Example: 0 against 4 returns -1, so the unassigned edge sorts before.
      if (i1 <= 0)
      {
        if (i2 <= 0)
        {
          return 0;
        }
        else
        {
          return -1;
        }
      }
      else if (i2 <= 0)
      {
        return 1;
      }
      else
      {
        return ComparisonUtil.compare(i1, i2);
      }
    }

    }

    /**
     * Compares edges by their positions; edges without a positive position equal any edge.
     */
    static final class PositiveOnlyOrder implements Comparator
    {

    final int[] runIndex;

    PositiveOnlyOrder(int[] runIndex)
    {
      this.runIndex = runIndex;
    }

    public int compare(Object o1, Object o2)
    {
      int i1 = this.runIndex[((Edge) o1).index()];
      int i2 = this.runIndex[((Edge) o2).index()];
      // Example: 0 against any value returns 0, leaving the decision to the next key of a
      // composite order.
      if (i1 > 0 && i2 > 0)
      {
        return ComparisonUtil.compare(i1, i2);
      }
      return 0;
    }

    }

    /**
     * Compares edges by their modes; <code>UNSET</code> counts as <code>NEUTRAL</code>.
     */
    static final class ModeOrder implements Comparator
    {

    final byte[] modes;

    ModeOrder(byte[] modes)
    {
      this.modes = modes;
    }

    public int compare(Object o1, Object o2)
    {
      byte i1 = this.modes[((Edge) o1).index()];
      byte i2 = this.modes[((Edge) o2).index()];
      // Example: UNSET against LEFT becomes compare(0, -1), so UNSET sorts after LEFT and before
      // RIGHT.
      if (i1 == UNSET)
      {
        if (i2 == UNSET)
        {
          return 0;
        }
        else
        {
          return ComparisonUtil.compare(0, i2);
        }
      }
      else if (i2 == UNSET)
      {
        return ComparisonUtil.compare(i1, 0);
      }
      else
      {
        return ComparisonUtil.compare(i1, i2);
      }
    }

    }

    /**
     * Compares edges by their modes; <code>UNSET</code> edges come last.
     */
    static final class ModeLastOrder implements Comparator
    {

    final byte[] modes;

    ModeLastOrder(byte[] modes)
    {
      this.modes = modes;
    }

    public int compare(Object o1, Object o2)
    {
      byte i1 = this.modes[((Edge) o1).index()];
      byte i2 = this.modes[((Edge) o2).index()];
      // Checked before the raw comparison because UNSET is -2 and would otherwise sort first.
      if (i1 == UNSET)
      {
        if (i2 == UNSET)
        {
          return 0;
        }
        else
        {
          return 1;
        }
      }
      else if (i2 == UNSET)
      {
        return -1;
      }
      else
      {
        return ComparisonUtil.compare(i1, i2);
      }
    }

    }

    /**
     * Compares edges by their modes; <code>UNSET</code> edges come first.
     */
    static final class FirstModeOrder implements Comparator
    {

    final byte[] modes;

    FirstModeOrder(byte[] modes)
    {
      this.modes = modes;
    }

    public int compare(Object o1, Object o2)
    {
      byte i1 = this.modes[((Edge) o1).index()];
      byte i2 = this.modes[((Edge) o2).index()];
      // UNSET is handled explicitly, though at -2 it would already sort below LEFT in a raw
      // comparison.
      if (i1 == UNSET)
      {
        if (i2 == UNSET)
        {
          return 0;
        }
        else
        {
          return -1;
        }
      }
      else if (i2 == UNSET)
      {
        return 1;
      }
      else
      {
        return ComparisonUtil.compare(i1, i2);
      }
    }

    }

    /**
     * Compares edges by their modes; <code>UNSET</code> edges equal any edge.
     */
    static final class ModeSkipOrder implements ComparisonUtil.Marker, Comparator
    {

    final byte[] modes;

    ModeSkipOrder(byte[] modes)
    {
      this.modes = modes;
    }

    public int compare(Object o1, Object o2)
    {
      byte i1 = this.modes[((Edge) o1).index()];
      byte i2 = this.modes[((Edge) o2).index()];
      // An UNSET on either side returns 0, leaving the decision to later keys.
      if (i1 != UNSET && i2 != UNSET)
      {
        return ComparisonUtil.compare(i1, i2);
      }
      return 0;
    }

    }

    /**
     * Compares nodes by their run index.
     */
    static final class RunOrder implements Comparator
    {

    final int[] runIndex;

    RunOrder(int[] runIndex)
    {
      this.runIndex = runIndex;
    }

    public int compare(Object o1, Object o2)
    {
      // Entries are compared as stored, with no remapping of negative values as in RunIndexOrder.
      return ComparisonUtil.compare(this.runIndex[((Node) o1).index()], this.runIndex[((Node) o2).index()]);
    }

    }

    /**
     * Orders edges by the place of their bottom nodes, then xCmp, tieBreak and edge index;
     * getLineOrder builds it with start mode and start position as those two keys. An edge whose
     * bottom node has a negative level is placed by looking at the next edge in its top chain.
     */
    static final class MixedForwardOrder implements Comparator
    {

    private final Comparator mirror;

    private final Comparator runCmp;

    private final Comparator reverseCmp;

    private final Comparator tieCmp;

    private final Comparator xCmp;

    private final Comparator tieBreak;

    /**
     * Per-node levels; only the sign of each entry is read here.
     */
    private final int[] runIndex;

    MixedForwardOrder(
      int[] runIndex,
      Comparator mirror,
      Comparator runCmp,
      Comparator reverseCmp,
      Comparator tieCmp,
      Comparator xCmp,
      Comparator tieBreak)
    {
      this.runIndex = runIndex;

      this.mirror = mirror;
      this.runCmp = runCmp;

      this.reverseCmp = reverseCmp;
      this.tieCmp = tieCmp;
      this.tieBreak = tieBreak;

      this.xCmp = xCmp;
    }

    public int compare(Object o1, Object o2)
    {
      // compare two edges

      Edge f1 = (Edge) o1;
      Edge f2 = (Edge) o2;

      Node r1 = f1.getTop();
      Node r2 = f2.getTop();

      Node r3 = f1.getBottom();
      Node r4 = f2.getBottom();

      // a negative index on a bottom node makes the neighbouring edge decide
      if (this.runIndex[r3.index()] < 0)
      {
        // Takes the edge after f1 in its top chain, wrapping to the chain head when f1 is last,
        // and uses that neighbour's top node.
        Edge f3 = (f1.getNextTop() == null ? f1.getHeadTop() : f1.getNextTop());
        Node r5 = f3.getTop();

        if (this.runIndex[r4.index()] < 0)
        {
          Edge f4 = (f2.getNextTop() == null ? f2.getHeadTop() : f2.getNextTop());
          Node r6 = f4.getTop();

          // cmp1 and cmp2 tell on which side of each edge's top node its neighbour's top node
          // lies. If f1's neighbour lies after and f2's lies before, f1 sorts after f2; the
          // opposite case returns -1.
          int cmp1 = this.runCmp.compare(r1, r5);
          int cmp2 = this.runCmp.compare(r2, r6);
          if (cmp1 < 0)
          {
            if (cmp2 > 0)
            {
              return 1;
            }
          }
          else if (cmp2 < 0)
          {
            return -1;
          }

          // When the sides agree, the neighbours' top nodes decide, then the neighbours'
          // reverseCmp and tieCmp. Each of these puts f2's side first.
          int cmp4 = this.runCmp.compare(r6, r5);
          if (cmp4 == 0)
          {

            int cmp5 = this.reverseCmp.compare(f4, f3);
            if (cmp5 == 0)
            {

              int cmp6 = this.tieCmp.compare(f4, f3);
              if (cmp6 == 0)
              {
                // Last resort: bottom node indices with the sign of cmp1, giving 0 when cmp1 is 0.
                return ComparisonUtil.compare(r3.index(), r4.index()) * cmp1;
              }
              else
              {
                return cmp6;
              }
            }
            else
            {
              return cmp5;
            }
          }
          else
          {
            return cmp4;
          }

        }

        else
        {
          // Only f1 is redirected: the result compares f1's neighbour top node with f1's own top
          // node and does not read f2.
          return this.runCmp.compare(r5, r1);
        }

      }
      else if (this.runIndex[r4.index()] < 0)
      {
        // Counterpart for f2 alone, comparing f2's top node with its neighbour's top node.
        Node r5 = (f2.getNextTop() == null ? f2.getHeadTop().getTop() : f2.getNextTop().getTop());
        return this.runCmp.compare(r2, r5);
      }
      else
      {

        // Neither bottom node is negative: bottom nodes' places decide, then xCmp, tieBreak and
        // finally edge index. On this path only edges with the same index compare equal.
        int cmp1 = this.runCmp.compare(r3, r4);
        if (cmp1 == 0)
        {

          int cmp2 = this.xCmp.compare(f1, f2);
          if (cmp2 == 0)
          {

            int cmp3 = this.tieBreak.compare(f1, f2);
            if (cmp3 == 0)
            {
              return ComparisonUtil.compare(f1.index(), f2.index());
            }
            else
            {
              return cmp3;
            }
          }
          else
          {
            return cmp2;
          }
        }
        else
        {
          return cmp1;
        }

      }
    }

    }

    /**
     * MixedForwardOrder with reverseCmp and tieCmp on the two edges consulted first. getCharOrder
     * builds it with end mode and end position in those roles.
     */
    static final class MixedForwardTieOrder implements Comparator
    {

    private final Comparator mirror;

    private final Comparator runCmp;

    private final Comparator reverseCmp;

    private final Comparator tieCmp;

    private final Comparator xCmp;

    /**
     * Not final, so setTieBreak can swap it.
     */
    private Comparator tieBreak;

    private final int[] runIndex;

    MixedForwardTieOrder(
      int[] runIndex,
      Comparator mirror,
      Comparator runCmp,
      Comparator reverseCmp,
      Comparator tieCmp,
      Comparator xCmp,
      Comparator tieBreak)
    {
      this.runIndex = runIndex;

      this.mirror = mirror;
      this.runCmp = runCmp;

      this.reverseCmp = reverseCmp;
      this.tieCmp = tieCmp;
      this.tieBreak = tieBreak;

      this.xCmp = xCmp;
    }

    public Comparator getTieBreak()
    {
      return this.tieBreak;
    }

    /**
     * Replaces the key consulted just before edge index; every later compare call on this instance
     * uses the new comparator.
     */
    public void setTieBreak(Comparator tieBreak)
    {
      this.tieBreak = tieBreak;
    }

    public int compare(Object o1, Object o2)
    {
      // compare two edges

      Edge f1 = (Edge) o1;
      Edge f2 = (Edge) o2;

      Node r1 = f1.getTop();
      Node r2 = f2.getTop();

      // Only a tie on both edge keys reaches the node-based logic below, which repeats
      // MixedForwardOrder.
      int cmp1 = this.reverseCmp.compare(f1, f2);
      if (cmp1 == 0)
      {

        int cmp2 = this.tieCmp.compare(f1, f2);
        if (cmp2 == 0)
        {

          Node r3 = f1.getBottom();
          Node r4 = f2.getBottom();

          // a negative index on a bottom node makes the neighbouring edge decide
          if (this.runIndex[r3.index()] < 0)
          {
            // Neighbour in f1's top chain, wrapping to the head.
            Edge f3 = (f1.getNextTop() == null ? f1.getHeadTop() : f1.getNextTop());
            Node r5 = f3.getTop();

            if (this.runIndex[r4.index()] < 0)
            {
              Edge f4 = (f2.getNextTop() == null ? f2.getHeadTop() : f2.getNextTop());
              Node r6 = f4.getTop();

              // Side test as in MixedForwardOrder: differing sides decide at once.
              int cmp3 = this.runCmp.compare(r1, r5);
              int cmp4 = this.runCmp.compare(r2, r6);
              if (cmp3 < 0)
              {
                if (cmp4 > 0)
                {
                  return 1;
                }
              }
              else if (cmp4 < 0)
              {
                return -1;
              }

              int cmp6 = this.runCmp.compare(r6, r5);
              if (cmp6 == 0)
              {

                int cmp7 = this.reverseCmp.compare(f4, f3);
                if (cmp7 == 0)
                {

                  int cmp8 = this.tieCmp.compare(f4, f3);
                  if (cmp8 == 0)
                  {
                    // Bottom node indices signed by cmp3 settle the last tie.
                    return ComparisonUtil.compare(r3.index(), r4.index()) * cmp3;
                  }
                  else
                  {
                    return cmp8;
                  }
                }
                else
                {
                  return cmp7;
                }
              }
              else
              {
                return cmp6;
              }

            }

            else
            {
              // Only f1 is redirected; f2 does not enter the result.
              return this.runCmp.compare(r5, r1);
            }

          }
          else if (this.runIndex[r4.index()] < 0)
          {
            Node r5 = (f2.getNextTop() == null ? f2.getHeadTop().getTop() : f2.getNextTop().getTop());
            return this.runCmp.compare(r2, r5);
          }
          else
          {

            // Normal path: bottom places, then xCmp, tieBreak and edge index.
            int cmp3 = this.runCmp.compare(r3, r4);
            if (cmp3 == 0)
            {

              int cmp4 = this.xCmp.compare(f1, f2);
              if (cmp4 == 0)
              {

                int cmp5 = this.tieBreak.compare(f1, f2);
                if (cmp5 == 0)
                {
                  return ComparisonUtil.compare(f1.index(), f2.index());
                }
                else
                {
                  return cmp5;
                }
              }
              else
              {
                return cmp4;
              }
            }
            else
            {
              return cmp3;
            }

          }
        }
        else
        {
          return cmp2;
        }

      }
      else
      {
        return cmp1;
      }
    }

    }

    /**
     * Groups edges by top node. Edges sharing a top node are ordered by reverseCmp, then tieCmp.
     * Edges with different top nodes are ordered by their top nodes' places, and a negative level
     * on a top node redirects to a neighbour in its bottom chain.
     */
    static final class MixedReverseOrder implements Comparator
    {

    final Comparator runCmp;

    final Comparator reverseCmp;

    final Comparator tieCmp;

    final int[] runIndex;

    MixedReverseOrder(int[] runIndex, Comparator runCmp, Comparator reverseCmp, Comparator tieCmp)
    {
      this.runIndex = runIndex;
      this.runCmp = runCmp;
      this.reverseCmp = reverseCmp;
      this.tieCmp = tieCmp;
    }

    public int compare(Object o1, Object o2)
    {
      // compare two edges

      Edge f1 = (Edge) o1;
      Edge f2 = (Edge) o2;

      Node r1 = f1.getTop();
      Node r2 = f2.getTop();

      // An identity check on the Node objects, not a comparison of places.
      if (r1 == r2)
      {

        int cmp1 = this.reverseCmp.compare(f1, f2);
        if (cmp1 == 0)
        {

          return this.tieCmp.compare(f1, f2);
        }
        else
        {
          return cmp1;
        }

      }

      else
      {

        // a negative index on a top node makes the neighbouring edge decide
        if (this.runIndex[r1.index()] < 0)
        {

          // Neighbour in f1's bottom chain, wrapping to the chain head when f1 is last.
          Edge f3 = (f1.getNextBottom() == null ? f1.getHeadBottom() : f1.getNextBottom());
          Node r3 = f3.getBottom();

          if (this.runIndex[r2.index()] < 0)
          {
            Edge f4 = (f2.getNextBottom() == null ? f2.getHeadBottom() : f2.getNextBottom());
            Node r4 = f4.getBottom();

            // Each edge's own bottom node is compared with its neighbour's bottom node. If f1's
            // neighbour lies after and f2's lies before, f1 sorts after.
            int cmp2 = this.runCmp.compare(f1.getBottom(), r3);
            int cmp3 = this.runCmp.compare(f2.getBottom(), r4);
            if (cmp2 < 0)
            {
              if (cmp3 > 0)
              {
                return 1;
              }
            }
            else if (cmp3 < 0)
            {
              return -1;
            }

            int cmp5 = this.runCmp.compare(r4, r3);
            if (cmp5 == 0)
            {

              int cmp6 = this.reverseCmp.compare(f4, f3);
              if (cmp6 == 0)
              {

                int cmp7 = this.tieCmp.compare(f4, f3);
                if (cmp7 == 0)
                {
                  // Top node indices signed by cmp2 settle the last tie, giving 0 when cmp2 is 0.
                  return ComparisonUtil.compare(r1.index(), r2.index()) * cmp2;
                }
                else
                {
                  return cmp7;
                }
              }
              else
              {
                return cmp6;
              }
            }
            else
            {
              return cmp5;
            }

          }
          else
          {
            // Only f1 is redirected; f2 does not enter the result.
            return this.runCmp.compare(r3, f1.getBottom());
          }

        }
        else if (this.runIndex[r2.index()] < 0)
        {
          Node r3 = (f2.getNextBottom() == null ? f2.getHeadBottom().getBottom() : f2.getNextBottom().getBottom());
          return this.runCmp.compare(f2.getBottom(), r3);
        }
        else
        {

          // Distinct top nodes at the same place compare equal here, with no further tie break.
          return this.runCmp.compare(r1, r2);
        }
      }
    }

    }

    /**
     * Top-and-bottom mirror of MixedForwardOrder. Top nodes with negative levels are redirected
     * through the bottom chain; otherwise top nodes' places, then xCmp, tieBreak and edge index
     * decide. getLineOrder uses it when mixed is set.
     */
    static final class MixedReverseTieOrder implements Comparator
    {

    private final Comparator mirror;

    private final Comparator runCmp;

    private final Comparator reverseCmp;

    private final Comparator tieCmp;

    private final Comparator xCmp;

    private final Comparator tieBreak;

    private final int[] runIndex;

    MixedReverseTieOrder(
      int[] runIndex,
      Comparator mirror,
      Comparator runCmp,
      Comparator reverseCmp,
      Comparator tieCmp,
      Comparator xCmp,
      Comparator tieBreak)
    {
      this.runIndex = runIndex;

      this.mirror = mirror;
      this.runCmp = runCmp;

      this.reverseCmp = reverseCmp;
      this.tieCmp = tieCmp;
      this.tieBreak = tieBreak;

      this.xCmp = xCmp;
    }

    public int compare(Object o1, Object o2)
    {
      // compare two edges

      Edge f1 = (Edge) o1;
      Edge f2 = (Edge) o2;

      Node r1 = f1.getBottom();
      Node r2 = f2.getBottom();

      Node r3 = f1.getTop();
      Node r4 = f2.getTop();

      // a negative index on a top node makes the neighbouring edge decide
      if (this.runIndex[r3.index()] < 0)
      {
        // Neighbour in f1's bottom chain, wrapping to the head, and its bottom node.
        Edge f3 = (f1.getNextBottom() == null ? f1.getHeadBottom() : f1.getNextBottom());
        Node r5 = f3.getBottom();

        if (this.runIndex[r4.index()] < 0)
        {
          Edge f4 = (f2.getNextBottom() == null ? f2.getHeadBottom() : f2.getNextBottom());
          Node r6 = f4.getBottom();

          // Each bottom node is compared with its neighbour's bottom node; differing sides decide
          // as in MixedForwardOrder.
          int cmp1 = this.runCmp.compare(r1, r5);
          int cmp2 = this.runCmp.compare(r2, r6);
          if (cmp1 < 0)
          {
            if (cmp2 > 0)
            {
              return 1;
            }
          }
          else if (cmp2 < 0)
          {
            return -1;
          }

          int cmp4 = this.runCmp.compare(r6, r5);
          if (cmp4 == 0)
          {

            int cmp5 = this.reverseCmp.compare(f4, f3);
            if (cmp5 == 0)
            {

              int cmp6 = this.tieCmp.compare(f4, f3);
              if (cmp6 == 0)
              {
                // Top node indices signed by cmp1 settle the last tie.
                return ComparisonUtil.compare(r3.index(), r4.index()) * cmp1;
              }
              else
              {
                return cmp6;
              }
            }
            else
            {
              return cmp5;
            }
          }
          else
          {
            return cmp4;
          }

        }

        else
        {
          // Only f1 is redirected here.
          return this.runCmp.compare(r5, r1);
        }

      }
      else if (this.runIndex[r4.index()] < 0)
      {
        Node r5 = (f2.getNextBottom() == null ? f2.getHeadBottom().getBottom() : f2.getNextBottom().getBottom());
        return this.runCmp.compare(r2, r5);
      }
      else
      {

        // Normal path: top places, then xCmp, tieBreak and edge index.
        int cmp1 = this.runCmp.compare(r3, r4);
        if (cmp1 == 0)
        {

          int cmp2 = this.xCmp.compare(f1, f2);
          if (cmp2 == 0)
          {

            int cmp3 = this.tieBreak.compare(f1, f2);
            if (cmp3 == 0)
            {
              return ComparisonUtil.compare(f1.index(), f2.index());
            }
            else
            {
              return cmp3;
            }
          }
          else
          {
            return cmp2;
          }
        }
        else
        {
          return cmp1;
        }

      }
    }

    }

    /**
     * MixedReverseTieOrder preceded by reverseCmp and tieCmp on the edges. getCharOrder builds it
     * for the mixed case with start mode and start position in those roles.
     */
    static final class MixedReverseTieBreakOrder implements Comparator
    {

    private final Comparator mirror;

    private final Comparator runCmp;

    private final Comparator reverseCmp;

    private final Comparator tieCmp;

    private final Comparator xCmp;

    /**
     * Not final, so setTieBreak can swap it.
     */
    private Comparator tieBreak;

    private final int[] runIndex;

    MixedReverseTieBreakOrder(
      int[] runIndex,
      Comparator mirror,
      Comparator runCmp,
      Comparator reverseCmp,
      Comparator tieCmp,
      Comparator xCmp,
      Comparator tieBreak)
    {
      this.runIndex = runIndex;

      this.mirror = mirror;
      this.runCmp = runCmp;

      this.reverseCmp = reverseCmp;
      this.tieCmp = tieCmp;
      this.tieBreak = tieBreak;

      this.xCmp = xCmp;
    }

    public Comparator getTieBreak()
    {
      return this.tieBreak;
    }

    /**
     * Replaces the key consulted just before edge index; every later compare call on this instance
     * uses it.
     */
    public void setTieBreak(Comparator tieBreak)
    {
      this.tieBreak = tieBreak;
    }

    public int compare(Object o1, Object o2)
    {
      // compare two edges

      Edge f1 = (Edge) o1;
      Edge f2 = (Edge) o2;

      Node r1 = f1.getBottom();
      Node r2 = f2.getBottom();

      // The two edge keys come first; only a tie on both reaches the MixedReverseTieOrder logic
      // below.
      int cmp1 = this.reverseCmp.compare(f1, f2);
      if (cmp1 == 0)
      {

        int cmp2 = this.tieCmp.compare(f1, f2);
        if (cmp2 == 0)
        {

          Node r3 = f1.getTop();
          Node r4 = f2.getTop();

          // a negative index on a top node makes the neighbouring edge decide
          if (this.runIndex[r3.index()] < 0)
          {
            // Neighbour in f1's bottom chain, wrapping to the head.
            Edge f3 = (f1.getNextBottom() == null ? f1.getHeadBottom() : f1.getNextBottom());
            Node r5 = f3.getBottom();

            if (this.runIndex[r4.index()] < 0)
            {
              Edge f4 = (f2.getNextBottom() == null ? f2.getHeadBottom() : f2.getNextBottom());
              Node r6 = f4.getBottom();

              int cmp3 = this.runCmp.compare(r1, r5);
              int cmp4 = this.runCmp.compare(r2, r6);
              if (cmp3 < 0)
              {
                if (cmp4 > 0)
                {
                  return 1;
                }
              }
              else if (cmp4 < 0)
              {
                return -1;
              }

              int cmp6 = this.runCmp.compare(r6, r5);
              if (cmp6 == 0)
              {

                int cmp7 = this.reverseCmp.compare(f4, f3);
                if (cmp7 == 0)
                {

                  int cmp8 = this.tieCmp.compare(f4, f3);
                  if (cmp8 == 0)
                  {
                    // Top node indices signed by cmp3 settle the last tie.
                    return ComparisonUtil.compare(r3.index(), r4.index()) * cmp3;
                  }
                  else
                  {
                    return cmp8;
                  }
                }
                else
                {
                  return cmp7;
                }
              }
              else
              {
                return cmp6;
              }

            }

            else
            {
              // Only f1 is redirected; f2 does not enter the result.
              return this.runCmp.compare(r5, r1);
            }

          }
          else if (this.runIndex[r4.index()] < 0)
          {
            Node r5 = (f2.getNextBottom() == null ? f2.getHeadBottom().getBottom() : f2.getNextBottom().getBottom());
            return this.runCmp.compare(r2, r5);
          }
          else
          {

            // Normal path: top places, then xCmp, tieBreak and edge index.
            int cmp3 = this.runCmp.compare(r3, r4);
            if (cmp3 == 0)
            {

              int cmp4 = this.xCmp.compare(f1, f2);
              if (cmp4 == 0)
              {

                int cmp5 = this.tieBreak.compare(f1, f2);
                if (cmp5 == 0)
                {
                  return ComparisonUtil.compare(f1.index(), f2.index());
                }
                else
                {
                  return cmp5;
                }
              }
              else
              {
                return cmp4;
              }
            }
            else
            {
              return cmp3;
            }

          }
        }
        else
        {
          return cmp2;
        }

      }
      else
      {
        return cmp1;
      }
    }

    }

    /**
     * Bottom-node mirror of MixedReverseOrder, used by getRunOrder when mixed is set. Edges
     * sharing a bottom node fall to reverseCmp, then tieCmp.
     */
    static final class RunDirectionOrder implements Comparator
    {

    final int[] runIndex;

    final Comparator runCmp;

    final Comparator reverseCmp;

    final Comparator tieCmp;

    RunDirectionOrder(int[] runIndex, Comparator runCmp, Comparator reverseCmp, Comparator tieCmp)
    {
      this.runIndex = runIndex;
      this.runCmp = runCmp;
      this.reverseCmp = reverseCmp;
      this.tieCmp = tieCmp;
    }

    public int compare(Object o1, Object o2)
    {
      // compare two edges

      Edge f1 = (Edge) o1;
      Edge f2 = (Edge) o2;

      Node r1 = f1.getBottom();
      Node r2 = f2.getBottom();

      // An identity check on the bottom Node objects.
      if (r1 == r2)
      {

        int cmp1 = this.reverseCmp.compare(f1, f2);
        if (cmp1 == 0)
        {

          return this.tieCmp.compare(f1, f2);
        }
        else
        {
          return cmp1;
        }

      }

      else
      {

        // a negative index on a bottom node makes the neighbouring edge decide
        if (this.runIndex[r1.index()] < 0)
        {

          // Neighbour in f1's top chain, wrapping to the head when f1 is last.
          Edge f3 = (f1.getNextTop() == null ? f1.getHeadTop() : f1.getNextTop());
          Node r3 = f3.getTop();

          if (this.runIndex[r2.index()] < 0)
          {
            Edge f4 = (f2.getNextTop() == null ? f2.getHeadTop() : f2.getNextTop());
            Node r4 = f4.getTop();

            // Each edge's own top node is compared with its neighbour's top node; differing sides
            // decide at once.
            int cmp2 = this.runCmp.compare(f1.getTop(), r3);
            int cmp3 = this.runCmp.compare(f2.getTop(), r4);
            if (cmp2 < 0)
            {
              if (cmp3 > 0)
              {
                return 1;
              }
            }
            else if (cmp3 < 0)
            {
              return -1;
            }

            int cmp5 = this.runCmp.compare(r4, r3);
            if (cmp5 == 0)
            {

              int cmp6 = this.reverseCmp.compare(f4, f3);
              if (cmp6 == 0)
              {

                int cmp7 = this.tieCmp.compare(f4, f3);
                if (cmp7 == 0)
                {
                  return ComparisonUtil.compare(r1.index(), r2.index()) * cmp2;
                }
                else
                {
                  return cmp7;
                }
              }
              else
              {
                return cmp6;
              }
            }
            else
            {
              return cmp5;
            }

          }
          else
          {
            // Only f1 is redirected; f2 does not enter the result.
            return this.runCmp.compare(r3, f1.getTop());
          }

        }
        else if (this.runIndex[r2.index()] < 0)
        {
          Node r3 = (f2.getNextTop() == null ? f2.getHeadTop().getTop() : f2.getNextTop().getTop());
          return this.runCmp.compare(f2.getTop(), r3);
        }
        else
        {

          // Distinct bottom nodes at the same place compare equal, with no further tie break.
          return this.runCmp.compare(r1, r2);
        }
      }
    }

    }

    /**
     * Compares edges by the position of their top node plus an offset from their end point and end label placement.
     */
    static final class LayoutPositionOrder implements Comparator
    {

    private final LayoutContext runLookup;

    private final GraphLayoutBase layout;

    private final Layer lines;

    public LayoutPositionOrder(GraphLayoutBase layout, Layer lines, LayoutContext runLookup)
    {
      this.layout = layout;
      this.runLookup = runLookup;
      this.lines = lines;
    }

    /**
     * Adds a small offset to the top node's position: x/10000 by default, or 0.3 plus y/10000 for
     * side value 4 and minus 0.3 minus y/10000 for side value 8. Example: position 2, side 4, end
     * y 500 gives 2 + 0.3 + 0.05 = 2.35. Keeping the offset within one unit needs coordinates
     * below 7000 in size on sides 4 and 8, and below 10000 otherwise.
     */
    final float measure(Edge edge)
    {

      Direction left = this.runLookup.getElement(edge).getEnd();
      Point loc = this.layout.endPoint(edge);

      float x;
      if (left == null || left.isAny())
      {
        x = (float) (loc.x / 10000d);

        // An end with no direction uses the plain x offset, as the default branch does.
        return this.runLookup.getNodeInfo(edge.getTop()).getPosition() + x;
      }

      switch (left.getSide())
      {
      case 4:
        {
          x = .3f + (float) (loc.y / 10000d);
          break;
        }
      case 8:
        {
          x = -.3f - (float) (loc.y / 10000d);
          break;
        }
      default:
        {
          x = (float) (loc.x / 10000d);
          break;
        }
      }

      return this.runLookup.getNodeInfo(edge.getTop()).getPosition() + x;
    }

    public int compare(Object o1, Object o2)
    {
      // measure runs for both edges on every call, so each comparison queries the layout and
      // runLookup again.
      return ComparisonUtil.compare(measure(((Edge) o1)), measure(((Edge) o2)));
    }

    }

    /**
     * Compares edges by the position of their bottom node plus an offset from their start point and start label placement.
     */
    static final class ReverseLayoutPositionOrder implements Comparator
    {

    private final LayoutContext runLookup;

    private final GraphLayoutBase layout;

    private final Layer lines;

    public ReverseLayoutPositionOrder(GraphLayoutBase layout, Layer lines, LayoutContext runLookup)
    {
      this.layout = layout;
      this.runLookup = runLookup;
      this.lines = lines;
    }

    /**
     * Like LayoutPositionOrder.measure, but it starts from the bottom node and the start point,
     * and flips the sign of the y term on sides 4 and 8. Example: position 1, side 8, start y 200
     * gives 1 - 0.3 + 0.02 = 0.72.
     */
    final float measure(Edge edge)
    {

      Direction left = this.runLookup.getElement(edge).getStart();
      Point loc = this.layout.startPoint(edge);

      float x;
      if (left == null || left.isAny())
      {
        x = (float) (loc.x / 10000d);

        return this.runLookup.getNodeInfo(edge.getBottom()).getPosition() + x;
      }

      switch (left.getSide())
      {
      case 4:
        {
          x = .3f - (float) (loc.y / 10000d);
          break;
        }
      case 8:
        {
          x = -.3f + (float) (loc.y / 10000d);
          break;
        }
      default:
        {
          x = (float) (loc.x / 10000d);
          break;
        }
      }

      return this.runLookup.getNodeInfo(edge.getBottom()).getPosition() + x;
    }

    public int compare(Object o1, Object o2)
    {
      return ComparisonUtil.compare(measure(((Edge) o1)), measure(((Edge) o2)));
    }

    }

    /**
     * Compares top edges by precomputed positions from their node's place in its line and their start point.
     */
    static final class ReverseFloatPositionOrder implements Comparator
    {

    private final float[] positions;

    /**
     * Precomputes one value per edge reached through a node's top chain: k plus the start-point
     * offset, where k is the node's ordinal in its layer. k restarts at 0 in each layer, so edges
     * of different layers can share values. Edges reached by no chain keep the default 0.0.
     */
    public ReverseFloatPositionOrder(GraphLayoutBase layout, Layer lines, LayoutContext runLookup)
    {
      this.positions = new float[layout.edgeCount()];

      for (int i = 0; i < lines.size(); i++)
      {
        LayerItem line = lines.get(i);
        int k = 0;
        for (Cell cell = line.getPoints().firstCell(); cell != null; cell = cell.next())
        {
          Node node = (Node) cell.getValue();

          Edge out = node.getTopEdge();
          while (out != null)
          {
            Direction left = runLookup.getElement(out).getStart();
            Point loc = layout.startPoint(out);

            float x;
            if (left == null || left.isAny())
            {
              x = (float) (loc.x / 10000d);

              // Example: ordinal 2 and start x 300 give 2.03.
              this.positions[out.index()] = k + x;
            }

            else
            {
              switch (left.getSide())
              {
              case 4:
                {
                  x = .3f - (float) (loc.y / 10000d);
                  break;
                }
              case 8:
                {
                  x = -.3f + (float) (loc.y / 10000d);
                  break;
                }
              default:
                {
                  x = (float) (loc.x / 10000d);
                  break;
                }
              }
              this.positions[out.index()] = k + x;
            }

            out = out.getNextTop();
          }

          // k advances once per node, whether or not the node has edges.
          k++;
        }
      }
    }

    public int compare(Object o1, Object o2)
    {
      // Reads only the precomputed array, so layout changes made after construction are not seen.
      return ComparisonUtil.compare(this.positions[((Edge) o1).index()], this.positions[((Edge) o2).index()]);
    }

    }

    /**
     * Compares bottom edges by precomputed positions from their node's place in its line and their end point.
     */
    static final class FloatPositionOrder implements Comparator
    {

    private final float[] positions;

    /**
     * Same precomputation over bottom chains and end points, with the side 4 and 8 signs of
     * LayoutPositionOrder. Example: ordinal 3, side 4, end y 1000 gives 3 + 0.3 + 0.1 = 3.4. Edges
     * reached by no chain keep 0.0.
     */
    public FloatPositionOrder(GraphLayoutBase layout, Layer lines, LayoutContext runLookup)
    {
      this.positions = new float[layout.edgeCount()];

      for (int i = 0; i < lines.size(); i++)
      {
        LayerItem line = lines.get(i);
        int k = 0;
        for (Cell cell = line.getPoints().firstCell(); cell != null; cell = cell.next())
        {
          Node node = (Node) cell.getValue();

          Edge out = node.getBottomEdge();
          while (out != null)
          {
            Direction left = runLookup.getElement(out).getEnd();
            Point loc = layout.endPoint(out);

            float x;
            if (left == null || left.isAny())
            {
              x = (float) (loc.x / 10000d);

              this.positions[out.index()] = k + x;
            }

            else
            {
              switch (left.getSide())
              {
              case 4:
                {
                  x = .3f + (float) (loc.y / 10000d);
                  break;
                }
              case 8:
                {
                  x = -.3f - (float) (loc.y / 10000d);
                  break;
                }
              default:
                {
                  x = (float) (loc.x / 10000d);
                  break;
                }
              }
              this.positions[out.index()] = k + x;
            }

            out = out.getNextBottom();
          }

          // k advances once per node, whether or not the node has edges.
          k++;
        }
      }
    }

    public int compare(Object o1, Object o2)
    {
      // Reads only the precomputed array, so layout changes made after construction are not seen.
      return ComparisonUtil.compare(this.positions[((Edge) o1).index()], this.positions[((Edge) o2).index()]);
    }

    }

}
