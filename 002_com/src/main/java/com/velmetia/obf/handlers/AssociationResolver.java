/*
 * Builds UML associations while source is loaded back into a model, in stages gated by LoadState.
 * The marker handle picks the property to bind. It then either adds that property to an
 * association binding or association already stored in the info node under the derived association
 * key, or, once CREATE_ASSOCS is reached, resolves a new association binding and stores it there.
 * The set handle fills a property's binding with its namespace, container, name and type, and
 * creates an association when the type is primitive.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.obf.lattice.NullValue;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.uml.mapping.AssociationFactory;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.HandlerFactory;
import com.velmetia.uml.mapping.PropertyMapper;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.ModelMapper.TrackedList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

public class AssociationResolver extends AbstractHandler implements SetHandler, MarkerHandler2 {
	
	@Override
	public Set<Assignment> handle(Object element, List<TreeNode> nodes,
			Value key, Variable variable, InfoNode info, LoadState state,
			ResolverContext ctx) {
		
		String feature = variable.getReceiver().getCache().getLiteral();
		// Derives the association key from the receiver's key by replacing its last character,
		// e.g. "{end}" becomes "{end.association}"; the memberEnd key further down is derived the
		// same way from this one.
		feature = feature.substring(0,feature.length() - 1) + ".association}";
		Object graphNode = info.getValues().get(feature);
		
		Object propertyToBind = null;
		// A null key stops here with an empty set when it is null or when something is already
		// stored under the association key; otherwise the element's other end becomes the property
		// to bind.
		if (key instanceof NullValue) {
			if (((NullValue) key).isNull() || graphNode != null) {
				return Collections.emptySet();
			}
			// The other end is only created once uni-directional associations are allowed.
			if (!state.isAfter(LoadState.CREATE_UNI_ASSOCS)) return null;
			
			// We need the element we're associating against to be a property so that we can
			// determine the other end.
			if (!(element instanceof Property)) return null;
			Property otherEnd = ((Property) element).getOtherEnd();
			// Without an existing other end, an unnamed property typed by the element's container
			// is created; it is not added to any owner here.
			if (otherEnd == null) {
				otherEnd = UMLFactory.eINSTANCE.createProperty();
				otherEnd.setName("");
				otherEnd.setType((Type) ((Element) element).eContainer());
			}
			propertyToBind = otherEnd;
		} else {
			propertyToBind = ((ObjectValue) key).getValue();
		}
		
		if (graphNode instanceof ElementBinding) {
			// We've associated with this node before; so let's go ahead and add this extra guy.
			Object o = ((ElementBinding) graphNode).getValues().get(AssociationFactory.MEMBER_END_KEY);
			if (!(o instanceof ObjectValue)) return null;
			// The member-end collection is changed in place, and the contains check keeps a
			// property from being listed twice.
			Collection ee = (Collection) ((ObjectValue) o).getValue();
			if (!ee.contains(propertyToBind)) ee.add(propertyToBind);
			return Collections.emptySet();
		}
		
		// Associations are only created once the CREATE_ASSOCS stage has been reached.
		if (state.isAtLeast(LoadState.CREATE_ASSOCS) && graphNode == null) {
			try {
				// Create the association binding with both ends.
				ClassHandler associationClassHandler = Activator.getDefault()
						.getFeatureAccessModule()
						.getClassHandlerForType(UMLPackage.Literals.ASSOCIATION);
				ElementBinding ab = (ElementBinding) getHelper().resolve(associationClassHandler, null, info);
				
				// Storing the binding under the association key sends later calls for the same key
				// to the ElementBinding branch above, so further ends join this binding instead of
				// creating another; the element is listed first and the bound property second.
				info.getValues().put(feature, ab);
				TrackedList endList = new TrackedList();
				endList.add(element);
				endList.add(propertyToBind);
				ab.putValue(AssociationFactory.MEMBER_END_KEY, new ObjectValue(endList));
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Classloader problems.", e);
			}
			return Collections.emptySet();
		} 
		
		if (graphNode instanceof Association) {
			if (element instanceof Property && propertyToBind instanceof Property) {
				// Both ends are appended to the live member-end list only if absent, so repeated
				// calls leave it unchanged.
				EList ends = ((Association) graphNode).getMemberEnds();
				if (!ends.contains(element)) ends.add((Property) element);
				if (!ends.contains(propertyToBind)) ends.add((Property) propertyToBind);
				Object o = info.getValues().get(feature.substring(0, feature.length() - 1) + ".memberEnd}");
				if (o instanceof ElementBinding) {
					ObjectValue holder = ((ElementBinding) o).getHolder();
					// Only a holder that still holds the memberEnd binding itself is replaced by a
					// copy of the current ends; a holder already set to another value is left
					// alone.
					if (holder.getValue() != o) return Collections.emptySet();
					
					TrackedList endList = new TrackedList();
					
					endList.addAll(ends);
					
					holder.setValue(endList);
				}
				return Collections.emptySet();
			}
		}
		
		// Any other case, such as a stage before CREATE_ASSOCS with nothing stored under the key,
		// returns null.
		return null;
	}

	@Override
	public Set<Assignment> handle(Object element,
			List<TreeNode> nodes, Value value, Set<ElementBinding> propertyBindings, Variable variable, InfoNode info, LoadState state, ResolverContext ctx) {
		
		if (element instanceof Property) {
			Property property = (Property) element;
			
			// Only the first binding of the set is filled, so the set must not be empty.
			ElementBinding binding = propertyBindings.iterator().next();

			binding.putValue("@namespace", new ObjectValue(property.eContainer()));
			
			Map vals = binding.getValues();
			// A full association needs more than one binding value and the CREATE_ASSOCS stage;
			// without either, before CREATE_UNI_ASSOCS, null is returned with only @namespace set.
			boolean associationPermitted = (vals.size() > 1 && state.isAtLeast(LoadState.CREATE_ASSOCS));
			if (!associationPermitted && !state.isAtLeast(LoadState.CREATE_UNI_ASSOCS)) {
				// Not even a uni-directional association may be made yet.
				return null;
			}
			
			Property otherEnd = property.getOtherEnd();
			
			// With an other end and no full association, the container is the other end's owner;
			// otherwise it is the property's type.
			Object namespace = (otherEnd != null && !associationPermitted)
					? otherEnd.eContainer()
					: property.getType();
					
			if (namespace instanceof PrimitiveType) {
				// A primitive type is not used as the container; the property's
				// association is used instead.
				
				// Try to resolve property association.
				namespace = property.getAssociation();

				// If we are unable to find an association we have to create it.
				if (namespace == null) {
					// The new association has this property as its only member end and is placed
					// in the property's nearest package.
					Association association = UMLFactory.eINSTANCE.createAssociation();
					EList memberEnds = association.getMemberEnds();
					memberEnds.add(property);
					org.eclipse.uml2.uml.Package pack = property.getNearestPackage();
					
					association.setPackage(pack);
					namespace = association;
				}
			}
			
			binding.putValue("eContainer", new ObjectValue(namespace));
			// Name and type are only defaults that keep any values already in the binding; without
			// an other end the name is empty and the type is the property's container.
			if (!vals.containsKey(HandlerFactory.NAME_FEATURE)) {
				binding.putValue(HandlerFactory.NAME_FEATURE, new StringValue(otherEnd == null ? "" : otherEnd.getName()));
			}
			if (!vals.containsKey(PropertyMapper.TYPED_ELEMENT_TYPE_KEY)) {
				binding.putValue(PropertyMapper.TYPED_ELEMENT_TYPE_KEY, 
						new ObjectValue(otherEnd == null ? property.eContainer() : otherEnd.getType()));
			}
		}
		
		return null;
	}
}
