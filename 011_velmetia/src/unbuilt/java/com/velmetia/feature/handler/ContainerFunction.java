package com.velmetia.feature.handler;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.value.EvalResult;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.Expression3;
import com.velmetia.obf.statements.FunctionExpression;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.context.CallContext;
import com.velmetia.obf.context.EvalContext;
import com.velmetia.obf.context.ObjectValue;
import com.velmetia.obf.context.Scope;
import com.velmetia.obf.collect.Collector;
import com.velmetia.obf.plugin.PluginRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

/**
 * Puts the referenced EObject as eContainer into the collectors and removes
 * annotations from UML elements.
 *
 */

public class ContainerFunction extends AbstractFunction implements ContainerSetProvider, ContainerProvider {

	public Set<Binding> evaluate(Object context, List<Expression2> inputArguments,
		EvalResult result,
		FunctionExpression expression, EvalContext evalContext,
		Scope scope, CallContext callContext) {
		// The empty set means the call succeeded with nothing to bind; the container is only
		// delivered through collectors.
		return Collections.emptySet();
	}

	
	public Set<Binding> evaluate(Object context, List<Expression2> inputArguments,
							EvalResult result,
							Set<Collector> collectors, FunctionExpression expression,
							EvalContext evalContext, Scope scope,
							CallContext callContext) {
		// The first argument must be a reference expression; its literal names the variable
		// holding the container.
		Expression3 argument = (Expression3) inputArguments.get(0);
		Object container = evalContext.getVariables().get(argument.getReference().getLiteral());
		if(container instanceof EObject)  {
			for(Collector collector: collectors) {
				// Each collector gets its own ObjectValue wrapper around the same container
				// object.
				collector.put("eContainer", new ObjectValue(container));
			}
			return null;
		}
		return null;
	}

	// unapplies the annotations stereotype once no annotation is left
	@Override
	public void removeAnnotations(EObject value, Set<Object> finalSet) {
		// The module is fetched from the registry on every call instead of being cached in a
		// field.
		FeatureAccessModule accessModule = PluginRegistry.getInstance().getFeatureAccessModule();
		try {
			ClassHandler annotationHandler = accessModule.getClassHandler("UMLLabProfile::Annotations");
			// Values that are not instances of the annotations class are left untouched.
			if(annotationHandler.isInstance(value)) {  
				CollectionFieldHandler field = (CollectionFieldHandler) annotationHandler.getField("annotations");
				Collection annotation = field.getCollection(value);
				// The emptiness check that follows reads the same collection this removal was
				// applied to.
				annotation.removeAll(finalSet);
				if(annotation.isEmpty()) {
					((Element)value).unapplyStereotype(((Element)value).getAppliedStereotype("UMLLabProfile::Annotations"));
				}
			}
		} catch (ClassNotFoundException e) {
			// The method declares no checked exceptions, so lookup failures are rethrown wrapped
			// in RuntimeException.
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}

	}

}
