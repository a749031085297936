/*
 * Presents Java objects as EMF EObjects that remember each feature value after its first read.
 * wrap keeps one wrapper per delegate instance in a static, weakly held cache of its own, separate
 * from the one in DelegatingEObject. wrapValue sends nested non-plain values through that same
 * cache, so the wrappers it produces are CachingEObjects too.
 */
package com.velmetia.obf.dynamic;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * A subclass of DelegatingEObject that keeps at most one instance of
 * CachingEObject for each delegate object and caches the values read
 * from its features.
 */
public class CachingEObject extends DelegatingEObject {

	private static Map<Object, WeakReference<EObject>> instanceCache = new HashMap<Object, WeakReference<EObject>>();
	private static final ReferenceQueue<Object> collectedDelegates = new ReferenceQueue<Object>();

	public static EObject wrap(Object delegate, ClassHandler classHandler) {
		IdentityKey key = IdentityKey.expunge(instanceCache, collectedDelegates, delegate);
		WeakReference<EObject> ref = instanceCache.get(key);
		EObject result = ref == null ? null : ref.get();
		if (result == null) {
			result = new CachingEObject(classHandler, delegate);
			instanceCache.put(key, new WeakReference<EObject>(result));
		}
		return result;
	}

	public static EObject wrapFor(Object delegate,
			FeatureAccessModule featureAccess) throws ClassNotFoundException {
		return wrap(delegate, featureAccess.getClassHandler(delegate));
	}

	protected CachingEObject(ClassHandler classHandler, Object delegate) {
		super(classHandler, delegate);
	}
	/**
	 * Feature values read so far, keyed by dynamic feature ID; only dynamicGet fills it.
	 */
	private Map<Integer, Object> valueCache = new LinkedHashMap<Integer, Object> ();
	@Override
	public Object dynamicGet(int dynamicFeatureID) {
		Object result = valueCache.get(dynamicFeatureID);
		// A null value counts as a miss, so a feature whose value is null is read from the
		// delegate again on every call.
		if ( result != null ) return result;
		result = super.dynamicGet(dynamicFeatureID);
		valueCache.put(dynamicFeatureID, result);
		return result;
	}
	@Override
	public Object wrapValue(Object value) {
        if ( value == null ) return null;
   		try {
			ClassHandler classHandler = this.classHandler.getFeatureAccessModule().getClassHandler(value);
			if ( classHandler.isPlain() )return value;
			// The unqualified call resolves to this class's static wrap, not DelegatingEObject's,
			// so nested values get the caching wrapper.
			return wrap(value, classHandler);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Classloader errors?", e);
		}
	}

}
