package com.velmetia.emf.util;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.common.command.AbstractCommand;

/**
 * Base of the typed commands: an {@link AbstractCommand} whose result and affected objects are
 * typed. Both are empty unless a subclass overrides them.
 */
public abstract class AffectedResultCommand<P, R> extends AbstractCommand implements MultiResultCommand<P, R> {

	@Override
	public Collection<R> getResult() {
		return Collections.emptyList();
	}

	@Override
	public Collection<P> getAffectedObjects() {
		return Collections.emptyList();
	}
}
