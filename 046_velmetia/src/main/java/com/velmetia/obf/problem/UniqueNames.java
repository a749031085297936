/*
 * Produces a name that no named UML element in a given scope already uses, by appending an
 * increasing number to the base name until nothing carries it. The scope is either a namespace's
 * owned elements or the top-level named contents of every resource in a resource set, and both
 * feed one shared search.
 */
package com.velmetia.obf.problem;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

public class UniqueNames {
    public static String nameInNamespace(Namespace namespace, String name) {
        return nameInNamespace(namespace, name, true);
    }

    public static String nameInNamespace(Namespace namespace, String name, boolean numberIt) {
        return findFreeName(name, numberIt, namespace.getOwnedElements());
    }

    /**
     * Only each resource's root objects are collected, not nested elements; the linked set keeps
     * resource order and drops repeats.
     */
    public static String nameInResourceSet(ResourceSet resourceSet, String name) {
        Set<Element> elements = new LinkedHashSet<Element>();
        for (Iterator<Resource> it = resourceSet.getResources().iterator(); it.hasNext();) {
            Resource resource = it.next();
            for (Iterator<EObject> eit = resource.getContents().iterator(); eit.hasNext();) {
                EObject eObject = eit.next();
                if (eObject instanceof NamedElement) {
                    elements.add((NamedElement)eObject);
                }
            }
        }
        return findFreeName(name, false, elements);
    }

    /**
     * Rescans the whole collection after every clash, because a bumped candidate may match an
     * element already passed. Example: base "Class", numberIt true, with "Class1" and "Class2"
     * present: "Class1" clashes, then "Class2" clashes, and "Class3" is returned. With numberIt
     * false and "Class" taken, the next try is "Class1".
     */
    private static String findFreeName(String name, boolean numberIt, Collection<Element> elements) {
        boolean unique = true;
        int suffix = 0;
        String candidate = name;
        if (numberIt) {
            suffix = 1;
            candidate += suffix;
        }
        while (unique) {
            unique = false;
            for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
                Element element = it.next();
                if (element instanceof NamedElement) {
                    if (candidate.equals(((NamedElement)element).getName())) {
                        unique = true;
                        suffix++;
                        candidate = name + suffix;
                        break;
                    }
                }
            }
        }
        return candidate;
    }

}
