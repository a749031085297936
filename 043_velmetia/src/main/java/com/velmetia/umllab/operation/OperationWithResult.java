package com.velmetia.umllab.operation;

/**
 * A provider of a result value of a particular type.
 * 
 * @param <P>
 *            the operation data type
 * @param <R>
 *            the result type
 */
public interface OperationWithResult<P extends UmlCommand.UmlCommandArguments, R> {

	/**
	 * Queries the data that was provided to me to execute.
	 * 
	 * @return all of my operation data
	 */
	P getData();

	/**
	 * Queries the result of my computation. This is undefined until my command
	 * is executed.
	 * 
	 * @return my result (may be {@code null})
	 */
	R getResult();
}
