/*
 * Holds rewrite handler instances grouped by phase, each created once from its class and returned
 * per phase in registration order. The constructor registers the default handlers for the three
 * phases.
 */
package com.velmetia.obf.rewrite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HandlerRegistry {
	public static enum Phase {
		PRE_REWRITE,
		REWRITE,
		POST_REWRITE;

		public static Phase firstPhase() { return Phase.values()[0]; }
		/**
		 * Gives the following phase, and null after POST_REWRITE, so stepping from firstPhase
		 * until null visits each of the three phases once, in declaration order.
		 */
		public static Phase nextPhase(Phase current) {
			switch(current) {
				case PRE_REWRITE : return REWRITE;
				case REWRITE : return POST_REWRITE;
				default : return null;
			}
		}
	}
		
	private Map<Phase, List<RewriteHandler>> handlersByPhase;
	
	public HandlerRegistry() {
		this.handlersByPhase = new LinkedHashMap<Phase, List<RewriteHandler>>();
		registerHandler(Phase.PRE_REWRITE,FragmentDispatchRewriter.class);
		register(FragmentRewriter.class);
		register(FragmentDispatchRemover.class);
		register(InstanceOfLoopRewriter.class);
		registerHandler(Phase.POST_REWRITE,ImportHeaderRewriter.class);
	}
	
	public void register(Class<? extends RewriteHandler> handlerClass) {
		registerHandler(Phase.REWRITE,handlerClass);
	}
	
	public void registerHandler(Phase phase, Class<? extends RewriteHandler> handlerClass) {
		try {
			List<RewriteHandler> handlers = handlersByPhase.get(phase);
			if(handlers == null) {
				handlersByPhase.put(phase, handlers = new ArrayList<RewriteHandler>());
			}
			// Each call builds a new instance through the no-argument constructor, so a class
			// registered twice yields two handlers; any failure is rethrown as
			// IllegalArgumentException.
			handlers.add(handlerClass.newInstance());
		} catch(Exception e) {
			throw new IllegalArgumentException("Cannot register handler", e);
		}
	}
	
	
	public List<RewriteHandler> getHandlers() {
		return handlersFor(Phase.REWRITE);
	}
	
	public List<RewriteHandler> handlersFor(Phase phase) {
		// Hands out the stored list itself, so additions made through it show up here; a phase
		// with no handlers gets an immutable empty list.
		return handlersByPhase.containsKey(phase) ? handlersByPhase.get(phase) : Collections.<RewriteHandler>emptyList();
	}
	
}
