/*
 * Collects from a parse tree every item whose descriptor's convention equals the given one,
 * searching contained and nested items at any depth. The matches go into the inherited all, valid,
 * complete and filtered lists, with the all list made current. The root is a RootNode exposing the
 * convention. buildConventionItems turns the convention's rules into a cached list of named
 * ConventionNodes.
 */
package com.velmetia.obf.treemodel;

import com.velmetia.obf.parse.ContainedItem;
import com.velmetia.obf.parse.ParseTree;
import com.velmetia.obf.grammar.Convention;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilteredTree extends ElementTreeModel {
  private final RootNode rootNode = new RootNode();
  private final Convention convention;
  private List<ConventionNode> conventionItems;

  public FilteredTree(ParseTree tree, Convention c) {
    this.convention = c;
    Iterator<ContainedItem> i;
    for (i = tree.itemIterator(); i.hasNext(); ) {
      collectMatches(i.next());
    }
    currentItems = allItems;
  }

  private void collectMatches(ContainedItem e) {
    // A non-matching item is left out, but its descendants are still searched, so matches beneath
    // it are found.
    if (e.getDescriptor().getConvention().equals(convention)) {
      allItems.add(e);
      if (e.isValid()) {
        validItems.add(e);
      }
      if (e.getInfo().isComplete()) {
        completeItems.add(e);
      }
      if (e.isFiltered()) {
        filteredItems.add(e);
      }
    }
    if (e.getContainedCount() > 0) {
      for (ContainedItem c : e.getContainedItems()) {
        collectMatches(c);
      }
    }
    if (e.getNestedCount() > 0) {
      for (ContainedItem c : e.getNestedItems()) {
        collectMatches(c);
      }
    }
  }

  public class RootNode {
    public Convention getConvention() {
      return convention;
    }
  }

  @Override
  public Object getRoot() {
    return rootNode;
  }

  private void buildConventionItems(Convention convention) {
    // Built only once; later calls keep the first list whatever convention they pass. A default
    // rule, when present, comes first under "[default]", followed by one node per rule entry,
    // named by its key.
    if (conventionItems == null) {
      List<ConventionNode> children = new ArrayList<ConventionNode>(convention.getRuleCount());
      if (convention.getDefaultRule() != null) {
        ConventionNode n = new ConventionNode();
        n.setName("[default]");
        n.setRule(convention.getDefaultRule());
        children.add(n);
      }
      for (Iterator i = convention.ruleIterator() ; i.hasNext(); ) {
        Map.Entry entry = (Map.Entry) i.next();
        ConventionNode n = new ConventionNode();
        n.setName((String) entry.getKey());
        n.setRule((com.velmetia.codegen.reverse.frontend.parser.conventions.ConventionRule) entry.getValue());
        children.add(n);
      }
      conventionItems = children;
    }
  }
}
