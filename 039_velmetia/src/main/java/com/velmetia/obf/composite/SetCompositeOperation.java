package com.velmetia.obf.composite;

import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.handlers.AbstractHandler;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Property;

public class SetCompositeOperation extends AbstractHandler{

	public Set<Assignment> handle(Object op, List<TreeNode> args,
			Value request, Variable result, InfoNode cp,
			LoadState mode, ResolverContext report) {
		// Only boolean values are handled; any other request, or a target that is not a
		// UML Property, yields null.
		if (request instanceof BooleanValue){
			// The first argument must be an expression, whose literal keys the node's values.
			Expressible propertyRef = (Expressible) args.get(0);
			Object property = cp.getValues().get(propertyRef.getCache().getLiteral());
			
			if (property instanceof Property){
				((Property)property).setIsComposite(((BooleanValue)request).isAssigned());		
				// An empty set, not null, tells the caller the change was applied.
				return Collections.emptySet();
			}		
		}
		return null;

	}	
}
