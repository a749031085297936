/*
 * Finds instance specifications linked to a given one through link instances, that is, instance
 * specifications whose first classifier is an Association. findAssociatedInstances walks the
 * model's package tree for links whose slots point at the instance. getRelatedRelationships then
 * collects the other instances those links' slots point at. The inverse and outgoing queries
 * always return an empty map.
 */
package com.velmetia.obf.relationship;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.InstanceValue;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Relationship;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.ValueSpecification;

public class InstanceSpecificationRelationships implements RelationshipFinder<InstanceSpecification> {

	@Override
	public Map<Element, Set<Relationship>> getInverseRelationships(DiagramEditor editor,
			InstanceSpecification element) {
		return Collections.emptyMap();

	}

	@Override
	public Map<Element, Set<Relationship>> getOutgoingRelationships(DiagramEditor editor,
			InstanceSpecification element) {
		return Collections.emptyMap();
	}

	@Override
	public Map<Element, Set<Relationship>> getRelatedRelationships(DiagramEditor editor,
			InstanceSpecification instance) {
		// An instance outside any model has a null model, so the search finds no links and the
		// result is an empty map.
		Model model = instance.getModel();
		List<InstanceSpecification> others = new LinkedList<InstanceSpecification>();
		List<InstanceSpecification> associations = findAssociatedInstances(model, instance);
		for (InstanceSpecification assoc : associations) {
			// The display check is on the link instance: a link already shown in the editor
			// contributes no partners.
			if (editor != null && DiagramUtils.isDisplayedFor(editor, assoc)) {
				continue;
			}
			Iterator<?> slots = assoc.getSlots().iterator();
			while (slots.hasNext()) {
				Slot slot = (Slot) slots.next();
				Iterator<?> values = slot.getValues().iterator();
				while (values.hasNext()) {
					ValueSpecification value = (ValueSpecification) values.next();
					if (value instanceof InstanceValue) {
						InstanceSpecification otherInstance = ((InstanceValue) value).getInstance();
						// For a link whose slots point at instances A and B, a query on A collects
						// B only.
						if (((InstanceValue) value).getInstance() != instance) {
							others.add(0, otherInstance);
						}
					}
				}
			}
		}
		if (others.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Element, Set<Relationship>> result = new HashMap<Element, Set<Relationship>>();
		for (InstanceSpecification others1 : others) {
			// Each partner maps to a null set rather than an empty one, so callers reading the
			// values must handle null; a partner named by several links appears once as a key.
			result.put(others1, null);
		}
		return result;
	}

	/**
	 * Looks only at instance specifications directly owned by each package and recurses into
	 * nested packages; a link pointing at the instance from two slot values is listed twice.
	 */
	private List<InstanceSpecification> findAssociatedInstances(Package pkg, InstanceSpecification instance) {
		if (pkg == null) {
			return Collections.emptyList();
		}
		List<InstanceSpecification> result = new LinkedList<InstanceSpecification>();
		Iterator<?> elements = pkg.getOwnedElements().iterator();
		while (elements.hasNext()) {
			Element element = (Element) elements.next();
			if (element instanceof InstanceSpecification) {
				InstanceSpecification inst = (InstanceSpecification) element;
				// Only the first classifier decides whether an instance is a link, and untyped
				// instances are skipped.
				if (inst.getClassifiers().isEmpty() || !(inst.getClassifiers().get(0) instanceof Association)) {
					continue;
				}
				Iterator<?> slots = inst.getSlots().iterator();
				while (slots.hasNext()) {
					Slot slot = (Slot) slots.next();
					Iterator<?> values = slot.getValues().iterator();
					while (values.hasNext()) {
						ValueSpecification value = (ValueSpecification) values.next();
						if (value instanceof InstanceValue) {
							InstanceValue invalue = (InstanceValue) value;
							if (invalue.getInstance() == instance) {
								result.add(inst);
							}
						}
					}
				}
			}
		}
		Iterator<?> nested = pkg.getNestedPackages().iterator();
		while (nested.hasNext()) {
			Package nestedPkg = (Package) nested.next();
			result.addAll(findAssociatedInstances(nestedPkg, instance));
		}
		return result;
	}

}
