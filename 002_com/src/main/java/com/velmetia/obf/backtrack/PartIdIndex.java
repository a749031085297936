/*
 * Collects the values of single-variable accesses per name, with the loop head's name replaced by
 * a placeholder. This lets accesses that differ only in the loop variable share one entry. Entries
 * keep insertion order.
 */
package com.velmetia.obf.backtrack;

import com.velmetia.ast.Loop;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.obf.lattice.Value;
import com.velmetia.expressions.Literal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PartIdIndex {

  private static final String PLACEHOLDER = "<it>";

  private final Loop context;

  private final Map<String, List<Value>> index;

  private final boolean strict;

  public PartIdIndex(Loop loop, boolean strict) {
    this.strict = strict;
    this.context = loop;
    this.index = new LinkedHashMap<>();
  }

  public void register(SingleVariableAccess node) {
    // Values under the same normalized name are appended in registration order; duplicates are
    // kept.
    String id = normalizeLiteral(node.getName());
    List<Value> stack = getIndex().get(id);
    if (stack == null) {
      stack = new ArrayList<>();
      getIndex().put(id, stack);
    }
    stack.add(node.getValue());
  }

  /**
   * String.replace substitutes every occurrence, including ones inside longer names. For example,
   * with a head named "i", "a[i]" becomes "a[<it>]" and "idx" becomes "<it>dx".
   */
  public String normalizeLiteral(Literal id) {
    String replacementWord = context.getHead().getName();
    String literal = id.getLiteral();

    return literal.replace(replacementWord, PLACEHOLDER);
  }


  public boolean isStrict() {
    return strict;
  }

  public Loop getContext() {
    return context;
  }

  public Map<String, List<Value>> getIndex() {
    return index;
  }
}
