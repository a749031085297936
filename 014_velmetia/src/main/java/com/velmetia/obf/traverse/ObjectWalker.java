/*
 * Walks an object graph from seed objects using class handlers. traverse keeps a work list and
 * takes each non-null object not yet seen, compared with equals through a set. It asks the
 * WalkPolicy for that object's class, or shouldVisit when the policy returns null, and if allowed
 * reads every non-static field through visitFields and visitField. Transient fields are skipped
 * when ignoreTransient is set. Values accepted by visitValue go back on the list, with Map.Entry
 * values split into key and value. Field read failures go to the ErrorReporter and the walk
 * continues.
 */
package com.velmetia.obf.traverse;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.QualifiedFieldHandler;
import com.velmetia.features.error.InvocationException;
import com.velmetia.obf.pg.SingleValueIterator;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/** An object walker traverses reachable objects from a specified data structure.
 *  Visited objects are tracked by object equality, so each is visited once.
 *  
 *  Subclasses and a {@link WalkPolicy} can filter the visited objects.
 */
public class ObjectWalker {
	/**
	 * When true, transient fields are never read.
	 */
	private final boolean ignoreTransient;
	private final FeatureAccessModule featureAccessModule;
	private ErrorReporter errorHandler;

	public FeatureAccessModule getFeatureAccessModule() {
		return featureAccessModule;
	}

	/**
	 * A null module throws NullPointerException; ignoreTransient is assigned before the check.
	 */
	public ObjectWalker(FeatureAccessModule featureAccess, boolean ignoreTransient) {
		this.ignoreTransient = ignoreTransient;
		if (featureAccess == null)
			throw new NullPointerException();
		this.featureAccessModule = featureAccess;
	}

	/** Traverse the logical parent instance and all reachable objects.
	 *  Convenience method for calling {@link #traverse(Iterator)} with
	 *  a singleton iterator.
	 */
	public final void traverseObject(Object parent) {
		traverse(new SingleValueIterator(parent));
	}

	public void traverse(Iterator<?> instances) {
		// Local to each call, so a second traverse call walks already-seen objects again. An
		// object rejected by the policy or shouldVisit is still recorded here and is not
		// reconsidered if reached again in the same call.
		Set<Object> collectedInstances = new LinkedHashSet<Object>();
		List<Object> pendingInstances = new LinkedList<Object>();
		// Seeds go through addValue, so a Map.Entry seed contributes its key and its value.
		while (instances.hasNext())
			addValue(pendingInstances, instances.next());

		while (! pendingInstances.isEmpty()) {
			inner:
			for (Iterator<Object> iter = pendingInstances.iterator(); iter.hasNext();) {
				Object next = iter.next();
				// Removed before processing so the list holds only objects still to be handled.
				iter.remove();
				if (next == null)
					continue inner;
				// add returns false for an object equal to one already taken, which ends cycles.
				if (! collectedInstances.add(next))
					continue inner;
				try {
					ClassHandler classHandler = featureAccessModule.getClassHandler(next);
					Boolean decision = getPolicy(classHandler).decideVisit(next, classHandler);
					// A non-null policy decision overrides shouldVisit; null falls back to it.
					if (decision == null ? shouldVisit(next, classHandler) : decision.booleanValue()) {
						// visitFields returns true whenever it appended to the list, which
						// invalidates this iterator; breaking out restarts with a fresh iterator.
						// New items sit at the end, so processing order stays first-in first-out.
						if (visitFields(next, classHandler, pendingInstances))
							break inner;
					}
				} catch (ClassNotFoundException e) {
					// Errors resolving a class handler abort the whole walk.
					throw new RuntimeException("Classloader problems?", e);
				}
			}
		}
	}

	protected boolean shouldVisit(Object parent, ClassHandler parentClass) {
		return true;
	}

	/**
	 * Every field is processed even after one returns true; the result is true if any field queued
	 * a value.
	 */
	protected boolean visitFields(Object parent, ClassHandler parentClass, Collection<Object> pendingInstances) {
		boolean result = false;
		for (Iterator<?> fields = parentClass.iteratorOfFields(); fields.hasNext();) {
			FieldHandler fieldHandler = (FieldHandler) fields.next();
			if (visitField(parent, parentClass, pendingInstances, fieldHandler))
				result = true;
		}

		return result;
	}

	protected boolean visitField(Object parent, ClassHandler parentClass, Collection<Object> pendingInstances, FieldHandler fieldHandler) {
		boolean result = false;
		if (! fieldHandler.isStatic()) {
			if (! (ignoreTransient && fieldHandler.isTransient())) {
				Object values;
				try {
					// Qualified fields yield an iterator of entries, which addValue later splits
					// into key and value.
					if (fieldHandler instanceof QualifiedFieldHandler) {
						QualifiedFieldHandler qualHandler = (QualifiedFieldHandler) fieldHandler;
						values = qualHandler.iteratorOfEntries(parent);
					} else {
						values = fieldHandler.read(parent);
					}
				} catch (UnsupportedOperationException e1) {
					values = null;
					getErrorHandler().reportFailure(fieldHandler, e1);
				} catch (InvocationException e1) {
					values = null;
					getErrorHandler().reportFailure(fieldHandler, e1);
				}

				// Each element of an Iterator is checked separately. Any other non-null result,
				// including a collection object, is checked and queued as one value.
				if (values instanceof Iterator) {
					for (Iterator<?> valIter = (Iterator<?>) values; valIter.hasNext();) {
						Object value = valIter.next();
						if (visitValue(parent, parentClass, fieldHandler, value)) {
							if (addValue(pendingInstances, value))
								result = true;
						}
					}
				} else {
					if (values != null) {
						if (visitValue(parent, parentClass, fieldHandler, values) && addValue(pendingInstances, values))
							result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * The default reporter logs each failure at SEVERE level and does not stop the walk.
	 */
	public ErrorReporter getErrorHandler() {
		if (errorHandler == null)
			errorHandler = new ErrorReporter();
		return errorHandler;
	}

	public void setErrorHandler(ErrorReporter errorHandler) {
		this.errorHandler = errorHandler;
	}

	/**
	 * The general policy for how to handle errors.
	 * A field may fail to be read or lead to an invocation exception.
	 */
	public static class ErrorReporter {
		public void reportFailure(FieldHandler f, Throwable e) {
			Logger.getLogger(ObjectWalker.class.getName()).log(Level.SEVERE, "Failed to list values: " + f, e);
		}
	}

	/**
	 * A Map.Entry is never queued itself, only its key and value; null parts are queued and
	 * skipped by traverse.
	 */
	private boolean addValue(Collection<Object> values, Object value) {
		if (value instanceof Map.Entry) {
			Map.Entry e = (Map.Entry) value;
			boolean c0 = values.add(e.getKey());
			boolean c1 = values.add(e.getValue());
			return c0 || c1;
		} else {
			return values.add(value);
		}
	}

	/**
	 * The policy is chosen by the parent's class handler, not the value's.
	 */
	protected boolean visitValue(Object parent, ClassHandler parentClass, FieldHandler fieldHandler, Object value) {
		return getPolicy(parentClass).decideValue(parent, parentClass, fieldHandler, value);
	}

	/**
	 * Looked up by ClassHandler equality; a class without an entry uses defaultPolicy.
	 */
	private final Map<ClassHandler, WalkPolicy> policies = new LinkedHashMap<ClassHandler, WalkPolicy>();
	/**
	 * Defers the visit decision to shouldVisit and accepts every field value.
	 */
	private WalkPolicy defaultPolicy = new WalkPolicy() {
		public Boolean decideVisit(Object parent, ClassHandler parentClass) {
			return null;
		}

		public boolean decideValue(Object parent, ClassHandler parentClass, FieldHandler fieldHandler, Object value) {
			return true;
		}
	};
	
	
	public WalkPolicy getPolicy(ClassHandler classHandler) {
		WalkPolicy policy = policies.get(classHandler);
		if (policy != null)
			return policy;
		return defaultPolicy;
	}

	/**
	 * A null class handler with a policy replaces the default policy, and a null class handler
	 * with a null policy is ignored. A null policy for a class removes its override.
	 */
	public void setPolicy(ClassHandler classHandler, WalkPolicy policy) {
		if (classHandler != null) {
			if (policy != null)
				policies.put(classHandler, policy);
			else
				policies.remove(classHandler);
		} else {
			if (policy != null)
				defaultPolicy = policy;
		}
	}
	
	
}
