/*
 * Removes bend points that lie on a straight line through their neighbours from the paths of the
 * selected edges, runs the core layout, then puts those points back at the same fractions of the
 * segment they were merged into. The first pass walks each path with a start point s and a running
 * end t, merging collinear points and collecting one BendRecord per merged run into a shared list.
 * The second pass reads those records after doLayoutCore has moved the paths.
 */
package com.velmetia.obf.routingsupport;

import com.velmetia.layout.ControlFlags;
import com.velmetia.obf.geometry.Angles;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CollinearBendHider extends AbstractLayouter
{
  /**
   * Key of the data provider that picks which edges are processed; when the graph has no provider
   * under this key, every edge is processed.
   */
  public static final Object SELECTED_EDGES_KEY = "CollinearBendHider#SELECTED_EDGES";

  public CollinearBendHider( LayoutStage context )
  {
    super( context );
  }

  public boolean canLayout( GraphLayoutBase graph )
  {
    return true;
  }

  public void doLayout( GraphLayoutBase graph )
  {
    List bends = new ArrayList();
    DataProvider es = graph.getDataProvider( SELECTED_EDGES_KEY );

    //Visit the successive segments of every selected edge.

    EdgeCursor ec = graph.edges();
    LOOP: { while( ec.ok() )
    {
      Edge e = ec.edge();
      // Setting the halt flag leaves the outer block, skipping the remaining edges and
      // doLayoutCore, while bends already recorded are still reinserted below.
      if( ControlFlags.halt ) break LOOP;

      if( es == null || es.contains( e ) )
      {
        // The path list includes both end points, and the loop below takes the first cell as s and
        // the second as t.
        EdgeList2 chain = graph.getEdgeWithEndsList( e );

        ListCell cell = chain.firstCell();

        Point s = (Point)cell.getInfo();
        cell = cell.next();

        Point t = (Point)cell.getInfo();

        int segment = 1;
        int n = chain.size();

        BendRecord bendR = new BendRecord( e, segment );

        cell = cell.next();

        boolean collinear;

        INNER: { while( cell != null )
        {
          Point p = (Point)cell.getInfo();
          collinear = Angles.isCollinear( s, p, t );

          if( ControlFlags.halt ) break INNER;

          if( collinear )
          {
            // The offset s–t is stored as an absolute distance. Example: with s=(0,0), t=(3,0) and
            // p=(10,0), 3 is stored and t moves to p; if the next point bends, recordBend turns 3
            // into 3/10 = 0.3.
            double dist = s.distanceTo( t );
            bendR.ratios.add( new Double( dist ) );

            // t lies between s and p, so its cell is dropped
            chain.removeCell( cell.prev() );
            t = p;
          }
          else
          {
            // A bend ends the run: the finished record is kept only if it merged something, and a
            // new run starts at t.
            recordBend( s, t, bendR, bends );
            bendR = new BendRecord( e, segment + 1 );

            s = t;

            t = p;
          }

          cell = cell.next();

          segment++; }

          collinear = bendR.ratios.isEmpty();
        }

        if( !collinear )
        {
          recordBend( s, t, bendR, bends );
        }

        if( chain.size() < n )
          graph.setEdgePath( e, chain );
      }

      ec.next(); }

    //Run the core algorithm, then reinsert the hidden bends.

    doLayoutCore( graph );
    }

    // Each record walks bendCount cells into the edge's new path; the point before that cell
    // becomes s and the cell's point becomes t, and each ratio is mapped onto that segment, so in
    // the example a new segment from (0,0) to (0,20) gets a point at (0,6).
    Iterator it = bends.iterator();

    LOOP2: { while( it.hasNext() )
    {
      BendRecord bendR = (BendRecord)it.next();

      EdgeList2 chain = graph.getEdgeWithEndsList( bendR.edge );
      Point s;
      Point t;

      ListCell cell = chain.firstCell();
      s = (Point)chain.first();

      for( int segment = bendR.bendCount; cell != null && segment > 0; segment -- )
      {
        if( segment == 1 )
          s = (Point)cell.getInfo();

        cell = cell.next();
      }

      if( cell != null )
      {
        t = (Point)cell.getInfo();

        Iterator jt = bendR.ratios.iterator();

        LOOP3: { while( jt.hasNext() )
        {
          double ratio = ( (Double)jt.next() ).doubleValue();

          Point p
             = new Point( s.x + ratio * ( t.x - s.x ), s.y + ratio * ( t.y - s.y ) );
          chain.insertBefore( p, cell );

          if( ControlFlags.halt ) break LOOP3; }
        }

        graph.setEdgePath( bendR.edge, chain );

        if( ControlFlags.halt ) break LOOP2;
      }
    }
    }
  }

  /**
   * Drops records with no ratios; the others get each offset divided by the length of s–t, which
   * is left unchanged when that length is zero.
   */
  private void recordBend( Point s, Point t, BendRecord bendR, List records )
  {
    if( bendR.isTrivial() )
      return;

    bendR.scaleRatios( s, t );
    records.add( bendR );
  }

  private static class BendRecord
  {
    Edge edge;
    int bendCount;

    List ratios = new ArrayList();

    public BendRecord( Edge edge, int bendCount )
    {
      this.edge = edge;
      this.bendCount = bendCount;
    }

    public boolean isTrivial()
    {
      return this.ratios.isEmpty();
    }

    public void scaleRatios( Point s, Point t )
    {
      double dist = s.distanceTo( t );

      if( dist > 0.0 )
      {
        List list = new ArrayList();
        Iterator it = this.ratios.iterator();

        while( it.hasNext() )
        {
          double ratio = ( (Double)it.next() ).doubleValue();

          list.add( new Double( ratio / dist ) );

          if( ControlFlags.halt ) return;
        }

        this.ratios = list;
      }
    }
  }
}
