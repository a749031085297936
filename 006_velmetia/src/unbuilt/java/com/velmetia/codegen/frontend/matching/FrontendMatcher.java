/*
 * Abstract base for matchers; each instance owns one MatcherState built around itself, and
 * subclasses supply match.
 */
package com.velmetia.codegen.frontend.matching;

import com.velmetia.obf.matcher.MatcherState;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.source.TextSource;

import org.eclipse.core.runtime.SubMonitor;

public abstract class FrontendMatcher {

	/**
	 * Field initialisers run before the constructor body, so state exists by the time init is
	 * called.
	 */
	private final MatcherState state = new MatcherState(this);

	/**
	 * init runs here, before any subclass field has been assigned.
	 */
	public FrontendMatcher() {
		state.init();
	}

	public abstract void match(ResultGroup resultGroup, TextSource line, SubMonitor subMonitor, ErrorReporter messageLog);

	public MatcherState getState() {
		return state;
	}

	public void removeYou() {
	}

}
