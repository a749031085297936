/*
 * Holds the settings and working state for a walk: the error reporter, the verbose and strict
 * flags, the Connection engine, a started flag and a stack of pending chains. Format and options
 * are read through the engine on each call rather than stored here.
 */
package com.velmetia.obf.walker;

import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.edge.Connection;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.source.TextSource;

import java.util.Stack;

public final class WalkContext {
	
	private final ErrorReporter model;
	
	private final boolean verbose;
	
	private final boolean strictMode;
	
	private final Connection engine;
	
	private final Stack<Chain> pending;
	
	private boolean started;
	
	public WalkContext(Connection engine, boolean verbose, ErrorReporter model) {
		// This constructor always sets strict mode to true.
		this(engine, verbose, true, model);
	}
	
	public WalkContext(Connection engine, boolean verbose, boolean strictMode, ErrorReporter model) {
		this.engine = engine;
		this.model = model;
		this.verbose = verbose;
		this.strictMode = strictMode;
		this.pending = new Stack<Chain>();
	}

	public static WalkContext create(ConnectionGroup group, ErrorReporter model) {
		// Anonymous Connection whose rank is 0 for any other, so all such connections compare as
		// equal; compareTo casts its argument, so comparing with a non-Connection throws
		// ClassCastException.
		Connection engine = new Connection(null, model) {
			
			public int rank(Connection other) {
				return 0;
			}
			
			@Override
			public int compareTo(Object other) {
				return rank((Connection) other);
			}
		};
		// The context is taken from the engine rather than built here, and it is marked started
		// before the group's options are set.
		WalkContext context = engine.getWalkContext();
		context.setStarted(true);
		engine.setOptions(group);
		return context;
	}
	
	public ErrorReporter getModel() {
		return model;
	}
	
	public boolean isVerbose() {
		return verbose;
	}
	
	public boolean isStrictMode() {
		return strictMode;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}
	
	public boolean isStarted() {
		return started;
	}
	
	public TextSource getFormat() {
		return getEngine().getFormat();
	}
	
	public ConnectionGroup getOptions() {
		return getEngine().getOptions();
	}

	public Connection getEngine() {
		return engine;
	}

	public void push(Chain node) {
		// On a Stack, add appends to the top, so push followed by pop gives last-in first-out
		// order.
		pending.add(node);
	}
	
	public Chain pop() {
		// Returns null on an empty stack instead of letting Stack.pop throw EmptyStackException.
		if (pending.isEmpty()) {
			return null;
		}
		return pending.pop();
	}
	
	public void clearStack() {
		pending.clear();
	}
	
	public void removeYou() {
		// Clears only the pending stack; all other fields keep their values.
		clearStack();
	}

}
