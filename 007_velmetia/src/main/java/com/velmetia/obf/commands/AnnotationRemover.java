package com.velmetia.obf.commands;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.expression.Argument;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.expression.Operand;
import com.velmetia.collections.HandlerBase;
import com.velmetia.obf.result.Result;
import com.velmetia.obf.runtime.Context;
import com.velmetia.obf.runtime.Environment;
import com.velmetia.obf.runtime.Resolver;
import com.velmetia.obf.runtime.Scope;
import com.velmetia.obf.services.ServiceLocator;
import com.velmetia.obf.value.EvalResult;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

public class AnnotationRemover extends com.velmetia.obf.commands.BaseFunction implements AnnotationCapable, ContainmentCapable
{

	/**
	 * Does no work and reports no results; handlers are updated in evaluateForHandlers.
	 */
	public Set<Result> evaluate(Object tgt, List<Argument> args, EvalResult value, ExpressionNode xn, Environment env, Scope scp, Context ctx)
	{
		return Collections.emptySet();
	}

	/**
	 * Points "eContainer" of every handler at a Resolver for the EObject variable. A non-EObject
	 * variable leaves the handlers unchanged. This method always returns null.
	 */
	public Set<Result> evaluateForHandlers(Object tgt, List<Argument> args, EvalResult value, Set<HandlerBase> set, ExpressionNode xn, Environment env, Scope scp, Context ctx)
	{
		final Operand operand = (Operand) args.get(0);
		Object varValue = env.getVariables().get(operand.getIdentifier().getLiteral());
		if (varValue instanceof EObject)
		{
			for (HandlerBase handler : set)
			{
				handler.put("eContainer", new Resolver(varValue));
			}
		}
		return null;
	}
	
	/**
	 * Removes the given values from the "annotations" field. Once that field is empty, the
	 * stereotype itself is unapplied. Instances of other classes are untouched.
	 */
	@Override
	public void removeAnnotations(EObject instance, Set<Object> annotationsToRemove)
	{
		FeatureAccessModule featureAccessModule = ServiceLocator.getInstance().getFeatureAccessModule();
		try
		{
			ClassHandler classHandler = featureAccessModule.getClassHandler("UMLLabProfile::Annotations");
			if (classHandler.isInstance(instance))
			{
				CollectionFieldHandler annotations = (CollectionFieldHandler) classHandler.getField("annotations");
				Collection collection = annotations.getCollection(instance);
				collection.removeAll(annotationsToRemove);
				if (collection.isEmpty())
				{
					// Any instance of the annotations class must also be a UML Element for this
					// cast to succeed.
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
