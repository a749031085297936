package com.velmetia.umllab.operation;

import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;

/**
 * Generic base class for commands that return some result. Subclasses store the result with
 * {@link #setResult(Object)}, which fails if a result has already been set; clients read it with
 * {@link #getResult()}.
 */
public abstract class ResultCommand<P extends UmlCommandArguments, R> extends UmlCommand<P> 
implements OperationWithResult<P, R> {

	private R result;

	public ResultCommand(String label, P data) {
		super(label, data);
	}

	/**
	 * A result can be set only once: a second set after a non-null result throws. Setting null
	 * leaves it unset, so a later set still succeeds.
	 */
	protected void setResult(R result) {
		if(this.result != null) {
			throw new IllegalStateException(UmlLabMessages.OperationWithResult_0);
		}
		this.result = result; 
	}

	@Override
	public R getResult() {
		return this.result; 
	}
}
