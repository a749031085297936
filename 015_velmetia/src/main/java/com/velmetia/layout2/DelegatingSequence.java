/*
 * Wraps another SequenceLayout and forwards each query and removeEdge to it unchanged. Its only
 * state of its own is a slot array that the delegate never sees.
 */
package com.velmetia.layout2;

import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.ListCell;

class DelegatingSequence implements SequenceLayout {
   /**
    * Every forwarded call goes here, so a null delegate makes those calls throw
    * NullPointerException.
    */
   private SequenceLayout delegate;
   private Envelope[] cachedSlots;

   public DelegatingSequence(SequenceLayout delegate) {
      this.delegate = delegate;
   }

   /**
    * Allocated on the first call with four null entries; later calls return the same array, so
    * entries one caller stores are seen by the next.
    */
   public Envelope[] getCachedSlots() {
      if (this.cachedSlots == null) {
         this.cachedSlots = new Envelope[4];
      }

      return this.cachedSlots;
   }

   public void removeEdge(Edge edge) {
      this.delegate.removeEdge(edge);
   }

   public ListCell getGraph() {
      return this.delegate.getGraph();
   }

   public NodeProvider getNodeAtRight(int index) {
      return this.delegate.getNodeAtRight(index);
   }

   public double getWeightRight(int index) {
      return this.delegate.getWeightRight(index);
   }

   public EdgeList getPath() {
      return this.delegate.getPath();
   }

   public NodeProvider getNodeAtLeft(int index) {
      return this.delegate.getNodeAtLeft(index);
   }

   public double getWeightLeft(int index) {
      return this.delegate.getWeightLeft(index);
   }

   public NodeProvider getNodeAtTop(int index) {
      return this.delegate.getNodeAtTop(index);
   }

   public double getWeightTop(int index) {
      return this.delegate.getWeightTop(index);
   }

   public int getIndexOf(int index) {
      return this.delegate.getIndexOf(index);
   }
}
