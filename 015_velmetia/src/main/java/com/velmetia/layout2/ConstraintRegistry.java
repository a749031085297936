/*
 * Collects layout constraints per node in a data map. When the graph is not null, it publishes
 * that map on the graph under DATA_MAP_KEY as a constant data provider. Each add method builds a
 * Constraint2 from a kind code, an optional reference, a distance and sometimes a weight. It
 * appends the constraint to the node's list through register and returns it as a handle. dispose
 * takes the property off the graph and drops the map, so register and removeKey need a map that
 * dispose has not yet cleared.
 */
package com.velmetia.layout2;

import com.velmetia.obf.graph.DataMap;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.util.ArrayWrappers;
import com.velmetia.obf.util.DataProviders;

class ConstraintRegistry implements ConstraintRegistryApi {
   private Graph graph;
   private DataMap dataMap;

   public ConstraintRegistry(Graph graph) {
      this.graph = graph;
      // The map exists even when the graph is null; it can then be reached only through
      // getConstraints.
      this.dataMap = ArrayWrappers.newDataMap();
      if (graph != null) {
         graph.setProperty(DATA_MAP_KEY, DataProviders.createConstant(this.dataMap));
      }

   }

   public Object getConstraints() {
      return this.dataMap;
   }

   public void dispose() {
      if (this.graph != null) {
         this.graph.removeProperty(DATA_MAP_KEY);
         this.graph = null;
      }

      this.dataMap = null;
   }

   public ConstraintHandle addStart(Object reference, Object node) {
      // Kind code 1 with the default distance of 1; the Offset and Range variants differ only in
      // the distance and weight they pass.
      Constraint2 constraint = new Constraint2((byte)1, reference, 1);
      this.register(node, constraint);
      return constraint;
   }

   public ConstraintHandle addStartWithOffset(Object reference, Object node, int distance) {
      Constraint2 constraint = new Constraint2((byte)1, reference, distance);
      this.register(node, constraint);
      return constraint;
   }

   public ConstraintHandle addStartWithRange(Object reference, Object node, int distance, int weight) {
      Constraint2 constraint = new Constraint2((byte)1, reference, distance, weight);
      this.register(node, constraint);
      return constraint;
   }

   public ConstraintHandle addEnd(Object reference, Object node) {
      // Kind code -1 mirrors the start variants, again with a default distance of 1 unless a
      // distance is given.
      Constraint2 constraint = new Constraint2((byte)-1, reference, 1);
      this.register(node, constraint);
      return constraint;
   }

   public ConstraintHandle addEndWithOffset(Object reference, Object node, int distance) {
      Constraint2 constraint = new Constraint2((byte)-1, reference, distance);
      this.register(node, constraint);
      return constraint;
   }

   public ConstraintHandle addEndWithRange(Object reference, Object node, int distance, int weight) {
      Constraint2 constraint = new Constraint2((byte)-1, reference, distance, weight);
      this.register(node, constraint);
      return constraint;
   }

   public ConstraintHandle addSame(Object reference, Object node) {
      Constraint2 constraint = new Constraint2((byte)0, reference, 0);
      this.register(node, constraint);
      return constraint;
   }

   public ConstraintHandle addSetHead(Object node) {
      // Head (kind 2) and tail (kind -2) constraints carry no reference and a distance of 0.
      Constraint2 constraint = new Constraint2((byte)2, (Object)null, 0);
      this.register(node, constraint);
      return constraint;
   }

   public ConstraintHandle addSetTail(Object node) {
      Constraint2 constraint = new Constraint2((byte)-2, (Object)null, 0);
      this.register(node, constraint);
      return constraint;
   }

   public void removeKey(Object node) {
      // Drops every constraint of the node in one step; a later register call for that node starts
      // a fresh list.
      this.dataMap.set(node, null);
   }

   private void register(Object node, Constraint2 constraint) {
      // Lists are created lazily, one per node, and register never checks whether an equal
      // constraint is already in the list.
      EdgeList2 constraints = (EdgeList2)this.dataMap.get(node);
      if (constraints == null) {
         constraints = new EdgeList2();
         this.dataMap.set(node, constraints);
      }

      constraints.add(constraint);
   }
}
