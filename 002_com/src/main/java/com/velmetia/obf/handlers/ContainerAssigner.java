/*
 * Sets the eContainer value of every routed element binding to the classifier found in the info
 * node's values under the first parameter's literal, so that each binding ends up inside that
 * classifier.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.uml.mapping.ElementBinding;

import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Classifier;

public class ContainerAssigner extends EmptyResultHandler implements SetHandler{

  @Override
  public Set<Assignment> handle(Object subject, List<TreeNode> params, Value visitedValue, Set<ElementBinding> routedReceivers, Variable target, InfoNode node,
      LoadState finalLoadState, ResolverContext context) {
    Expressible expressible = (Expressible) params.get(0);
    Object clazz = node.getValues().get(expressible.getCache().getLiteral());
    // Anything other than a classifier, including a missing entry, leaves the bindings untouched.
    // Both this exit and the normal end return null.
    if(!(clazz instanceof Classifier)) return null;
    for (ElementBinding elementBinding : routedReceivers) {
      ObjectValue value = new ObjectValue(((Classifier) clazz));
      elementBinding.putValue("eContainer", value);
    }
    return null;
  }

}
