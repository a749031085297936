/*
 * Collects as ElementNode children only those contained items of one element whose descriptor's
 * match has the given type. Items without a match are skipped, and nested items are not examined.
 */
package com.velmetia.obf.treemodel;

import com.velmetia.obf.parse.ContainedItem;
import com.velmetia.obf.grammar.ElementType;
import com.velmetia.obf.matching.Match;

import java.util.List;

public class TypedChildren extends AbstractVisibleChildren {
  private final ElementType type;
  private final ContainedItem element;

  public TypedChildren(ContainedItem aElement, ElementType aType) {
    element = aElement;
    type = aType;
  }

  public ElementType getType() {
    return type;
  }

  @Override
  public void initialize() {
    if (element.getContainedCount() > 0) {
      for (ContainedItem e : element.getContainedItems()) {
        Match m = e.getDescriptor().getMatch();
        if (m != null && m.getType().equals(type)) {
          getChildren().add(new ElementNode(e));
        }
      }
    }
    setInitialized(true);
  }
}
