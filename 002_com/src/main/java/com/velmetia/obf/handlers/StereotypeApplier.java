/*
 * Applies the stereotype carried by an element binding's handler to the existing UML element named
 * by the first parameter's literal, and records that handler for the element in the resolver
 * context. The binding variant ignores its bindings and delegates to the value variant.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.Value;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ReverseMessage;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.obf.jz.StereotypeClassHandler;
import com.velmetia.obf.profile.ProfileSupport;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

public class StereotypeApplier extends AbstractHandler implements SetHandler {

  @Override
  public Set<Assignment> handle(Object subject, List<TreeNode> params, Value visitedValue,
      Variable target, InfoNode node, LoadState finalLoadState, ResolverContext context) {
    Expressible expressible = (Expressible) params.get(0);
    String key = expressible.getCache().getLiteral();
    Object element = node.getValues().get(key);
    // Values other than an ObjectValue return null.
    if (visitedValue instanceof ObjectValue) {
      Object value = ((ObjectValue) visitedValue).getValue();
      if(!(element instanceof Element && value instanceof ElementBinding)) return null;
      Element uml = (Element) element;
      ElementBinding binding = (ElementBinding) value;
      StereotypeClassHandler entry = (StereotypeClassHandler) binding.getHandler();
      // Without a handler, or when no profile is found for the element, nothing is applied and
      // null is returned.
      if(entry == null) return null;
      if(ProfileSupport.findProfile(uml) == null) return null;
      Stereotype stereotype = entry.getStereotype();
      ClassHandler oldHandler = context.getHandlersByElement().get(uml);
      // The stereotype is applied when no handler is recorded yet or the recorded one
      // isAssignableFrom the new one. Handlers not assignable in either direction are reported. If
      // only the new one isAssignableFrom the old, nothing changes.
      if(oldHandler ==null || oldHandler.isAssignableFrom(entry)){
        UmlLabUtil.getInstance().setStyledElementStereotype(uml, stereotype);
        context.getHandlersByElement().put(uml, entry);
      }else if (oldHandler != null && !entry.isAssignableFrom(oldHandler)) {
        context.getReporter().report(ReverseMessage.INCOMBATIBLE_TYPES, new Object[] {entry, oldHandler});
      }
      // In every case that reaches here, the binding's holder is bound to the existing element.
      binding.getHolder().setValue(uml);
      return Collections.emptySet();
    }
    return null;
  }

  @Override
  public Set<Assignment> handle(Object subject, List<TreeNode> params, Value visitedValue,
      Set<ElementBinding> bindings, Variable target, InfoNode node, LoadState finalLoadState, ResolverContext context) {
    return handle(subject, params, visitedValue, target, node, finalLoadState, context);
  }
}
