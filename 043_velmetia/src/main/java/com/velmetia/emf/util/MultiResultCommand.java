package com.velmetia.emf.util;

import java.util.Collection;

import org.eclipse.emf.common.command.Command;

/**
 * Types the result and the affected objects of a {@link Command}, supporting multiple
 * (or zero) result objects.
 * 
 * @see SingleResultCommand
 */
public interface MultiResultCommand<P, R> extends Command {

	/**
	 * Narrows Command's untyped result and affected collections to the element types R and P.
	 */
	@Override
	Collection<R> getResult();
	
	@Override
	Collection<P> getAffectedObjects();

}
