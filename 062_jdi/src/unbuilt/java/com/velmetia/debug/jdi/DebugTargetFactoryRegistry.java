/*
 * Supplies one JdiClassHandlerFactory per Java debug target, creating each factory on first
 * request and holding it in an insertion-ordered map. Creating that map also registers this object
 * for debug events, so a TERMINATE event removes the factory of the ended target. Each new factory
 * receives the feature module current at that moment. A lookup by class name returns the first
 * stored factory for debug model types and names under org.eclipse.jdt.
 */
package com.velmetia.debug.jdi;

import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.FeatureModule;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaObject;

public class DebugTargetFactoryRegistry implements
		com.velmetia.debug.factory.ValueProvider, IDebugEventSetListener {

	private Map<IJavaDebugTarget, JdiClassHandlerFactory> factories;
	private FeatureModule featureModule;

	public FeatureModule getFeatureModule() {
		return featureModule;
	}

	/**
	 * A null module is rejected and setting the same module again does nothing. Any different
	 * second module throws IllegalStateException, so the module can be set only once.
	 */
	public void setFeatureModule(FeatureModule featureModule) {
		if (featureModule == null)
			throw new NullPointerException();
		if (this.featureModule == featureModule)
			return;
		if (this.featureModule != null)
			throw new IllegalStateException();
		this.featureModule = featureModule;
	}

	/**
	 * Anything other than an IJavaObject yields null. A stored factory whose target is null gets
	 * the target filled in, and a stored factory bound to a different target throws
	 * IllegalArgumentException.
	 */
	public ClassHandlerFactory getClassHandlerFactory(Object object) {
		if (object instanceof IJavaObject) {
			IJavaObject jo = (IJavaObject) object;
			IJavaDebugTarget debugTarget = (IJavaDebugTarget) jo
					.getDebugTarget();
			JdiClassHandlerFactory factory = getFactories().get(
					debugTarget);
			if (factory == null) {
				factory = new JdiClassHandlerFactory(
						getFeatureModule(), debugTarget);
				getFactories().put(debugTarget, factory);
			} else if (factory.getDebugTarget() == null) {
				factory.setDebugTarget(debugTarget);
			} else if (factory.getDebugTarget() != debugTarget) {
				throw new IllegalArgumentException();
			}
			return factory;
		}
		return null;
	}

	public ClassHandlerFactory getClassHandlerFactoryForType(Object object) {
		return this.getClassHandlerFactory(object);
	}

	/**
	 * The name is resolved with Class.forName, and a name that is not found falls through to the
	 * prefix test. For example, org.eclipse.jdt.debug.core.IJavaObject yields the first inserted
	 * factory, or null when no factory exists yet; names matching neither test yield null.
	 */
	public ClassHandlerFactory getClassHandlerFactory(String name) {
		Class<?> type = null;
		try {
			type = Class.forName(name);
		} catch (ClassNotFoundException e) {
			type = null;
		}
		// debug model types are served by the first known factory
		if (type != null && IDebugElement.class.isAssignableFrom(type)) {
			return this.getFactories().isEmpty() ? null : this.getFactories()
					.values().iterator().next();
		} else if (name.startsWith("org.eclipse.jdt")) {
			return this.getFactories().isEmpty() ? null : this.getFactories()
					.values().iterator().next();
		}
		return null;
	}

	/**
	 * Removal uses the event source's debug target as the key, so a target without a factory is
	 * simply ignored.
	 */
	public void handleDebugEvents(DebugEvent[] events) {
		// forget the factories of terminated targets
		for (DebugEvent event : events) {
			Object source = event.getSource();
			if (event.getKind() == DebugEvent.TERMINATE
					&& source instanceof IDebugElement) {
				IDebugElement element = (IDebugElement) source;
				IDebugTarget debugTarget = element.getDebugTarget();
				if (debugTarget != null)
					this.getFactories().remove(debugTarget);
			}
		}
	}

	/**
	 * The first call creates the map and registers the listener, so each instance registers itself
	 * only once.
	 */
	private Map<IJavaDebugTarget, JdiClassHandlerFactory> getFactories() {
		if (this.factories == null) {
			this.factories = new LinkedHashMap<IJavaDebugTarget, JdiClassHandlerFactory>();
			DebugPlugin.getDefault().addDebugEventListener(this);
		}
		return this.factories;
	}

}
