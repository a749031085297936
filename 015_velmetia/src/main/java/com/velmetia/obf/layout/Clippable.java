package com.velmetia.obf.layout;

import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;

/**
 * Generic Interface For Edge Clipping Parameters
 */

interface Clippable
{

  /**
   * Adding A Boundary Polygon
   *
   * @param poly   The polygon to add.
   *
   */

  public void addPolygon(NodeList poly);

  /**
   * Registering A Bounds Area
   *
   * @param set   The bounds area to register.
   *
   */

  public void addBounds(Node set);

  /**
   * Removing A Bounds Area
   *
   * Has the inverse effect of the addBounds method.
   *
   * @param set   The bounds area to remove.
   *
   */

  public void removeBounds(Node set);

  /**
   * Emptiness Test
   *
   * @return The requested emptiness condition.
   *
   */

  boolean isEmpty();

  /**
   * Retrieving A Registered Bounds Area
   *
   * @return The requested bounds area.
   *
   */

  Node getBounds();

  /**
   * Setting A Weight Value
   *
   * @param map     The element to weight.
   * @param value   The weight value.
   *
   */

  void addWeighted(Node map, double value);

}
