package com.velmetia.debug.js;

import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;

import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaObject;

/** Handler factory cache keyed by the Java debug target an object belongs to. */
public class DebugTargetFactory extends HandlerFactoryCache {
	/** tries to figure out the java debug target instance belonging to objectInvolved. */
	protected IJavaDebugTarget getDebugTarget2(Object objectInvolved) {
		// The cache key is the object's debug target. Non-Java objects give a null key.
		if (objectInvolved instanceof IJavaObject) {
       		return (IJavaDebugTarget) ((IJavaObject)objectInvolved).getDebugTarget();
		} else {
       		return null;
		}
	}

	protected JdiHandlerFactory createFactory(DefaultFeatureAccessModule moduleImpl, IJavaDebugTarget target) {
		return new JdiHandlerFactory(moduleImpl, target);
	}

	@Override
	protected Object toKey(Object instance) {
		return getDebugTarget2(instance);
	}

	@Override
	protected ClassHandlerFactory createFactory(
			DefaultFeatureAccessModule moduleIm, Object instance) {
		// The argument is cast to IJavaDebugTarget, so it must be the key from toKey. Anything
		// else fails with ClassCastException.
		return createFactory(moduleIm, (IJavaDebugTarget) instance);
	}

}
