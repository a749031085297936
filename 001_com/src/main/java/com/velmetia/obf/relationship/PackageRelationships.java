/*
 * Supplies the relationship queries for packages. The inverse query lists packaged elements that
 * are not relationships, the outgoing query lists the nesting package, and the related query lists
 * partners reached through dependencies. getDependencyRelationships is static and is also reused
 * for types. Every query drops neighbours already displayed in a non-null editor and keeps
 * neighbours in discovery order.
 */
package com.velmetia.obf.relationship;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Relationship;

public class PackageRelationships implements RelationshipFinder<Package> {

	private static final boolean ENABLED = true;

	@Override
	public Map<Element, Set<Relationship>> getInverseRelationships(DiagramEditor editor, Package element) {
		// Each packaged element maps to an empty set, so containment is reported as a neighbour
		// without any Relationship object.
		EList<PackageableElement> packagedElements = element.getPackagedElements();
		if (packagedElements == null || packagedElements.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Element, Set<Relationship>> result = new LinkedHashMap<Element, Set<Relationship>>();
		Iterator<?> iter = packagedElements.iterator();
		while (iter.hasNext()) {
			Element el = (Element) iter.next();
			if (el instanceof Relationship) {
				continue;
			}
			if (editor != null && DiagramUtils.isDisplayedFor(editor, el)) {
				continue;
			}
			result.put(el, Collections.<Relationship> emptySet());
		}
		return result;
	}

	@Override
	public Map<Element, Set<Relationship>> getOutgoingRelationships(DiagramEditor editor, Package element) {
		// A top-level package, whose parent is a Model or absent, has no outgoing neighbour.
		Package dad = element.getNestingPackage();
		if (dad == null || dad instanceof Model) {
			return Collections.emptyMap();
		}
		// The display check is on the parent, not this package: a displayed parent is not
		// reported.
		if (editor != null && DiagramUtils.isDisplayedFor(editor, dad)) {
			return Collections.emptyMap();
		}
		Map<Element, Set<Relationship>> result = new LinkedHashMap<Element, Set<Relationship>>();
		result.put(dad, Collections.<Relationship> emptySet());
		return result;
	}

	@Override
	public Map<Element, Set<Relationship>> getRelatedRelationships(DiagramEditor editor, Package element) {
		return getDependencyRelationships(editor, element);
	}

	/**
	 * Groups the element's dependencies by the elements at their other ends, leaving out
	 * InterfaceRealization even though it is a Dependency in UML. For a dependency D from A to B,
	 * a query on A gives {B: {D}}, and a second dependency to B joins the same set.
	 */
	public static Map<Element, Set<Relationship>> getDependencyRelationships(DiagramEditor editor, Element element) {
		Map<Element, Set<Relationship>> result = null;
		EList<Relationship> relationships = element.getRelationships();
		if (!relationships.isEmpty()) {
			result = new LinkedHashMap<Element, Set<Relationship>>();
			Iterator<Relationship> iter = relationships.iterator();
			while (iter.hasNext()) {
				Relationship rel = iter.next();
				if (rel instanceof Dependency && !(rel instanceof InterfaceRealization)) {
					Iterator<Element> related = rel.getRelatedElements().iterator();
					while (related.hasNext()) {
						Element relatedEl = related.next();
						// The element itself is never a key, so a dependency from an element to
						// itself adds nothing.
						if (relatedEl != element) {
							Set<Relationship> set = result.get(relatedEl);
							if (set == null) {
								set = new LinkedHashSet<Relationship>();
								result.put(relatedEl, set);
							}
							set.add(rel);
						}
					}
				}
			}
		}
		if (result != null && editor != null && !result.isEmpty()) {
			// Displayed neighbours are removed after grouping, through the iterator so the map can
			// change while it is walked.
			Iterator<?> iter = result.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
				Element key = (Element) entry.getKey();
				if (DiagramUtils.isDisplayedFor(editor, key)) {
					iter.remove();
				}
			}
		}
		// With no relationships the result stays null, and the immutable empty map is returned.
		return result != null ? result : Collections.<Element, Set<Relationship>> emptyMap();
	}

}
