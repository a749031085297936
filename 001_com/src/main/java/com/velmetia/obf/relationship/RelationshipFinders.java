/*
 * Dispatches relationship queries to a finder chosen by the element's EMF class. A static registry
 * maps the UML metaclasses Type, Package and InstanceSpecification to their finders, and it is
 * filled once when the class is initialized. findFinder returns the first entry whose class is the
 * element's class or one of its supertypes. Elements matching no entry get a finder that answers
 * every query with an empty map.
 */
package com.velmetia.obf.relationship;

import com.velmetia.editor.DiagramEditor;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Relationship;
import org.eclipse.uml2.uml.UMLPackage;

public class RelationshipFinders {

	private static final class EmptyRelationshipFinder implements RelationshipFinder<Element> {

		@Override
		public Map<Element, Set<Relationship>> getInverseRelationships(DiagramEditor editor, Element element) {
			return Collections.emptyMap();
		}

		@Override
		public Map<Element, Set<Relationship>> getOutgoingRelationships(DiagramEditor editor, Element element) {
			return Collections.emptyMap();
		}

		@Override
		public Map<Element, Set<Relationship>> getRelatedRelationships(DiagramEditor editor, Element element) {
			return Collections.emptyMap();
		}

	}

	/**
	 * Registration order is lookup order, so a more specific metaclass must come before any
	 * supertype it shares with another entry.
	 */
	private static Map<EClass, RelationshipFinder<? extends Element>> providers;

	static {
		providers = new LinkedHashMap<EClass, RelationshipFinder<? extends Element>>();
		providers.put(UMLPackage.eINSTANCE.getType(), new TypeRelationships());
		providers.put(UMLPackage.eINSTANCE.getPackage(), new PackageRelationships());
		providers.put(UMLPackage.eINSTANCE.getInstanceSpecification(), new InstanceSpecificationRelationships());
	}

	private static final RelationshipFinder<Element> defaultFinder = new EmptyRelationshipFinder();

	@SuppressWarnings("unchecked")
	public static Map<Element, Set<Relationship>> getInverseRelationships(DiagramEditor editor, Element element) {
		RelationshipFinder<Element> finder = findFinder(element);
		return finder.getInverseRelationships(editor, element);
	}

	@SuppressWarnings("unchecked")
	private static RelationshipFinder<Element> findFinder(Element element) {
		RelationshipFinder<Element> finder = null;
		Iterator<Map.Entry<EClass, RelationshipFinder<? extends Element>>> iter = providers.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<EClass, RelationshipFinder<? extends Element>> entry = iter.next();
			EClass clazz = entry.getKey();
			if (clazz.isSuperTypeOf(element.eClass())) {
				// The unchecked cast is needed because each finder is typed for its own metaclass;
				// the isSuperTypeOf match ensures the element fits it.
				finder = (RelationshipFinder<Element>) entry.getValue();
				break;
			}
		}
		if (finder == null) {
			finder = defaultFinder;
		}
		return finder;
	}

	@SuppressWarnings("unchecked")
	public static Map<Element, Set<Relationship>> getOutgoingRelationships(DiagramEditor editor, Element element) {
		RelationshipFinder<Element> finder = findFinder(element);
		return finder.getOutgoingRelationships(editor, element);
	}

	@SuppressWarnings("unchecked")
	public static Map<Element, Set<Relationship>> getRelatedRelationships(DiagramEditor editor, Element element) {
		RelationshipFinder<Element> finder = findFinder(element);
		return finder.getRelatedRelationships(editor, element);
	}

}
