/*
 * Edits a classifier's generalizations in two ways. The binding handler turns every routed binding
 * into a generalization whose source and container are the classifier from the first parameter's
 * literal. The value handler works on an existing UML class: a wrapped generalization becomes the
 * class's only generalization, and a null value removes all of them. The Generalization
 * ClassHandler is fetched once, in the constructor.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.NullValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.RelationshipResolver;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Generalization;

public class GeneralizationRemover extends AbstractHandler implements SetHandler, MarkerHandler2 {
  
  private final ClassHandler generalizationHandler ;

  public GeneralizationRemover() {
    super();
    FeatureAccessModule m =getFeatureAccessModule();
    try {
      // Looked up by the metaclass's fully qualified name. A ClassNotFoundException is rethrown
      // unchecked, so construction fails when no such handler exists.
      generalizationHandler = m.getClassHandler(Generalization.class.getName());
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Set<Assignment> handle(Object subject, List<TreeNode> params, Value visitedValue, Set<ElementBinding> routedReceivers, Variable target, InfoNode node,
      LoadState finalLoadState, ResolverContext context) {
    Expressible expressible = (Expressible) params.get(0);
    Object element = node.getValues().get(expressible.getCache().getLiteral());
    if(!(element instanceof Classifier)) return null;
    for (ElementBinding elementBinding : routedReceivers) {
      Classifier source = (Classifier) element;
      ObjectValue value = new ObjectValue((source));
      // The same ObjectValue serves as both the relationship's source and its owner, so the
      // generalization is created inside the specific classifier.
      elementBinding.putValue(RelationshipResolver.SOURCE_FEATURE, value);
      elementBinding.putValue ("eContainer", value);
      elementBinding.setHandler(generalizationHandler);
    }
    return null;
  }

  @Override
  public Set<Assignment> handle(Object subject, List<TreeNode> params, Value visitedValue,
      Variable target, InfoNode node, LoadState finalLoadState, ResolverContext context) {
    // Boolean values carry nothing to apply and are treated as handled.
    if(visitedValue instanceof BooleanValue) return Collections.emptySet();
    if(visitedValue instanceof ObjectValue) {
      Expressible expressible = (Expressible) params.get(0);
      Object clazz = node.getValues().get(expressible.getCache().getLiteral());
      Object generalization = ((ObjectValue) visitedValue).getValue();
      if(!(clazz instanceof Class && generalization instanceof Generalization)) return null;
      Class uml = (Class) clazz;
      Generalization gen = (Generalization) generalization;
      // retainAll with a singleton drops every other generalization; if gen is not in the list,
      // the list ends up empty.
      uml.getGeneralizations().retainAll(Collections.singleton(gen));
      return Collections.emptySet();
    } 
    if(visitedValue instanceof NullValue) {
      // A NullValue that does not hold null is counted as handled without changes.
      if(!((NullValue)visitedValue).isNull()) return Collections.emptySet();
    
      Expressible expressible = (Expressible) params.get(0);
      Object clazz = node.getValues().get(expressible.getCache().getLiteral());
      if(clazz instanceof Class) {
        Class uml = (Class) clazz;
        EList<Generalization> values = uml.getGeneralizations();
        values.clear();
        return Collections.emptySet();
      }
      // Null is returned only when the entry is missing or is an element binding; any other
      // non-class object counts as handled.
      if(clazz != null && !(clazz instanceof ElementBinding)) return Collections.emptySet();
    }
    return null;
  }

}
