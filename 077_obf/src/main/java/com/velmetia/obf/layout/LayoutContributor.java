package com.velmetia.obf.layout;

import com.velmetia.diagrams.connection.ConnectionPolicy;
import com.velmetia.diagrams.connection.RoutingOptions;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;

/**
 * This interface provides the data to the {@link GraphLayoutBase} and
 * {@link LayoutStage} instances before running the layout and thus enables
 * configuring more properties and constraints of the layouter and setup the
 * data providers.
 * 
 */
public interface LayoutContributor<T extends LayoutStage> {

  /**
   * Contributes data to the yFiles graph and settings. The implementation of
   * this method should leave the given obf and yFiles graph consistent and
   * ready to be passed to the yFiles layouter.
   * 
   */
  void apply(GraphLayoutBase yFilesGraph, T layout,
      RoutingOptions context, final ConnectionPolicy graph,
      PartAccessor partAccessor);
}
