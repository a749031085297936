package com.velmetia.obf.composite;

import com.velmetia.obf.request.ChangeRequest;
import com.velmetia.obf.request.CompositeChangeRequest;
import com.velmetia.obf.reference.ModelRef;
import com.velmetia.obf.reference.ElementRef;
import com.velmetia.obf.result.ChangeResult;
import com.velmetia.obf.execution.FeatureRequest;
import com.velmetia.obf.execution.ExecutionReport;
import com.velmetia.obf.execution.ExecutionMode;
import com.velmetia.obf.operation.AbstractOperation;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Property;

public class SetCompositeOperation extends AbstractOperation{

	public Set<ChangeResult> apply(Object op, List<ModelRef> args,
			ChangeRequest request, ElementRef result, FeatureRequest cp,
			ExecutionMode mode, ExecutionReport report) {
		// Only composite change requests are handled; any other request, or a target that is not a
		// UML Property, yields null.
		if (request instanceof CompositeChangeRequest){
			// The first argument must be an ElementRef, whose id keys the feature request's
			// element map.
			ElementRef propertyRef = (ElementRef) args.get(0);
			Object property = cp.getElements().get(propertyRef.getId());
			
			if (property instanceof Property){
				((Property)property).setIsComposite(((CompositeChangeRequest)request).isComposite());		
				// An empty set, not null, tells the caller the change was applied.
				return Collections.emptySet();
			}		
		}
		return null;

	}	
}
