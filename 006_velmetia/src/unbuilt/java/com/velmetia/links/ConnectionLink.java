/*
 * Keeps a MatchContext element plus a primary and a secondary Node, and each setter reports true
 * only when the stored reference changes. setElement keeps the element side paired by detaching
 * the previous element and passing this link to the new one, whereas primary and secondary are
 * simple references.
 */
package com.velmetia.links;

import com.velmetia.obf.ast.Node;
import com.velmetia.obf.walker.MatchContext;

public class ConnectionLink implements Link
{
   private MatchContext element;
   private Node primary;
   private Node secondary;

   @Override
   public boolean setElement(MatchContext newValue) {
      boolean result = false;
      if (element != newValue) {
         MatchContext oldValue = (element);
         if (element != null) {
            MatchContext t = element;
            // The old element is dropped from the field before it is told, so if it calls back
            // into setElement(null), the field is already null and the call returns false rather
            // than looping.
            element = (MatchContext) null;
            t.setLink((Link) null);
         }
         element = newValue;
         if (newValue != null) {
            newValue.setLink(this);
         }
         result = true;
      }
      return result;
   }
   @Override
   public MatchContext getElement() {
      return element;
   }
   @Override
   public boolean setPrimary(Node newValue) {
      boolean result = false;
      if (primary != newValue) {
         Node oldValue = (primary);
         primary = newValue;
         result = true;
      }
      return result;
   }
   @Override
   public Node getPrimary() {
      return primary;
   }
   @Override
   public boolean setSecondary(Node newValue) {
      boolean result = false;
      if (secondary != newValue) {
         Node oldValue = (secondary);
         secondary = newValue;
         result = true;
      }
      return result;
   }
   @Override
   public Node getSecondary() {
      return secondary;
   }
   @Override
   public void removeYou() {
      setElement((MatchContext)null);
      setPrimary((Node)null);
      setSecondary((Node)null);
   }
}
