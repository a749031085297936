package com.velmetia.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the {@link GraphMatcher} walk the layout tree of the template engine.
 */
public class LayoutNodeAdapter implements GraphMatcher.NodeAccessor<LayoutNode<?>> {

   @SuppressWarnings({ "unchecked", "rawtypes" })
   public List<LayoutNode<?>> getChildren(LayoutNode<?> node) {
      return new ArrayList<LayoutNode<?>>((java.util.Collection) node.getChildren());
   }

   public String getName(LayoutNode<?> node) {
      return node.getName();
   }
}
