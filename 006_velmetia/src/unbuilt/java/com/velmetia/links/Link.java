package com.velmetia.links;

import com.velmetia.obf.ast.Node;
import com.velmetia.obf.walker.MatchContext;

/**
 * A link refers to an element and two nodes, called primary and secondary.
 */
public interface Link
{ 
   /**
    * In the shown implementations the element gets a link back to this one; primary and secondary
    * are one-way.
    */
   public boolean setElement(MatchContext newValue);
   public MatchContext getElement();
   public boolean setPrimary(Node newValue);
   public Node getPrimary();
   public boolean setSecondary(Node newValue);
   public Node getSecondary();
   public void removeYou();
}
