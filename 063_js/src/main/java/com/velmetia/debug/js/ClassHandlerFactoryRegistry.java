/*
 * Hands out one JdiHandlerFactory per Java debug target and forgets it when that target ends.
 * Object lookups read the object's debug target, then build and cache a factory on first use. Name
 * lookups return the oldest cached factory for debug-element or JDT names. The map is built on
 * first access, which is also when the registry subscribes to debug events, so TERMINATE events
 * only arrive after some lookup.
 */
package com.velmetia.debug.js;

import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.eclipse.registry.FeatureAccessible;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaObject;

/**
 * Keeps one handler factory per Java debug target and drops it when the target terminates.
 */
public class ClassHandlerFactoryRegistry implements FeatureAccessible, IDebugEventSetListener {
	/**
	 * Keyed by debug target; a LinkedHashMap, so the first value is the oldest factory still
	 * cached, which the name-based lookup returns.
	 */
	private Map<IJavaDebugTarget,JdiHandlerFactory> targetFactories;

	private DefaultFeatureAccessModule featureAccessModule;

	public DefaultFeatureAccessModule getAccessModule() {
		return featureAccessModule;
	}

	/** this will be called upon loading module from plugin extension.
	 * @param featureAccessModule the new registry for accessible features */
	@Override
	public void setAccessModule(DefaultFeatureAccessModule featureAccessModule) {
		// The module is fixed after the first call: passing the same instance again is a no-op, a
		// different one throws IllegalStateException, and null is rejected.
		if (featureAccessModule==null) throw new NullPointerException();
		if (this.featureAccessModule != featureAccessModule) {
			if (this.featureAccessModule != null) {
				throw new IllegalStateException();
			}
			this.featureAccessModule = featureAccessModule;
		}
	}

	public ClassHandlerFactory getClassHandlerFactory(Object forWhat) {
		if (forWhat instanceof IJavaObject) {
			IJavaDebugTarget debugTarget =
					(IJavaDebugTarget) ((IJavaObject) forWhat).getDebugTarget();
			// A cached factory whose target is null gets the key's target back; one bound to a
			// different target instance than the key makes the call throw.
			JdiHandlerFactory cachedFactory = getTargetFactories().get(debugTarget);
			if (cachedFactory==null) {
				cachedFactory = new JdiHandlerFactory(getAccessModule(), debugTarget);
				getTargetFactories().put(debugTarget, cachedFactory);
			} else if (cachedFactory.getDebugTarget()==null) {
				cachedFactory.setDebugTarget(debugTarget);
			} else if (cachedFactory.getDebugTarget() != debugTarget) {
		       	throw new IllegalArgumentException();
			}
			return cachedFactory;
		} else {
			return null;
		}
	}

	public ClassHandlerFactory getClassHandlerFactoryForType(Object instance) {
		return getClassHandlerFactory(instance);
	}

	public ClassHandlerFactory getClassHandlerFactory(String className) {
		Class<?> c = null;
		try {
			c = Class.forName(className);
		} catch (ClassNotFoundException ignore) {
		}
		// Both matching branches give null while nothing is cached; a name that fails to load
		// falls through to the prefix test.
		if (c!=null && IDebugElement.class.isAssignableFrom(c)) {
       		return getTargetFactories().isEmpty() ? null : getTargetFactories().values().iterator().next();
		} else if (className.startsWith("org.eclipse.jdt")) {
       		return getTargetFactories().isEmpty() ? null : getTargetFactories().values().iterator().next();
		} else {
       		return null;
		}
	}

	public void handleDebugEvents(DebugEvent[] events) {
		for (DebugEvent event : events) {
			Object source = event.getSource();
			// Only TERMINATE events from debug elements count; removing the target's entry means a
			// later lookup for it builds a fresh factory.
			if (event.getKind()==DebugEvent.TERMINATE && source instanceof IDebugElement) {
				IDebugTarget debugTarget = ((IDebugElement)source).getDebugTarget();
				if (debugTarget!=null) {
					getTargetFactories().remove(debugTarget);
				}
			}
		}
	}

	private Map<IJavaDebugTarget,JdiHandlerFactory> getTargetFactories() {
		if (targetFactories==null) {
			targetFactories = new LinkedHashMap<IJavaDebugTarget,JdiHandlerFactory>();
			DebugPlugin.getDefault().addDebugEventListener(this);
		}
		return targetFactories;
	}
}
