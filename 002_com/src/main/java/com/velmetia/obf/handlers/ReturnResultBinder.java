package com.velmetia.obf.handlers;

import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.ParameterMapper;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Type;

/*
 * An operation's return result (getReturnResult), whose parameter has no name in the code: the
 * parameter's binding gets the operation as its container, so that its type resolves in the
 * operation's classifier; once it has, UML's setType gives the operation its return parameter of
 * that type (made where it has none), which the binding then stands for (its multiplicity goes
 * there). A return parameter that the model already has is taken as it is.
 */
public class ReturnResultBinder extends AbstractHandler implements SetHandler {
	@Override
	public Set<Assignment> handle(Object subject, List<TreeNode> feature, Value pattern, Variable registerName,
			InfoNode store, LoadState loadState, ResolverContext helper) {
		if (!(subject instanceof Operation) || !(pattern instanceof ObjectValue))
			return null;
		// the model's return parameter, read where the operation had one
		if (!(((ObjectValue) pattern).getValue() instanceof ElementBinding))
			return Collections.emptySet();
		Operation operation = (Operation) subject;
		ElementBinding result = (ElementBinding) ((ObjectValue) pattern).getValue();
		result.putValue("eContainer", new ObjectValue(operation));
		Object type = result.getValues().get(ParameterMapper.TYPE_KEY);
		if (!(type instanceof ObjectValue) || !(((ObjectValue) type).getValue() instanceof Type))
			return null;
		operation.setType((Type) ((ObjectValue) type).getValue());
		result.setPending(operation.getReturnResult());
		return Collections.emptySet();
	}

	@Override
	public Set<Assignment> handle(Object subject, List<TreeNode> feature, Value pattern, Set<ElementBinding> bindings, Variable registerName,
			InfoNode store, LoadState loadState, ResolverContext helper) {
		return handle(subject, feature, pattern, registerName, store, loadState, helper);
	}
}
