/*
 * Builds a tree model whose root is the parse tree itself. Each item from itemIterator that passes
 * the optional system filter gets an ElementNode in nodeMap and joins the inherited all, valid,
 * complete and filtered lists. The all list is then made current and the model reloaded.
 */
package com.velmetia.obf.treemodel;

import com.velmetia.obf.parse.ContainedItem;
import com.velmetia.obf.parse.ParseTree;
import com.velmetia.obf.filter.Filter;

import java.util.Iterator;

/**
 * The Tree-Model that represents an {@link ParseTree parse tree}. This is the Model that is
 * needed to display a ParseTree.
 */
public class ParseTreeModel extends ElementTreeModel {
  private ParseTree parseTree;

  public ParseTreeModel(ParseTree aParseTree, Filter<ContainedItem> systemFilter) {
    parseTree = aParseTree;
    // Collect all matches
    ContainedItem currentItem;
    Iterator<ContainedItem> iter = aParseTree.itemIterator();
    while (iter.hasNext()) {
      currentItem = iter.next();
      // A null filter accepts every item.
      if (systemFilter == null || systemFilter.accepts(currentItem)) {
        nodeMap.put(currentItem, new ElementNode(currentItem));
        allItems.add(currentItem);
        if (currentItem.isValid()) {
          validItems.add(currentItem);
        }
        if (currentItem.getInfo().isComplete()) {
          completeItems.add(currentItem);
        }
        if (currentItem.isFiltered()) {
          filteredItems.add(currentItem);
        }
      }
    }
    currentItems = allItems;
    reload();
  }

  @Override
  public Object getRoot() {
    return parseTree;
  }
}
