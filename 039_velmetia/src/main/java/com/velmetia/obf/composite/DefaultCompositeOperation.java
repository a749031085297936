package com.velmetia.obf.composite;

import com.velmetia.obf.request.ChangeRequest;
import com.velmetia.obf.reference.ModelRef;
import com.velmetia.obf.reference.ElementRef;
import com.velmetia.obf.result.ChangeResult;
import com.velmetia.obf.execution.FeatureRequest;
import com.velmetia.obf.execution.ExecutionReport;
import com.velmetia.obf.execution.ExecutionMode;
import com.velmetia.obf.operation.AbstractOperation;

import java.util.List;
import java.util.Set;

public class DefaultCompositeOperation extends AbstractOperation{

	/**
	 * Always returns null, the same value SetCompositeOperation gives for a request it does not
	 * apply.
	 */
	public Set<ChangeResult> apply(Object op, List<ModelRef> args,
			ChangeRequest request, ElementRef result, FeatureRequest cp,
			ExecutionMode mode, ExecutionReport report) {
		return null;
	}	
}
