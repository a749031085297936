/*
 * Assigns integer levels to segments given by two points and maps those levels onto coordinates
 * between two bounds. Callers register single segments with addSegment or groups with
 * addChainSegment, call computeLevels, then query getLevel, getChainLevel or positionOf.
 * computeLevels turns each group into one bounding segment, sorts every segment by where its ends
 * lie relative to midCoord, and places them on an envelope of EndPoints in which each new segment
 * sits one level above the highest step its x range covers.
 */
package com.velmetia.obf.routingsupport;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Chain;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.layout.ControlFlags;
import com.velmetia.obf.util.ComparisonUtil;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LevelAssigner
{
  /**
   * Chain key to the Chain of its segments; after computeLevels each Chain object is also the key
   * of its bounding segment in segmentsByKey.
   */
  private Map keyToChain;
  private List chains;
  /**
   * Segment key to the Chain holding it, which findSegment uses to resolve a chain member to its
   * chain's segment.
   */
  private Map edgeToChain;

  /**
   * In MODE_NORMAL incoming points go through Point.swapCoordinates before being stored.
   */
  private byte mode;

  private Map segmentsByKey;
  private List segmentList;

  private double minCoord;
  private double midCoord;
  private double maxCoord;

  /**
   * Highest level assigned so far; -1 until a segment is placed on the envelope.
   */
  private int maxLevel;

  private Set keys;

  /**
   * When set, segments shorter than tolerance along x get level 0 and are left out of the
   * envelope.
   */
  private boolean skipShort;

  private double tolerance;

  public static final byte MODE_NORMAL = 0;
  public static final byte MODE_FLIPPED = 1;

  public LevelAssigner(double minCoord, double maxCoord)
  {
    this(minCoord, maxCoord, MODE_FLIPPED);
  }

  public LevelAssigner(double minCoord, double maxCoord, byte mode)
  {
    this.keyToChain = new HashMap();
    this.chains = new ArrayList();
    this.edgeToChain = new HashMap();

    this.keys = new HashSet();

    this.skipShort = true;
    this.tolerance = 0.5;

    this.segmentsByKey = new HashMap( 11 );
    this.segmentList = new ArrayList( 62 );

    this.reset( minCoord, maxCoord, mode );
  }

  /**
   * Clears every registered segment and chain; the two bounds may be given in either order.
   */
  public void reset( double minCoord, double maxCoord, byte mode )
  {
    this.keys.clear();
    this.edgeToChain.clear();
    this.chains.clear();
    this.keyToChain.clear();

    this.minCoord = Math.min( minCoord, maxCoord );
    this.maxCoord = Math.max( minCoord, maxCoord );
    this.midCoord = ( minCoord + maxCoord ) / 2.0 ;
    this.mode = mode;

    this.segmentsByKey.clear();
    this.segmentList.clear();
    this.maxLevel = -1;
  }

  /**
   * Stores the segment with its smaller-x point as start, which the envelope walk in assignLevel
   * relies on; a repeated key replaces the earlier entry in segmentsByKey, but both stay in
   * segmentList and get levelled.
   */
  public void addSegment( Object key, Point a, Point b )
  {
    if( this.mode == MODE_NORMAL )
    {
      a = Point.swapCoordinates(a);
      b = Point.swapCoordinates(b);
    }

    Segment segment;

    if( a.x > b.x )
    {
      segment = new Segment( key, b, a );
      if( !ControlFlags.halt )
      {
        this.segmentsByKey.put( key, segment );
        this.segmentList.add( segment );
        this.keys.add( key );
        return;
      }
    }

    segment = new Segment( key, a, b );
    this.segmentsByKey.put( key, segment );
    this.segmentList.add( segment );
    this.keys.add( key );
  }

  /**
   * Adds the segment to the chain for chainKey, creating that chain on first use; chain members
   * are levelled only through the chain's bounding segment built in computeLevels.
   */
  public void addChainSegment( Object key, Object chainKey, Point a, Point b )
  {
    if( this.mode == MODE_NORMAL )
    {
      a = Point.swapCoordinates(a);
      b = Point.swapCoordinates(b);
    }

    Chain chain = (Chain) this.keyToChain.get( chainKey );

    if( chain == null )
    {
      chain = new Chain();

      this.keyToChain.put( chainKey, chain );
      this.chains.add( chain );
    }

    if( a.x > b.x )
    {
      chain.add( new Segment( key, b, a ) );
      if( !ControlFlags.halt )
      {
        this.edgeToChain.put( key, chain );
        return;
      }
    }

    chain.add( new Segment( key, a, b ) );
    this.edgeToChain.put( key, chain );
  }

  public Iterator keyIterator()
  {
    return this.keys.iterator();
  }

  public boolean containsKey( Object key )
  {
    return this.keys.contains( key );  
  }

  /**
   * True only once computeLevels has built the bounding segment of that chain.
   */
  public boolean hasSegmentFor( Object chainKey )
  {
    Object mk = this.keyToChain.get( chainKey );

    return mk != null && this.segmentsByKey.containsKey( mk );
  }

  /**
   * The envelope starts as one step of height -1 from minX to maxX, so the first placed segment
   * gets level round(-1 + 1) = 0.
   */
  public void computeLevels()
  {
    if( this.keyToChain.size() > 0 )
    {
      this.buildChainSegments();
    }

    Segment[] segments = new Segment[ this.segmentList.size() ];

    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;

    LOOP: { for( int i = ( this.segmentList.size() - 1 ); i >= 0; i-- )
    {
      segments[ i ] = (Segment) this.segmentList.get( i );

      maxX = Math.max( maxX, segments[ i ].end.x );
      minX = Math.min( minX, segments[ i ].start.x );

      if( ControlFlags.halt ) break LOOP; }

      ComparisonUtil.sort( segments, new SegmentComparator() );
    }

    Chain chain = new Chain();

    chain.addFirst( new EndPoint( minX, -1.0 ) );
    chain.addLast( new EndPoint( maxX, -1.0 ) );

    LOOP2: { for( int i = 0; i < segments.length; i++ )
    {
      assignLevel( chain, segments[ i ] );

      if( ControlFlags.halt ) break LOOP2; }
    }
  }

  /**
   * Replaces each chain by one segment spanning its x range and keyed by the Chain itself. Each
   * end takes minY when the segment holding that extreme x has that end below midCoord, otherwise
   * maxY; a chain whose leftmost segment starts below mid and whose rightmost one ends above it
   * gets start (minX, minY) and end (maxX, maxY). Member keys are added to keys.
   */
  private void buildChainSegments()
  {
    LOOP: { for( int i = this.chains.size() - 1; i >= 0; i-- )
    {
      double minX = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;

      double minY = minX;
      double maxY = maxX;

      boolean existsLeft = true;
      boolean existsRight = true;

      Chain chain = (Chain) this.chains.get( i );
      ListCell cell = chain.firstCell();

      LOOP2: { while( cell != null )
      {
        Segment s = (Segment) cell.getInfo();

        if( s.start.y < minY )
          minY = s.start.y;

        if( s.end.y < minY )
          minY = s.end.y;

        if( s.start.y > maxY )
          maxY = s.start.y;

        if( s.end.y > maxY )
          maxY = s.end.y;

        if( s.start.x < minX )
        {
          minX = s.start.x;

          byte c = s.classify( this.midCoord );
          existsLeft = c == Segment.START_BELOW || c == Segment.BOTH_BELOW;
        }

        if( s.end.x > maxX )
        {
          maxX = s.end.x;

          byte c = s.classify( this.midCoord );
          existsRight = c == Segment.END_BELOW || c == Segment.BOTH_BELOW;
        }

        this.keys.add( s.key );

        cell = cell.next();

        if( ControlFlags.halt ) break LOOP2; }
      }

      Point start = new Point( minX, existsLeft ? minY : maxY );
      Point end = new Point( maxX, existsRight ? minY : maxY );

      Segment segment = new Segment( chain, start, end );

      this.segmentsByKey.put( chain, segment );
      this.segmentList.add( segment );

      if( ControlFlags.halt ) break LOOP; }
    }
  }

  /**
   * Maps the level linearly onto minCoord..maxCoord; for example, bounds 0 and 30 with maxLevel 3
   * put level 2 at 20, and with a single level every key goes to the middle.
   */
  public double positionOf( Object key )
  {
    if( this.maxLevel == 0 )
      return ( this.minCoord + this.maxCoord ) * 0.5;
  
    int idx = this.getLevel( key );

    return this.minCoord + ( ( (double) idx ) / ( (double) this.maxLevel ) ) * ( this.maxCoord - this.minCoord ) ;
  }

  public int getLevelCount()
  {
    return this.maxLevel + 1;
  }

  /**
   * Throws IllegalArgumentException for an unregistered key.
   */
  public int getLevel( Object key )
  {
    return this.findSegment( key ).level;
  }

  public int getChainLevel( Object key )
  {
    return this.getLevel( this.keyToChain.get( key ) );
  }

  /**
   * The envelope chain holds EndPoints sorted by x, each giving the height from its x up to the
   * next point. The segment is placed one above the highest step it covers, and the envelope over
   * its span is raised to that level.
   */
  private void assignLevel( Chain chain, Segment segment )
  {
    if( this.skipShort && ( Math.abs( segment.start.x - segment.end.x ) < this.tolerance ) )
    {
      segment.level = 0;
      return;
    }

    byte c = segment.classify( this.midCoord );

    EndPoint startPoint = new EndPoint( segment.start.getX(), segment.start.getY(), c == Segment.BOTH_BELOW || c == Segment.START_BELOW );
    EndPoint endPoint = new EndPoint( segment.end.getX(), segment.end.getY(), c == Segment.BOTH_BELOW || c == Segment.END_BELOW );

    double maxRightY;
    double maxY;

    ListCell cell = chain.firstCell();

    EndPoint point = (EndPoint) cell.getInfo();

    maxY = point.getY();

    ListCell startCell;

    // Skip the envelope points left of the segment start.
    LOOP: { while( startPoint.getX() > point.getX() )
    {
      // maxY ends as the height of the last step that starts left of the segment, which is the
      // step covering its start.
      maxY = point.getY();

      cell = cell.next();
      if( ControlFlags.halt ) { startCell = cell; break LOOP; }

      point = (EndPoint) cell.getInfo();
    }

    // The inserted cell is overwritten below with the new raised step.
    startCell = chain.insertBefore( startPoint, cell );
    }

    maxRightY = maxY;

    ListCell prevCell;

    // Drop the envelope points covered by the segment.
    LOOP2: { while( endPoint.getX() >= point.getX() )
    {
      // Every removed step lies under the segment; maxY collects the highest, and maxRightY keeps
      // the last one, which is the height that resumes right of the segment end.
      maxRightY = point.getY();
      maxY = Math.max( maxRightY, maxY );

      chain.removeCell( cell );

      cell = cell.next();
      if( ControlFlags.halt ) { prevCell = cell; break LOOP2; }

      if( cell == null )
        break;

      point = (EndPoint) cell.getInfo();
    }

    prevCell = startCell.prev();
    }

    // Within 5 units of either end, a neighbouring step whose flag differs from that end's
    // below-mid flag also lifts the level: on the left the height before that step counts, and on
    // the right the step itself. Points stored in the envelope come from the two-argument
    // constructor and so carry true.
    if( prevCell != null )
    {
      EndPoint otherPoint = (EndPoint) startCell.prev().getInfo();

      if( ( otherPoint.getX() + 5.0 ) > startPoint.getX() && otherPoint.startSide != startPoint.startSide )
      {
        if( startCell.prev().prev() != null )
        {
          otherPoint = (EndPoint) startCell.prev().prev().getInfo();
          maxY = Math.max( maxY, otherPoint.getY() );
        }
      }
    }

    if( startCell.next() != null )
    {
      EndPoint otherPoint = (EndPoint) startCell.next().getInfo();

      if( ( otherPoint.getX() - 5.0 ) < endPoint.getX() && otherPoint.startSide != endPoint.startSide )
        maxY = Math.max( maxY, otherPoint.getY() );
    }

    // Example: a segment on the initial envelope sees only -1, becomes a step of height 0 and gets
    // level 0; a later segment overlapping it sees 0 and gets level 1.
    startCell.setInfo( new EndPoint( segment.start.getX(), maxY + 1.0 ) );
    chain.insertAfter( new EndPoint( segment.end.getX(), maxRightY ), startCell );

    segment.level = (int) Math.round( maxY + 1.0 );
    this.maxLevel = Math.max( this.maxLevel, segment.level );
  }

  /**
   * Looks the key up directly, then as a chain member through edgeToChain; the latter yields null
   * until computeLevels has built that chain's segment.
   */
  private Segment findSegment( Object key )
  {
    Segment segment = (Segment) this.segmentsByKey.get( key );

    if( segment == null )
    {
      key = this.edgeToChain.get( key );

      if( key != null )
        segment = (Segment) this.segmentsByKey.get( key );
      else
        throw new IllegalArgumentException( "No such key registered!" );
    }

    return segment;
  }

  public boolean isSmoothing()
  {
    return this.skipShort;
  }

  public void setSmoothing( boolean smoothing )
  {
    this.skipShort = smoothing;
  }

  public double getTolerance()
  {
    return this.tolerance;
  }

  public void setTolerance( double tolerance )
  {
    this.tolerance = tolerance;
  }

  /**
   * One step of the envelope: x is where it begins and y is its height; for the points built from
   * a segment's ends, startSide tells whether that end lies below midCoord.
   */
  private static class EndPoint extends Point2D.Double
  {
    boolean startSide;

    EndPoint( double x, double y )
    {
      this( x, y, true );
    }

    EndPoint( double x, double y, boolean startSide )
    {
      super( x, y );
      this.startSide = startSide;
    }
  }

  static class Segment
  {
    Object key;

    Point start;
    Point end;

    int level;

    static final byte BOTH_BELOW = 0;
    static final byte START_BELOW = 1;
    static final byte END_BELOW = 2;
    static final byte BOTH_ABOVE = 3;

    Segment( Object key, Point start, Point end )
    {
      this.key = key;
      this.start = start;
      this.end = end;
    }

    /**
     * An end counts as below only when its y is strictly less than mid, so an end exactly at mid
     * counts as above.
     */
    byte classify( double mid )
    {
      if( this.start.y < mid )
      {
        if( this.end.y < mid )
          return BOTH_BELOW;

        return START_BELOW;        
      }
      else

      if( this.end.y < mid)
        return END_BELOW;

      else
        return BOTH_ABOVE;
    }
  }

  /**
   * Orders first by class constant, so BOTH_BELOW segments precede START_BELOW, END_BELOW and
   * BOTH_ABOVE ones. Within a class, BOTH_BELOW puts a nested segment before the one containing it
   * and BOTH_ABOVE puts the containing one first, while START_BELOW puts a segment whose two ends
   * both lie further right first and END_BELOW does so for ends further left. Remaining BOTH_BELOW
   * and BOTH_ABOVE pairs fall back to start x, then end x.
   */
  private class SegmentComparator implements ComparisonUtil.Marker, Comparator
  {
    public int compare( Object p1, Object p2 )
    {
      Segment s1 = (Segment) p1;
      Segment s2 = (Segment) p2;

      byte c1 = s1.classify( midCoordOf(LevelAssigner.this) );
      byte c2 = s2.classify( midCoordOf(LevelAssigner.this) );

      if( c1 != c2 )
        return ComparisonUtil.compare( c1, c2 );

      switch( c1 )
      {
        case Segment.BOTH_BELOW:
          if( s1.start.x > s2.start.x && s1.end.x < s2.end.x )
            return -1;

          if( s2.start.x > s1.start.x && s2.end.x < s1.end.x )
            return 1;

          if( s1.end.x < s2.start.x )
            return -1;

          if( s2.end.x < s1.start.x )
            return 1;

          break;

        case Segment.START_BELOW:
          if( s1.start.x > s2.start.x && s1.end.x > s2.end.x )
            return -1;

          if( s2.start.x > s1.start.x && s2.end.x > s1.end.x )
            return 1;

          if( s1.start.x == s2.start.x )
            return s1.end.x > s2.end.x ? -1 : 1;
          else

          if( s1.end.x == s2.end.x )
            return s1.start.x > s2.start.x ? -1 : 1;

          else
            return s1.start.x <= s2.start.x ? -1 : 1;

        case Segment.END_BELOW:
          if( s1.start.x < s2.start.x && s1.end.x < s2.end.x )
            return -1;

          if( s2.start.x < s1.start.x && s2.end.x < s1.end.x )
            return 1;

          if( s1.start.x == s2.start.x )
            return s1.end.x < s2.end.x ? -1 : 1;
          else

          if( s1.end.x == s2.end.x )
            return s1.start.x < s2.start.x ? -1 : 1;

          else
            return s1.start.x >= s2.start.x ? -1 : 1;

        case Segment.BOTH_ABOVE:
          if( s1.start.x < s2.start.x && s1.end.x > s2.end.x )
            return -1;

          if( s2.start.x < s1.start.x && s2.end.x > s1.end.x )
            return 1;

          if( s1.end.x < s2.start.x )
            return -1;

          if( s2.end.x < s1.start.x )
            return 1;

          break;
      }

      int result = ComparisonUtil.compare( s1.start.x, s2.start.x );

      if( result == 0 )
      {
        result = ComparisonUtil.compare( s1.end.x, s2.end.x );

        if( result == 0 )
          result = -ComparisonUtil.compare( s1.start.x, s2.start.x );
      }

      return result;
    }
  }

  /**
   * Lets the inner comparator read midCoord through an explicit instance.
   */
  static double midCoordOf(LevelAssigner levelAssigner) {
    return levelAssigner.midCoord;
  }
}
