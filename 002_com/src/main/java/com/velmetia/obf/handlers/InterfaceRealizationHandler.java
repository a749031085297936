/*
 * Maps a classifier's realized interfaces onto UML relationships. The binding handler looks at the
 * owner named by the first parameter's literal to decide whether each routed binding becomes an
 * InterfaceRealization or a Generalization, and marks its targets as interfaces. The value handler
 * brings a class's interface realizations, or an interface's or enumeration's generalizations,
 * into line with a list. It prunes them when the list is flagged and then reorders them. The
 * visitor destroys directed relationships.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.Value;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.ModelMapper.TrackedList;
import com.velmetia.uml.mapping.DelegatingBinding;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.RelationshipResolver;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;

public class InterfaceRealizationHandler extends AbstractHandler implements EObjectVisitor,
    SetHandler {

  private final ClassHandler interfaceRealizationHandler ;
  
  private final ClassHandler generalizationHandler ;
  
  private final ClassHandler classHandler;
  
  private final ClassHandler interfaceHandler;
  
  public InterfaceRealizationHandler() {
    super();
    FeatureAccessModule m =getFeatureAccessModule();
    try {
      interfaceRealizationHandler = m.getClassHandler(InterfaceRealization.class.getName());
      generalizationHandler = m.getClassHandler(Generalization.class.getName());
      classHandler = m.getClassHandler(Class.class.getName());
      interfaceHandler = m.getClassHandler(Interface.class.getName());
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Set<Assignment> handle(Object subject, List<TreeNode> params, Value visitedValue, Set<ElementBinding> routedReceivers, Variable target, InfoNode node,
      LoadState finalLoadState, ResolverContext context) {
    Expressible expressible = (Expressible) params.get(0);
    Object eContainer = node.getValues().get(expressible.getCache().getLiteral());
    if(eContainer == null) return null;
    // A UML class owner means interface realization. An owner that is still a binding decides
    // through its handler: an abstract handler leaves the container unset, and otherwise only the
    // class handler selects realization.
    boolean interfaceRealization = eContainer instanceof Class;
    boolean correctContainer = true;
    if(eContainer instanceof ElementBinding) {
      ClassHandler handler = ((ElementBinding) eContainer).getHandler();
      if(handler.isAbstract()) correctContainer = false;
      else interfaceRealization = classHandler.equals(handler);
    }
    for (ElementBinding elementBinding : routedReceivers) {
      // Delegating bindings are skipped entirely, including the target handling below.
      if(elementBinding instanceof DelegatingBinding) continue;
      
      if(correctContainer) {
        ObjectValue value = new ObjectValue((eContainer));
        elementBinding.putValue(RelationshipResolver.SOURCE_FEATURE, value);
        elementBinding.putValue ("eContainer", value);
        if(interfaceRealization) elementBinding.setHandler(interfaceRealizationHandler);
        else elementBinding.setHandler(generalizationHandler);
      }
      // The target feature is expected as an ObjectValue wrapping a list; each binding in it is
      // typed as an interface, and other entries are ignored.
      Object tVal = elementBinding.getValues().get(RelationshipResolver.TARGET_FEATURE);
      if(tVal instanceof ObjectValue) {
        tVal = ((ObjectValue) tVal).getValue();
        if(tVal instanceof List) {
          for (Object lObj : (List<?>) tVal) {
            if(lObj instanceof ElementBinding)
              ((ElementBinding)lObj).setHandler(interfaceHandler);
          }
        }
      }
    }
    return null;
  }
  
  @Override
  public Set<Assignment> handle(Object subject, List<TreeNode> params, Value visitedValue,
      Variable target, InfoNode node, LoadState finalLoadState, ResolverContext context) {
    if(visitedValue instanceof ObjectValue) {
      Object value = ((ObjectValue) visitedValue).getValue();
      if(value instanceof List<?>) {
        List<?> list = (List<?>) value;
        Expressible expressible = (Expressible) params.get(0);
        Object clazz = node.getValues().get(expressible.getCache().getLiteral());
        EList<?> realizations =null;
        if(clazz instanceof Class)  realizations = ((Class)clazz).getInterfaceRealizations();
        else if(clazz instanceof Interface || clazz instanceof Enumeration)  realizations = ((Classifier)clazz).getGeneralizations();
        else return null;
        // Only a flagged tracked list removes relationships missing from it; an unflagged list
        // only reorders.
        if(list instanceof TrackedList && ((TrackedList)list).isFlagged()) {
          realizations.retainAll(list);
        }
        // With at most one entry there is no order to enforce.
        if(list.size() <= 1) return Collections.emptySet();
        // bring the model's relationships into the order given by the list
        int i =0;
        // i is the highest position reached so far, and an element found before it is moved to i,
        // behind its predecessors. With realizations [A, B, C] and list [C, A]: C sets i to 2,
        // then A at 0 is moved to 2, giving [B, C, A]. Entries not in the model are skipped.
        for (Object object : list) {
          int index = realizations.indexOf(object);
          if(index >= i) i = index;
          else if(index >= 0) realizations.move(i, index);
        }
        return Collections.emptySet();
      }
    }
    return null;
  }

  
  @Override
  public void visit(EObject self, Set<Object> routedReceivers) {
    for (Object object : routedReceivers) {
      // Other receivers are left alone; only relationship objects are destroyed.
      if(object instanceof DirectedRelationship)  ((DirectedRelationship) object).destroy();
    }
  }

}
