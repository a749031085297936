/*
 * Places model elements inside a classifier, and separately deletes elements. The set handler
 * reads the classifier from the first parameter's literal. It then walks the collection in the
 * visited value and moves each resolved UML element into the classifier. An entry that exists only
 * as a fragment id instead has its child node's binding pointed at the classifier. The visitor
 * resolves receivers to elements and destroys them, together with their dependent behaviours,
 * associations and stereotype siblings.
 */
package com.velmetia.obf.handlers;

import com.velmetia.codegen.util.MemberFragmentTupleAccessor;
import com.velmetia.codegen.util.MemberFragmentTupleWrapper;
import com.velmetia.codegen.util.Utility;
import com.velmetia.obf.codegen.core.CodegenPlugin;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;

public class ElementCollector extends AbstractHandler implements EObjectVisitor{

  @Override
  public Set<Assignment> handle(Object subject, List<TreeNode> params, Value visitedValue,
      Variable target, InfoNode node, LoadState finalLoadState, ResolverContext context) {
    Expressible expressible = (Expressible) params.get(0);
    Object key = node.getValues().get(expressible.getCache().getLiteral());
    // Returns the empty set, not null, when the key is not a classifier or the visited value does
    // not wrap a collection.
    if (!(key instanceof Classifier) || !(visitedValue instanceof ObjectValue)) return Collections.emptySet();
    Object elements = ((ObjectValue) visitedValue).getValue();
    if (!(elements instanceof Collection<?>)) return Collections.emptySet();
    Classifier classifier = (Classifier) key;
    Collection<?> col = (Collection<?>) elements;
    Set<Element> currentElements = new LinkedHashSet<>();
    boolean complete = true;
    for (Object object : col) {
      // Each entry is resolved through the generation helper into a tuple whose element is the
      // model object, or null when that object does not exist yet.
      MemberFragmentTupleWrapper container = CodegenPlugin.getDefault().getGenerationHelper().asTuple(object);
      EObject eObject = container.getElement();
      analyze:
      {
        if(eObject instanceof Element) {
          Element element = (Element) eObject;
          currentElements.add(element);
          // Elements that already sit in the classifier, directly or as a member, are left where
          // they are; only the others are moved.
          if(element ==key || element.eContainer() == key) break analyze;
          if(Utility.getMembers(classifier).contains(element)) break analyze;
          // Adds the element to the first non-derived containment feature of the classifier whose
          // type accepts it, which in EMF also takes it out of its previous container. If no
          // feature fits, the element stays where it was.
          for(EReference reference: classifier.eClass().getEAllContainments()) {
            if(reference.isDerived() ) continue;
            if(reference.getEReferenceType().isInstance(element)) {
              Collection<Object> cont = (Collection<Object>) classifier.eGet(reference);
              cont.add(element);
              break;
            }
          }
        } else if(eObject == null && container.getPartId() != MemberFragmentTupleAccessor.UNDEFINED_PART_ID) {
          complete = false;
          for (Iterator<?> it = node.childIterator(); it.hasNext();) {
            InfoNode node2 = (InfoNode) it.next();
            if(object.equals(node2.getValue())) {
              Object bindingList = node2.getValues().get("${" + node2.getName()+  ".element}");
              if(bindingList instanceof ElementBinding) {
                ((ElementBinding) bindingList).putValue("eContainer", new ObjectValue(classifier));
              }
              break;
            }
          }
        }
      }
    }
    // Null signals that at least one pending entry was handed on through a binding; otherwise the
    // empty set is returned.
    return complete ? Collections.emptySet() : null;
  }

  @Override
  public void visit(EObject self, Set<Object> routedReceivers) {
    
    MemberFragmentTupleAccessor lookup = CodegenPlugin.getDefault().getGenerationHelper();
    // Elements are gathered first into an insertion-ordered set, so an element reached through
    // several receivers is destroyed once.
    Set<Object> destroy = new LinkedHashSet<>();
    for (Object object : routedReceivers) {
      destroy.add(lookup.asTuple(object).getElement());
    }
    for (Object object : destroy) {
      if(object instanceof Operation) {
        Operation op = (Operation) object;
        // Iterates over a copy because destroying a behaviour removes it from the operation's live
        // methods list.
        for (Behavior behavior: new ArrayList<>(op.getMethods())) {
          behavior.destroy();
        }
        op.destroy();
      } else if(object instanceof Property) {
        Property prop = (Property) object;
        Association ass = prop.getAssociation();
        if(ass != null) ass.destroy();
        Stereotype stereotype = prop.getAppliedStereotype("UMLLabProfile::MultiDeclaration");
        if(stereotype != null) {
          EObject appl = prop.getStereotypeApplication(stereotype);
          // The MultiDeclaration application lists sibling properties, which are destroyed
          // together with this one.
          EStructuralFeature sibFeature = appl.eClass().getEStructuralFeature("siblings");
          Object object2 = appl.eGet(sibFeature);
          if(object2 instanceof Collection<?>){
            for (Object o : new ArrayList<>((Collection<?>)object2)) {
              ((Property) o).destroy();
            }
          }
        }
        prop.destroy();
      } else if(object instanceof Element && object != self) {
        ((Element) object).destroy();
      }
    }
  }

}
