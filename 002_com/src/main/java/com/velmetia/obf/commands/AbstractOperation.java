package com.velmetia.obf.commands;

import com.velmetia.umllab.operation.OperationWithResult;

/**
 * A command that computes a result.
 */
public abstract class AbstractOperation<P extends AbstractCommand.CommandParams, R> extends AbstractCommand<P>
		implements OperationWithResult<P, R> {

	private R result;

	protected AbstractOperation(String label, P params) {
		super(label, params);
	}

	protected void setResult(R result) {
		this.result = result;
	}

	@Override
	public R getResult() {
		return this.result;
	}
}
