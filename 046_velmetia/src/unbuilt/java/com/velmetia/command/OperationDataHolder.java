package com.velmetia.command;

/**
 * Gives access to an operation's arguments and to its result.
 */
public interface OperationDataHolder<P extends ModelOperation.Arguments, R> {

	P getOperationData();

	R getResult();

}
