package com.velmetia.layout.compaction;

import com.velmetia.obf.cost.ConfigurableCostModel;
import com.velmetia.obf.cost.CostModel;
import com.velmetia.obf.cost.SimpleCostModel;
import com.velmetia.obf.edgelabel.PlacementResult;
import com.velmetia.obf.edgelabel.PlacementStrategy;
import com.velmetia.labels.GraphLayoutBase;

/**
 * Configures and runs the edge label placement with a cost model, a placement
 * strategy and compactor options.
 */
public class PlacementConfig extends com.velmetia.obf.labeling.Layouter
    implements LayoutConstants {
  /**
   * Selects the placement strategy.
   */
  protected short variant = ALIGN_0;

  /**
   * Fill mode passed to the compactor.
   */
  protected short fillMode = FILL_0;

  /**
   * Selects the cost model.
   */
  protected short layoutMode = LAYOUT_0;

  /**
   * Scale mode passed to the compactor.
   */
  protected short scale = SIDE_0;

  /**
   * Number of compaction passes.
   */
  private int depth = 3;

  /**
   * Spacing used for the placement and the compaction.
   */
  private int spacing = 25;

  /** Result of the last run. */
  private PlacementResult result = null;

  /** Passed to the compactor as DP mode. */
  private boolean useOffset = false;

  /**
   * Creates a new instance.
   */
  public PlacementConfig() {
    initialize();
  }

  /**
   * Returns the spacing.
   * 
   * @return the spacing
   */
  public int getSpacing() {
    return spacing;
  }

  /**
   * Specifies the spacing.
   */
  public void setSpacing(int spacing) {
    this.spacing = spacing;
  }

  /**
   * Specifies the variant that selects the placement strategy.
   * 
   * @param mode {@link LayoutConstants#ALIGN_0} or
   * {@link LayoutConstants#ALIGN_1}.
   */
  public void setVariant(short mode) {
    this.variant = mode;
  }

  /**
   * Returns current variant.
   * 
   * @return the variant.
   */
  public short getVariant() {
    return variant;
  }

  /**
   * Returns current fill mode.
   * 
   * @return the fill mode.
   */
  public short getFillMode() {
    return fillMode;
  }

  /**
   * Specifies a fill mode.
   * 
   * @param mode the fill mode.
   */
  public void setFillMode(short mode) {
    this.fillMode = mode;
  }

  /**
   * Returns current layout mode.
   * 
   * @return {@link LayoutConstants#LAYOUT_0} ...
   * {@link LayoutConstants#LAYOUT_4}.
   */
  public short getLayoutMode() {
    return layoutMode;
  }

  /**
   * Specifies a layout mode that selects the cost model.
   * 
   * @param mode {@link LayoutConstants#LAYOUT_0} ...
   * {@link LayoutConstants#LAYOUT_4}.
   */
  public void setLayoutMode(short mode) {
    this.layoutMode = mode;
  }

  /**
   * Specifies a scale mode.
   * 
   * @param mode the scale mode.
   */
  public void setScale(short mode) {
    this.scale = mode;
  }

  /**
   * Returns current scale mode.
   * 
   * @return the scale mode.
   */
  public short getScale() {
    return scale;
  }

  /**
   * Specifies a new value for depth.
   */
  public void setDepth(int depth) {
    this.depth = depth;
  }

  /**
   * Returns current depth.
   */
  public int getDepth() {
    return depth;
  }

  public void setUseOffset(boolean use) {
    this.useOffset = use;
  }

  /**
   * Returns the result of the run.
   */
  public com.velmetia.obf.edgelabel.PlacementResult getResult() {
    return result;
  }

  /**
   * @return true, iff this instance supports the specified graph.
   */
  public boolean accepts(GraphLayoutBase aGraph) {
    // Every graph is accepted. There is no check on graph shape.
    return true;
  }

  /**
   * Does the layout.
   * 
   * @see com.velmetia.obf.labeling.Layouter#build(GraphLayoutBase)
   */
  public void build(GraphLayoutBase graph) {
    // Order matters: spacing, cost model, strategy and solver options must all be set on the
    // placer before place runs. The result can only be read after place has run.
    com.velmetia.obf.edgelabel.EdgeLabelPlacer ld = new com.velmetia.obf.edgelabel.EdgeLabelPlacer();
    ld.setSpacing(spacing);

    // choose cost model
    com.velmetia.obf.cost.CostModel cm = createCostMode();

    // choose placement strategy
    PlacementStrategy as = createStrategy();

    // choose solver options
    OrthogonalCompactor solverOptions = createSolverOptions();
    // The useOffset flag is handed over unchanged as the compactor's DP mode. It defaults to
    // false.
    solverOptions.setDpMode(useOffset);
    solverOptions.setSpacing(getSpacing());
    // The fill mode is passed on as the minimum separation value. The default is FILL_0.
    solverOptions.setMinSeparation(fillMode);
    // The scale mode is what picks the compactor type.
    solverOptions.setCompactorType(scale);

    // The depth sets the number of compaction passes. The default is 3.
    solverOptions.setPasses(depth);

    ld.setCostModel(cm);
    ld.setStrategy(as);
    ld.setSolverOptions(solverOptions);
    ld.place(graph);
    // The result is overwritten on every build, so getResult only reflects the most recent run.
    result = ld.getResult();
  }

  /**
   * Returns cost mode used for edge label placement.
   */
  protected CostModel createCostMode() {
    // For a layout mode outside LAYOUT_0 to LAYOUT_4 no case matches, and null is returned.
    CostModel cm = null;
    switch (getLayoutMode()) {
      case LAYOUT_0: {
        // LAYOUT_0 to LAYOUT_3 cover the four combinations of fixed edge lengths (on for 0 and 1)
        // and label size use (on for 0 and 2). Every one of them minimizes costs.
        ConfigurableCostModel aCosts = new ConfigurableCostModel();
        aCosts.setMinimizeCosts(true);
        aCosts.setFixedEdgeLengths(true);
        aCosts.setUseLabelSize(true);
        // A label size of -1 is set only when label size is used.
        aCosts.setLabelSize(-1);
        cm = aCosts;
        break;
      }
      case LAYOUT_1: {
        ConfigurableCostModel aCosts = new ConfigurableCostModel();
        aCosts.setMinimizeCosts(true);
        aCosts.setFixedEdgeLengths(true);
        aCosts.setUseLabelSize(false);
        cm = aCosts;
        break;
      }
      case LAYOUT_2: {
        ConfigurableCostModel aCosts = new ConfigurableCostModel();
        aCosts.setMinimizeCosts(true);
        aCosts.setFixedEdgeLengths(false);
        aCosts.setUseLabelSize(true);
        aCosts.setLabelSize(-1);
        cm = aCosts;
        break;
      }
      case LAYOUT_3: {
        ConfigurableCostModel aCosts = new ConfigurableCostModel();
        aCosts.setMinimizeCosts(true);
        aCosts.setFixedEdgeLengths(false);
        aCosts.setUseLabelSize(false);
        cm = aCosts;
        break;
      }
      case LAYOUT_4: {
        // LAYOUT_4 is the only mode that uses the simple cost model, and it sets no options on it.
        cm = new SimpleCostModel();
        break;
      }
    }
    return cm;
  }

  /**
   * Returns the strategy for this instance.
   */
  protected PlacementStrategy createStrategy() {
    PlacementStrategy as = null;

    // Only ALIGN_0 and ALIGN_1 produce a strategy. Both use the flow strategy and differ only in
    // solver. ALIGN_2 to ALIGN_4 return null.
    switch (getVariant()) {
      case ALIGN_0: {
        FlowPlacementStrategy s = new FlowPlacementStrategy();
        s.setSolver(new MinCostFlowSolver());
        as = s;
        break;
      }
      case ALIGN_1: {
        FlowPlacementStrategy s = new FlowPlacementStrategy();
        s.setSolver(new CompactionSolver());
        as = s;
        break;
      }
    }

    return as;
  }

  /**
   * Returns solver options for this instance.
   */
  protected OrthogonalCompactor createSolverOptions() {
    // This is a protected factory, so a subclass can return another compactor. build then applies
    // the same options to it.
    return new OrthogonalCompactor();
  }
}
