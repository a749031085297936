/*
 * Finds a target EObject and writes the unwrapped evaluation result into one of its features. The
 * target is either a set-of-EObjects built from the variables named in the arguments of a
 * getSetOfEObjects call, or the variable named by the first argument. Boolean and string results
 * that equal the literal in the second argument are skipped with an empty set. Other results are
 * written through the context's feature writer, at the feature index in the int literal at
 * argument index 3, tagged with the call id. Null is returned when the target is not an EObject,
 * an argument variable is not an EObject, or the model is missing.
 */
package com.velmetia.feature.handler;

import com.velmetia.codegen.oaw.util.OawUtilityImpl;
import com.velmetia.obf.value.BooleanValue;
import com.velmetia.obf.value.EvalResult;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.Expression3;
import com.velmetia.obf.statements.FunctionCall;
import com.velmetia.obf.statements.FunctionExpression;
import com.velmetia.obf.statements.ArgumentList;
import com.velmetia.obf.statements.BoolLiteral;
import com.velmetia.obf.statements.IntLiteral;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.context.CallContext;
import com.velmetia.obf.context.EvalContext;
import com.velmetia.obf.context.ObjectValue;
import com.velmetia.obf.context.Scope;
import com.velmetia.obf.model.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * Writes the evaluated result into a feature of the EObject referenced by the
 * first argument, unless it equals the literal given as second argument.
 */

public class SetFeatureValue extends AbstractFunction {

	public Set<Binding> evaluate(Object context, List<Expression2> inputArguments,
			EvalResult result, FunctionExpression expression,
			EvalContext evalContext, Scope scope, CallContext callContext) {
		Expression3 assignmentTarget = (Expression3) inputArguments.get(0);
		Object objectValue = null;
		// Only a call named exactly "getSetOfEObjects" takes this path; any other expression is
		// treated as a plain variable reference.
		if (assignmentTarget instanceof FunctionCall
				&& "getSetOfEObjects".equals(((FunctionCall) assignmentTarget)
						.getName())) {
			List<EObject> eObjectStates = new ArrayList<EObject>();
			ListIterator it = ((FunctionCall) assignmentTarget).getArguments();
			while (it.hasNext()) {
				Expression3 state = (Expression3) it.next();
				Object stateValue = evalContext.getVariables().get(state.getReference().getLiteral());
				// One argument variable that is not an EObject aborts the whole call with null, so
				// a partial set is never built.
				if(! (stateValue instanceof EObject)) {
					return null;
				}
				eObjectStates.add((EObject) stateValue);
			}
			// The created set is written to only if it is itself an EObject; otherwise the call
			// falls through to null.
			objectValue = OawUtilityImpl.createSetOfEObjects(eObjectStates);
		} else {
			objectValue = evalContext.getVariables().get(assignmentTarget.getReference().getLiteral());
		}
		
		if (objectValue instanceof EObject) {
			EObject object = (EObject) objectValue;
			Object value = null;
			Expression2 argument = inputArguments.get(1);
			// Object results are never compared with the second argument and are always written.
			if (result instanceof ObjectValue) {
				value = ((ObjectValue) result).getObject();
			} else if (result instanceof BooleanValue) {
				value = ((BooleanValue) result).getValue();
				// For example, a false result with a BoolLiteral false argument counts as equal,
				// so nothing is written and an empty set is returned.
				if(argument instanceof BoolLiteral && value.equals(((BoolLiteral) argument).isValue())) {
					return Collections.emptySet();
				} 
			} else {
				// Every remaining result kind is written as its string form, compared against the
				// ArgumentList text.
				value = result.getStringValue();
				if(argument instanceof ArgumentList && value.equals(((ArgumentList) argument).getText())) {
					return Collections.emptySet();
				}
			}
			
			// The model is checked only after the literal comparison, so a matching literal
			// returns an empty set even without a model.
			Model model = evalContext.getModel();
			if (model == null) {
				return null;
			}
			// Argument index 3 must be an IntLiteral holding the feature index, so the list needs
			// at least four entries.
			IntLiteral lit1 = (IntLiteral)inputArguments.get(3);
			
			evalContext.getFeatureWriter().write(model, (EObject) object, lit1.getValue().intValue(), value, callContext.getId());
			return Collections.emptySet();
		}
		return null;
	}

}
