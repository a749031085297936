package com.velmetia.layout.factory;

import com.velmetia.obf.layout.AbstractGraphLayouter;
import com.velmetia.obf.layout.DefaultLayoutFactory;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.labels.EdgeLabelPlacer;
import com.velmetia.labels.LabelPlacer;
import com.velmetia.labels.LabelLayoutDecorator;
import com.velmetia.labels.LayoutStage;

import java.util.Iterator;

import org.eclipse.gef.ConnectionEditPart;

/**
 * A factory that creates an edge layouter chosen by the layout options and
 * the selected parts that need to be laid out.
 */
public class EdgeLayouterFactory extends AbstractGraphLayouter<LayoutStage>{
    @Override
    public LayoutStage createLayouter() {
      RoutingOptions options = getFeedback();
      Object edgeLayouter;
      
      // Despite its name, this check is true when edges only are requested or every selected part
      // is a connection; then the default layout replaces both pr.OrthogonalEdgeLayouter and qb.PartialLayouter.
      if(hasNoConnectionParts(options)){
        edgeLayouter=DefaultLayoutFactory.createDefaultLayout();
      }
      else{
        if(options.getSourceLocked()){
          edgeLayouter=new com.velmetia.obf.qb.PartialLayouter();
        }
        else{
          edgeLayouter=new com.velmetia.obf.pr.OrthogonalEdgeLayouter();
        }
      }
      
      // All three branches must yield a LayoutStage, or this cast throws ClassCastException.
      return (LayoutStage) edgeLayouter;
    }

    /**
     * Returns true if only edges are to be laid out or every selected part
     * is a connection.
     */
    private boolean hasNoConnectionParts(RoutingOptions options) {
      boolean hasNoConnectionParts = options.getTargetLocked();
      // With a null selection the edges-only flag alone decides; an empty selection yields true,
      // because the loop finds no part that is not a connection.
      if(!hasNoConnectionParts && options.getTargets() != null){
          hasNoConnectionParts = true;
          for(Iterator it = options.getTargets().iterator(); it.hasNext();){
              if(!(it.next() instanceof ConnectionEditPart)){
                  hasNoConnectionParts = false;
                  break;
              }
          }
      }
      return hasNoConnectionParts;
    }

    @Override
    protected EdgeLabelPlacer createPrimaryPortConstraint() {
      return new LabelPlacer();
    }

    @Override
    protected EdgeLabelPlacer createTertiaryPortConstraint() {
      return new LabelPlacer();
    }

    @Override
    protected EdgeLabelPlacer createSecondaryPortConstraint() {
      return new LabelPlacer();
    }

    @Override
    protected void configureLayouter(LayoutStage edgeLayouter) {
      // Only the two types built above get settings; any other layouter, such as the default
      // layout, is left as it is.
      if(edgeLayouter instanceof com.velmetia.obf.pr.OrthogonalEdgeLayouter){
        com.velmetia.obf.pr.OrthogonalEdgeLayouter orthogonalEdgeLayouter=(com.velmetia.obf.pr.OrthogonalEdgeLayouter)edgeLayouter;
        
        orthogonalEdgeLayouter.setFlag(true);
        orthogonalEdgeLayouter.setLabelLayouter(new LabelLayoutDecorator());
        orthogonalEdgeLayouter.setLabelLayouterEnabled(true);
        orthogonalEdgeLayouter.setValue(13);
        orthogonalEdgeLayouter.setStyle((byte) 2);
      }
      else if((Object) edgeLayouter instanceof com.velmetia.obf.qb.PartialLayouter){
        com.velmetia.obf.qb.PartialLayouter partialLayouter=(com.velmetia.obf.qb.PartialLayouter)(Object)edgeLayouter;
        
        // Same settings as the pr.OrthogonalEdgeLayouter branch above except setStyle((byte) 0); keep both in step.
        com.velmetia.obf.pr.OrthogonalEdgeLayouter orthogonalEdgeLayouter=new com.velmetia.obf.pr.OrthogonalEdgeLayouter();
        orthogonalEdgeLayouter.setStyle((byte) 0);
        orthogonalEdgeLayouter.setFlag(true);
        orthogonalEdgeLayouter.setLabelLayouter(new LabelLayoutDecorator());
        orthogonalEdgeLayouter.setLabelLayouterEnabled(true);
        orthogonalEdgeLayouter.setValue(13);
        
        partialLayouter.setRouter(orthogonalEdgeLayouter);
        partialLayouter.setRoutingStage(DefaultLayoutFactory.createLayout("y.layout.partial.PartialLayouter.ROUTE_EDGE_DPKEY"));
        partialLayouter.setStyle((byte) 2);
        partialLayouter.setFirst(true);
        partialLayouter.setDistance(50);
        partialLayouter.setSecond(true);
        partialLayouter.setThird(true);
        partialLayouter.setMode((byte) 2);
      }
    }

}
