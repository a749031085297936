/*
 * Answers relationship queries for UML types. The inverse query lists specializing classifiers,
 * including those of classifiers bound to this type's template signature, plus implementing
 * classifiers and owned types and packages. The outgoing query lists generalization and
 * interface-realization targets, plus the owner of a component. The related query merges
 * association partners with the dependency partners from PackageRelationships. Reverse navigation
 * uses OppositeUtility inverse references, and every query leaves out neighbours displayed in a
 * non-null editor.
 */
package com.velmetia.obf.relationship;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.uml.OppositeUtility;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.diagram.ui.DiagramUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Relationship;
import org.eclipse.uml2.uml.TemplateBinding;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.TemplateableElement;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;

public class TypeRelationships implements RelationshipFinder<Type> {

	/**
	 * Entries are added in this order: generalizations, realizations, template-derived
	 * generalizations, then owned members. Because put replaces a value, an owned member already
	 * recorded as a subtype ends up with an empty set.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<Element, Set<Relationship>> getInverseRelationships(DiagramEditor editor, Type type) {
		Map<Element, Set<Relationship>> inverses = new LinkedHashMap<Element, Set<Relationship>>();
		// Without an OppositeUtility for the type, the reference-based queries are skipped; owned members
		// are still listed.
		OppositeUtility util = OppositeUtility.of(type);
		if (util != null) {

			// relationship: Generalization
			for (Object relationship : util.getInverseReferences(UMLPackage.Literals.GENERALIZATION__GENERAL)) {
				if (!(relationship instanceof Generalization)) {
					continue;
				}
				addGeneralization(editor, inverses, relationship);
			}

			// inverse: InterfaceRealization: implementing classifier
			for (Object relationship : util.getInverseReferences(UMLPackage.Literals.INTERFACE_REALIZATION__CONTRACT)) {
				if (!(relationship instanceof InterfaceRealization)) {
					continue;
				}
				InterfaceRealization thisRel = (InterfaceRealization) relationship;
				// Realizations are grouped by implementing classifier, so a classifier realizing
				// this interface twice keeps both; a realization with no implementing classifier
				// is ignored.
				BehavioredClassifier impl = thisRel.getImplementingClassifier();
				if (impl != null) {
					if (editor != null && DiagramUtils.isDisplayedFor(editor, impl)) {
						continue;
					}
					Set<Relationship> set = inverses.get(impl);
					if (set == null) {
						set = new LinkedHashSet<Relationship>();
						inverses.put(impl, set);
					}
					set.add(thisRel);
				}
			}

			// inverse: generalizations of classifiers bound to this type's
			// template signature
			for (Object template : util.getInverseReferences(UMLPackage.Literals.TEMPLATE_SIGNATURE__TEMPLATE)) {
				if (!(template instanceof TemplateSignature)) {
					continue;
				}
				TemplateSignature signature = (TemplateSignature) template;
				// The chain runs from the signature to the bindings to it, then to each bound
				// classifier, then to the generalizations targeting that classifier; a missing
				// OppositeUtility silently ends that branch.
				OppositeUtility util2 = OppositeUtility.of(signature);
				if (util2 != null) {
					// The inverse references come back untyped, and the loop relies on every
					// referrer of TEMPLATE_BINDING__SIGNATURE being a TemplateBinding.
					List<TemplateBinding> bindings = (List<TemplateBinding>) (List<?>) util2
							.getInverseReferences(UMLPackage.Literals.TEMPLATE_BINDING__SIGNATURE);
					for (TemplateBinding binding : bindings) {
						TemplateableElement boundElement = binding.getBoundElement();
						// Only classifiers UmlLabUtil treats as bound count; subclasses of such a
						// bound classifier are reported as subtypes of this template type.
						if (boundElement instanceof Classifier && UmlLabUtil.isSingleTemplateGeneralization((Classifier) boundElement)) {
							OppositeUtility util3 = OppositeUtility.of(boundElement);
							if (util3 != null) {
								for (Object relationship : util3.getInverseReferences(UMLPackage.Literals.GENERALIZATION__GENERAL)) {
									if (!(relationship instanceof Generalization)) {
										continue;
									}
									addGeneralization(editor, inverses, relationship);
								}
							}
						}
					}
				}
			}

		}

		// owned types and packages
		if (type instanceof Namespace) {
			Namespace ns = (Namespace) type;
			Iterator<?> members = ns.getOwnedMembers().iterator();
			while (members.hasNext()) {
				Element member = (Element) members.next();
				if (!(member instanceof Type) && !(member instanceof Package)) {
					continue;
				}
				// Behaviors are Classes and therefore Types, so this explicit test keeps them out
				// of the owned members.
				if (member instanceof Behavior) {
					continue;
				}
				if (editor != null && DiagramUtils.isDisplayedFor(editor, member)) {
					continue;
				}
				inverses.put(member, Collections.<Relationship> emptySet());
			}
		}
		return inverses;
	}

	/**
	 * Callers must pass a Generalization, as the cast here is unchecked. A classifier specializing
	 * through several generalizations keeps each of them in one set.
	 */
	private void addGeneralization(DiagramEditor editor, Map<Element, Set<Relationship>> inverses, Object relationship) {
		Generalization thisRel = (Generalization) relationship;
		Classifier sub = thisRel.getSpecific();
		if (sub != null) {
			if (editor != null && DiagramUtils.isDisplayedFor(editor, sub)) {
				return;
			}
			Set<Relationship> set = inverses.get(sub);
			if (set == null) {
				set = new LinkedHashSet<Relationship>();
				inverses.put(sub, set);
			}
			set.add(thisRel);
		}
	}

	/**
	 * Only generalizations and interface realizations count as outgoing; other directed
	 * relationships, such as dependencies, are left to the related query.
	 */
	@Override
	public Map<Element, Set<Relationship>> getOutgoingRelationships(DiagramEditor editor, Type type) {
		Map<Element, Set<Relationship>> result = new LinkedHashMap<Element, Set<Relationship>>();

		Iterator<?> directedRels = type.getSourceDirectedRelationships().iterator();
			while (directedRels.hasNext()) {
				DirectedRelationship rel = (DirectedRelationship) directedRels.next();
				if (!(rel instanceof Generalization || rel instanceof InterfaceRealization)) {
					continue;
				}
				List<Element> targets = null;
				// For a generalization UmlLabUtil marks as simple, the target is the classifier
				// getTemplateClassifier returns, not the relationship's own targets. If that
				// classifier is null, nothing is added.
				if ((rel instanceof Generalization && UmlLabUtil.isSimpleGeneralization((Generalization) rel))) {
					targets = new ArrayList<Element>();
					Classifier general = UmlLabUtil.getTemplateClassifier((Generalization) rel);
					if (general != null) {
						targets.add(general);
					}
				} else {
					targets = rel.getTargets();
				}
				Iterator<Element> targetsIter = targets.iterator();
				while (targetsIter.hasNext()) {
					Element target = targetsIter.next();
					if (editor != null && DiagramUtils.isDisplayedFor(editor, target)) {
						continue;
					}
					Set<Relationship> set = result.get(target);
					if (set == null) {
						set = new LinkedHashSet<Relationship>();
						result.put(target, set);
					}
					set.add(rel);
				}
			}
		// A component also reports its owner with an empty set, replacing any set recorded above
		// for that owner.
		if (type instanceof Component) {
			Namespace ns = (Namespace) type;
			Element dad = ns.getOwner();
			if (editor == null || !DiagramUtils.isDisplayedFor(editor, dad)) {
				result.put(dad, Collections.<Relationship> emptySet());
			}
		}
		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<Element, Set<Relationship>> getRelatedRelationships(DiagramEditor editor, Type type) {
		Map<Element, Set<Relationship>> associations = getAssociationRelationships(editor, type);
		Map<Element, Set<Relationship>> dependencies = PackageRelationships.getDependencyRelationships(editor, type);
		// Returning the other map as is also keeps the merge from writing into the immutable empty
		// map that getAssociationRelationships returns when it has no OppositeUtility.
		if (associations.isEmpty()) {
			return dependencies;
		}
		if (dependencies.isEmpty()) {
			return associations;
		}
		Iterator<?> iter = dependencies.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
			Element dep = (Element) entry.getKey();
			// A partner found both ways gets one set: with an association and a dependency to B, B
			// maps to both relationships.
			Set<Relationship> assQuery = associations.get(dep);
			if (assQuery == null) {
				associations.put(dep, (Set<Relationship>) entry.getValue());
			} else {
				assQuery.addAll((Collection<Relationship>) entry.getValue());
			}
		}
		return associations;
	}

	/**
	 * Finds the properties typed by this type that are association ends not owned by this type,
	 * and maps each other end type of their associations to that association. For example, if A
	 * owns property b typed B in association AB, a query on B reaches b and then AB, whose end
	 * types A and B give {A: {AB}}.
	 */
	protected Map<Element, Set<Relationship>> getAssociationRelationships(DiagramEditor editor, Type type) {
		OppositeUtility modelUtil = OppositeUtility.of(type);
		if (modelUtil == null) {
			return Collections.emptyMap();
		}
		Map<Element, Set<Relationship>> relations = new LinkedHashMap<Element, Set<Relationship>>();
		List<?> properties = (List<?>) modelUtil.getInverseReferences(UMLPackage.Literals.TYPED_ELEMENT__TYPE);
		Iterator<?> iter = properties.iterator();
		while (iter.hasNext()) {
			Object o = iter.next();
			if (!(o instanceof Property)) {
				continue;
			}
			Property prop = (Property) o;
			// Skips properties this type owns, such as an attribute typed by the type itself.
			if (prop.getNamespace() == type) {
				continue;
			}
			Association assoc = prop.getAssociation();
			if (assoc == null) {
				continue;
			}
			Iterator<Type> endTypesIter = assoc.getEndTypes().iterator();
			while (endTypesIter.hasNext()) {
				Type linkType = endTypesIter.next();
				// The type is never its own partner, so a self-association yields nothing.
				if (linkType == type) {
					continue;
				}
				if (editor != null && DiagramUtils.isDisplayedFor(editor, linkType)) {
					continue;
				}
				Set<Relationship> linkSet = relations.get(linkType);
				if (linkSet == null) {
					linkSet = new LinkedHashSet<Relationship>();
					relations.put(linkType, linkSet);
				}
				linkSet.add(assoc);
			}
		}
		return relations;
	}

}
