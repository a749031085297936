/*
 * Supplies one JdiClassHandlerFactory per Java debug target through the FactoryRegistry base. The
 * key for an object is its debug target, and any object that is not an IJavaObject gets a null
 * key.
 */
package com.velmetia.debug.jdi;

import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.FeatureModule;

import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaObject;

public class DebugTargetFactory extends
		FactoryRegistry {

	protected IJavaDebugTarget getJavaDebugTarget(Object target) {
		if(target instanceof IJavaObject){
			IJavaObject jo = (IJavaObject) target;
			return (IJavaDebugTarget) jo
			.getDebugTarget();
		}
		return null;
	}

	protected JdiClassHandlerFactory createFactory(
			FeatureModule featureModule, IJavaDebugTarget debugTarget) {
		return new JdiClassHandlerFactory(featureModule, debugTarget);
	}

	@Override
	protected Object getKey(Object jo) {
		return this.getJavaDebugTarget(jo);
	}

	@Override
	protected ClassHandlerFactory createFactoryForKey(FeatureModule featureModule, Object object) {
		// Relies on the key being an IJavaDebugTarget, which is what getKey produces.
		return this.createFactory(featureModule, (IJavaDebugTarget) object);
	}

}
