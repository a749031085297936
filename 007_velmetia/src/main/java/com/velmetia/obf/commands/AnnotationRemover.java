/*
 * Serves the resolver in two ways. As a set handler, it records an EObject from the environment as
 * "eContainer" on each given binding. As a visitor, it strips chosen entries from an element's
 * stereotype-held annotations collection and unapplies that stereotype once the collection is
 * empty.
 */
package com.velmetia.obf.commands;

import com.velmetia.obf.handlers.EObjectVisitor;
import com.velmetia.obf.handlers.SetHandler;
import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Expressible;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.lattice.Value;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

public class AnnotationRemover extends AbstractHandler implements EObjectVisitor, SetHandler
{

	/**
	 * Without a binding set there is nothing to update, so this overload reports no assignments.
	 */
	public Set<Assignment> handle(Object tgt, List<TreeNode> args, Value value, Variable xn, InfoNode env, LoadState scp, ResolverContext ctx)
	{
		return Collections.emptySet();
	}

	/**
	 * Points "eContainer" of every handler at a ObjectValue for the EObject variable. A non-EObject
	 * variable leaves the handlers unchanged. This method always returns null.
	 */
	public Set<Assignment> handle(Object tgt, List<TreeNode> args, Value value, Set<ElementBinding> set, Variable xn, InfoNode env, LoadState scp, ResolverContext ctx)
	{
		final Expressible operand = (Expressible) args.get(0);
		// The first argument's cached literal is the key used to look up the variable's current
		// value in the environment.
		Object varValue = env.getValues().get(operand.getCache().getLiteral());
		if (varValue instanceof EObject)
		{
			// Each binding gets its own new ObjectValue wrapping the same EObject. An empty set
			// changes nothing.
			for (ElementBinding handler : set)
			{
				handler.putValue("eContainer", new ObjectValue(varValue));
			}
		}
		return null;
	}
	
	@Override
	public void visit(EObject instance, Set<Object> annotationsToRemove)
	{
		FeatureAccessModule featureAccessModule = getFeatureAccessModule();
		try
		{
			// The type and field lookups throw checked exceptions when a name is unknown. Both are
			// wrapped in RuntimeException below, so callers see them unchecked.
			ClassHandler classHandler = featureAccessModule.getClassHandler("UMLLabProfile::Annotations");
			if (classHandler.isInstance(instance))
			{
				CollectionFieldHandler annotations = (CollectionFieldHandler) classHandler.getField("annotations");
				Collection collection = annotations.getCollection(instance);
				// removeAll drops every element equal to one in annotationsToRemove, including
				// repeated occurrences. Entries not listed stay.
				collection.removeAll(annotationsToRemove);
				if (collection.isEmpty())
				{
					// The cast treats any instance of the stereotype type as a UML Element.
					Element element = (Element) instance;
					element.unapplyStereotype(element.getAppliedStereotype("UMLLabProfile::Annotations"));
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
		catch (NoSuchFieldException e)
		{
			throw new RuntimeException(e);
		}
	}

}
