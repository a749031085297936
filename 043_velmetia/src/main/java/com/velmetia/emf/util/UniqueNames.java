/*
 * Picks a name that no named element in a candidate collection already has by appending a rising
 * integer to a base name. The namespace entry points check the namespace's owned elements and, by
 * default, always add a number. The resource-set entry point gathers the top-level named contents
 * of every resource and tries the bare name first.
 */
package com.velmetia.emf.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

public class UniqueNames {
  public static String uniqueNameInNamespace(Namespace namespace, String name) {
    return UniqueNames.uniqueNameInNamespaceWithFlag(namespace, name, true);
  }

  public static String uniqueNameInNamespaceWithFlag(Namespace namespace, String name, boolean postfix) {
    return UniqueNames.findUniqueName(name, postfix, namespace.getOwnedElements());
  }

  public static String uniqueNameInResources(ResourceSet resourceSet, String name) {
    Set<Element> children = new LinkedHashSet<Element>();
    for (Resource resource : resourceSet.getResources()) {
      for (EObject obj : resource.getContents()) {
        if (obj instanceof NamedElement) {
          children.add((NamedElement) obj);
        }
      }
    }
    return UniqueNames.findUniqueName(name, false, children);
  }

  /**
   * Each clash bumps the counter and rescans from the start, since the new candidate may match an
   * element already passed. Equality is case-sensitive. Example with postfix and "Class1" and
   * "Class2" present: "Class3" is returned.
   */
  private static String findUniqueName(String pName, boolean postfix, Collection<Element> children) {
    String name = pName;
    int nn = 0;
    if (postfix) {
      nn = 1;
      name = name + nn;
    }
    boolean clash = true;
    while (clash) {
      clash = false;
      for (Element o : children) {
        if (o instanceof NamedElement) {
          NamedElement e = (NamedElement) o;
          if (name.equals(e.getName())) {
            nn++;
            name = pName + nn;
            clash = true;
            break;
          }
        }
      }
    }
    return name;
  }
}
