/*
 * Keeps an operation's opaque behaviour in step with the body text in the visited value. An empty
 * or missing body destroys the behaviour. Otherwise the behaviour is created if needed, named
 * after the operation and given matching parameters. It is then moved into the operation's class
 * and receives the body through the inherited setBody.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

public class OperationBehaviorSync extends OpaqueBodyHandler {

  @Override
  public Set<Assignment> handle(Object subject, List<TreeNode> params, Value visitedValue,
      Variable target, InfoNode node, LoadState finalLoadState, ResolverContext context) {
    // Until the CREATE_ASSOCS load state has passed, nothing is done and null is returned.
    if (!finalLoadState.isAfter(LoadState.CREATE_ASSOCS)) {
      return null;
    }
    Expressible expressible = (Expressible) params.get(0);
    Object subElement = node.getValues().get(expressible.getCache().getLiteral());
    if (subElement instanceof Operation) {
      Operation operation = ((Operation) subElement);
      String str = visitedValue.asString();
      OpaqueBehavior b =
          (OpaqueBehavior) operation.getMethod(null, false, UMLPackage.eINSTANCE.getOpaqueBehavior());
      if (str == null || "".equals(str)) {
        if (b != null) {
          b.destroy();
        }
      } else {
        if (b == null) {
          b = UMLFactory.eINSTANCE.createOpaqueBehavior();
          // Without an owning class, the new behaviour is placed at the resource root so that it
          // still has a container.
          if (operation.getClass_() == null) {
            if (operation.eResource() != null) {
              operation.eResource().getContents().add(b);
            }
          }
          operation.getMethods().add(b);
        }
        b.setName(operation.getName());
        EList<Parameter> inparams = operation.getOwnedParameters();
        EList<Parameter> outparams = b.getOwnedParameters();
        // Same-sized lists are matched by position: equal types only copy the name, and the first
        // type mismatch replaces all behaviour parameters with copies. For example, (int a, String
        // b) against (int x, long y) renames x to a, then discards both for copies.
        if (inparams.size() == outparams.size()) {
          Iterator<Parameter> it = outparams.iterator();
          for (Parameter p : inparams) {
            Parameter p1 = it.next();
            if(p.getType() == p1.getType()) p1.setName(p.getName());
            else {
              outparams.clear();
              outparams.addAll(EcoreUtil.copyAll(inparams));
              break;
            }
          }
        } else {
          outparams.clear();
          outparams.addAll(EcoreUtil.copyAll(inparams));
        }

        Class newClass = operation.getClass_();
        EObject oldClass = b.eContainer();
        // The behaviour is moved only when the operation has a class other than its current
        // container, and it is first detached from the old class or the resource root.
        if (newClass != null && newClass != oldClass) {
          if (oldClass instanceof Class) ((Class) oldClass).getOwnedBehaviors().remove(b);
          else if (oldClass == null) {
            Resource resource = b.eResource();
            if (resource != null) {
              resource.getContents().remove(b);
            }
          }
          newClass.getOwnedBehaviors().add(b);
        }
        setBody(b, str, node);
      }
      return Collections.emptySet();
    }

    return null;
  }

}
