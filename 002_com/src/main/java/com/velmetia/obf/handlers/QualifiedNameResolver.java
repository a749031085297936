/*
 * Resolves a qualified type name read from source into a namespace and a simple name on an element
 * binding. For a null key, handle assigns the info node's package directly. Otherwise it
 * normalises the key's separator to "::" and passes the result to resolveQualifiedName. That
 * method reuses or evaluates the binding stored under the variable's key, splits the path at its
 * last separator, and returns the assignments recorded while evaluating a new binding.
 */
package com.velmetia.obf.handlers;

import com.velmetia.codegen.util.Utility;
import com.velmetia.features.ClassHandler;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.assignment.AssignmentMap;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.jz.StereotypeClassHandler;
import com.velmetia.obf.lattice.NullValue;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.HandlerFactory;
import com.velmetia.uml.mapping.TypeResolver;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.emf.util.UmlLabUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

public class QualifiedNameResolver extends AbstractHandler implements MarkerHandler2 {

	@Override
	public Set<Assignment> handle(Object element, List<TreeNode> nodes, Value key,
			Variable variable, InfoNode info, LoadState state,
			ResolverContext ctx) {
		
		Expressible currentExpression = (Expressible) nodes.get(0);
		Expressible last = (Expressible) nodes.get(nodes.size() - 1);
		// The separator literal is the last node, or the one before it when the last node is not a
		// string literal.
		if (!(last instanceof StringValueNode)) last = (Expressible) nodes.get(nodes.size() - 2);
		
		String path = ((StringValueNode) last).getLiteralText();
		
		if (key instanceof NullValue) {
			// A NullValue that is not null yields an empty set; a null one needs the info node's
			// package, or else returns null.
			if (!((NullValue) key).isNull()) return Collections.emptySet();
			// The package of the info node is assigned directly.
			org.eclipse.uml2.uml.Package preempt = info.getPackage();
			if (preempt == null) return null;
			
			SingleAssignment result = new SingleAssignment();
			result.setTarget(currentExpression);
			result.addAssignment(new ObjectValue(preempt));
			return Collections.singleton((Assignment) result);
		} else {
			String str = key.asString();
			// The key is normalised to the "::" separator, e.g. with path "." the key "a.b.C"
			// becomes "a::b::C".
			if (!"::".equals(path)) str = str.replace(path, "::");
			
			return resolveQualifiedName((Variable) currentExpression, str, info.getPackage(), info, ctx);
		}
	}

	private Set<Assignment> resolveQualifiedName(Variable var, String path, org.eclipse.uml2.uml.Package packagePrefix, InfoNode info, ResolverContext ctx) {
		if (packagePrefix == null) return null;
		
		FeatureBinding feature = var.getKind();
		
		AssignmentMap assignments = new AssignmentMap();
		// Whatever is stored under the variable's literal decides the route: if nothing is stored,
		// a new binding is evaluated; a stored object that is not a binding is matched by
		// qualified name; a stored binding is reused.
		Object info_holder = info.getValues().get(var.getCache().getLiteral());
		ElementBinding binding = null;
		if (info_holder == null) {
			ClassHandler h1 = feature.getClassHandler();
			
			if (h1 instanceof StereotypeClassHandler) {
				// Use the class handler of the type of the first owned attribute.
				EList feat = ((StereotypeClassHandler) h1).getStereotype().getOwnedAttributes();
				int s = feat.size();
				Property target = (Property) feat.get(0);
				String c = target.getType().getQualifiedName();
				
				try {
					h1 = h1.getFeatureAccessModule().getClassHandler(c);
				} catch (ClassNotFoundException e) {
					// keep the original class handler
				}
			}
			// Evaluation is the only step that can fill the assignment map, so a reused binding
			// leads to an empty result set.
			Object r = info.evaluate(h1, var, assignments);
			binding = (ElementBinding) r;
		} else if (!(info_holder instanceof ElementBinding)) {
			// An element may already be bound to this key.
			if (info_holder instanceof NamedElement) {
				// A match assigns the existing element directly; a different qualified name
				// returns null.
				if (path.equals(Utility.getQualifiedName((NamedElement) info_holder, "::"))) {
					SingleAssignment result = new SingleAssignment();
					result.setTarget(var);
					result.addAssignment(new ObjectValue(info_holder));
					return Collections.singleton((Assignment) result);
				}
			}
			return null;
		} else {
			binding = (ElementBinding) info_holder;
		}
		
		// Example: "a::b::C" gives ix 4, namespace "a::b" and name "C"; with no separator (ix -1)
		// or a leading one (ix 0) the whole path is the name and the owner is packagePrefix.
		int ix = path.lastIndexOf("::");
		
		Namespace n = packagePrefix;
		String name = path;
		if (ix > 0) {
			// Resolve the namespace named by the qualifying part of the path.
			n = UmlLabUtil.getInstance().getOrCreateNamespace(packagePrefix, path.substring(0, ix), true);
			name = path.substring(ix + "::".length());
		} else {
			// Check whether the package already owns a type with this name.
			Type t = TypeResolver.findOwnedType(name, packagePrefix);
			
			if (t != null) {
				// A type with that name already owned by the package is recorded on the binding
				// with setPending.
				binding.setPending(t);
			}
		}
		binding.putValue("eContainer", new ObjectValue(n));
		binding.putValue(HandlerFactory.NAME_FEATURE, new StringValue(name));
		
		// A LinkedHashSet keeps the map's assignment order.
		Set results = new LinkedHashSet();
		for (Iterator iter = assignments.assignmentIterator();	iter.hasNext(); ) {
			Assignment assignment = (Assignment) iter.next();
			results.add(assignment);
		}
		return (Set<Assignment>) results;
	}
}
