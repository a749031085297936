package com.velmetia.path;

import java.util.LinkedHashSet;
import java.util.Set;

/** the closure of one path expression */
class ClosurePath extends PathExpression {

  /**
   * Wraps the given path expression. The closure collects the fed root objects and every object reachable from them by repeatedly applying the step.
   * 
   * @param step is the path expression applied repeatedly
   */
  public ClosurePath(PathExpression step) {
    this.step = step;
  }

  private PathExpression step = null;

  public boolean hasNext() {
    if (resultIterator == null) {

      Set<Object> todo = new LinkedHashSet<Object>();
      results = new LinkedHashSet<Object>();

      // The fed objects themselves belong to the result, so zero applications of the step count.
      if (rootObject != null) {
        todo.add(rootObject);
        results.add(rootObject);
      }

      if (baseIterator != null) {
        while (baseIterator.hasNext()) {
          Object object = baseIterator.next();
          todo.add(object);
          results.add(object);
        }
      }

      while (!todo.isEmpty()) {
        // The oldest pending object is expanded next; insertion order makes this breadth-first.
        final Object root = todo.iterator().next();
        todo.remove(root);

        // Re-feeding resets the step's results for this object.
        step.feed(root);

        while (step.hasNext()) {
          Object result = step.next();
          // Only unseen objects are queued, so cycles end and each object is expanded once.
          if (!results.contains(result)) {
            todo.add(result);
            results.add(result);
          }
        }
      }

      resultIterator = results.iterator();
    }

    return resultIterator.hasNext();
  }
}
