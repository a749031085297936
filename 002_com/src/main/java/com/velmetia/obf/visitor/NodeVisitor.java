package com.velmetia.obf.visitor;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.settings.ReversePreferences;

import java.util.Iterator;

/**
 * Universal base class for all node visitors.
 *
 */
public abstract class NodeVisitor<T extends Visitable> implements Visitor<T> {
protected final ReversePreferences services;

/**
 * Preferences are fetched once here, so the visitor keeps whatever object getPreferences returned
 * when it was created.
 */
public NodeVisitor() {
  super();
  services = ReversePlugin.getInstance().getPreferences();
  }

public final void visitChildren(final TreeNode visitable, final T context) {
  if (visitable == null)
    return;

  // Each child goes through visit, so a null child is skipped instead of being accepted.
  for (Iterator<? extends TreeNode> it = visitable.childIterator(); it.hasNext();)
    visit(it.next(), context);
  }

/**
 * This method is called to visit an element.
 * The default implementation simply forwards the visit to the
 * element to be visited.
 * @param visitable the element to be visited.
 */
public void visit(final TreeNode visitable, final T context) {
  if (visitable == null)
    return;

  // The node picks the typed visit overload for its own class, which then reaches the
  // DispatchingVisitor forwarding chain.
  visitable.accept(this, context);
  }
}
