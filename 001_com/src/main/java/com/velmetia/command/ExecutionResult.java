package com.velmetia.command;

import com.velmetia.diagrams.DiagramObject;

/** 
 * The result holder of a {@link Operation}. The {@link #getElement()} represents the
 * eventual result of the operation, if available.
 */
public interface ExecutionResult<T>
{

	/** The result of the operation, if available. */
	public T getResult();

	/**
	 * The {@link DiagramObject} of the initial request which can differ from
	 * {@link #getResult()}.
	 */
	public DiagramObject getElement();


}
