/*
 * Specialises ObjectWalker, with transient fields ignored, to sort objects reached from seed
 * objects into collected and pending sets. The sorting follows each field's reference metadata.
 * Seeds start as collected, and only collected objects have their fields walked. Composition
 * targets become collected and leave pending, while parent, aggregation and usage targets become
 * pending unless already collected. Read-only fields, references without a usable adornment, and
 * non-reference fields of non-simple type are not followed. Both sets keep their contents across
 * traverse calls.
 */
package com.velmetia.obf.traverse;

import com.velmetia.features.Adornment;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.PrimitiveClassHandler;
import com.velmetia.features.ReferenceHandler;
import com.velmetia.features.ReferenceKind;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReferenceCollector extends ObjectWalker {
	private static final Logger LOG = Logger.getLogger(ReferenceCollector.class.getName());

	/**
	 * Objects reached by non-composition references; an entry leaves this set when a composition
	 * reaches it.
	 */
	private Set<Object> pendingObjects = new LinkedHashSet<Object>();
	private Set<Object> collectedObjects = new LinkedHashSet<Object>();


	public ReferenceCollector(FeatureAccessModule featureAccess) {
		super(featureAccess, true);
	}

	@Override
	protected boolean shouldVisit(Object instance, ClassHandler classHandler) {
		// An object reached first through a pending-only reference is rejected here, and
		// ObjectWalker then treats it as seen for the rest of that traverse call.
		return getCollectedObjects().contains(instance);
	}

	public Set<Object> getPendingObjects() {
		return pendingObjects;
	}

	public Set<Object> getCollectedObjects() {
		return collectedObjects;
	}

	@Override
	public void traverse(Iterator<?> instances) {
		List<Object> values = new LinkedList<Object>();
		while (instances.hasNext())
			values.add(instances.next());
		// Seeds are copied into a list because the iterator is consumed once, and they are marked
		// collected first so their own fields get walked.
		collectedObjects.addAll(values);
		super.traverse(values.iterator());
	}

	@Override
	protected boolean visitValue(Object parent, ClassHandler parentClass, FieldHandler fieldHandler, Object value) {
		boolean visit = true;
		// Values of read-only fields are neither queued nor sorted.
		if (fieldHandler.isReadOnly())
			visit = false;
		else {
			if (fieldHandler instanceof ReferenceHandler) {
				ReferenceHandler refHandler = (ReferenceHandler) fieldHandler;
				// With no reference kind, only simple-typed values pass on, and the pending and
				// collected sets are left unchanged.
				if (refHandler.getReferenceKind() == ReferenceKind.UNKNOWN) {
					visit = hasSimpleType(fieldHandler);
					if (! visit) {
						LOG.log(Level.INFO, "no reference kind specified for " + fieldHandler);
					}
				} else if (refHandler.getReferenceKind() != ReferenceKind.ATTRIBUTE) {
					// attribute references are visited without looking at the adornment
					Adornment adr = refHandler.getAdornment();
					// A derived reference is treated as NONE and not followed; when isDerived is
					// unsupported, the declared adornment is used. ATTRIBUTE references skip this
					// switch and stay followable.
					try {
						if (refHandler.isDerived())
							adr = Adornment.NONE;
					} catch (UnsupportedOperationException e) {
						// derivation unknown, keep the declared adornment
					}
					switch (adr) {
					case PARENT:
					case AGGREGATION:
					case USAGE:
						addPending(value);
						break;
					case COMPOSITION:
						// Example: an entry k→v from a composition map collects v only, but
						// removes both k and v from pending.
						if (value instanceof Map.Entry) {
							Map.Entry e = (Map.Entry) value;
							collectedObjects.add(e.getValue());
							pendingObjects.remove(e.getKey());
							pendingObjects.remove(e.getValue());
						} else {
							collectedObjects.add(value);
							pendingObjects.remove(value);
						}
						break;
					// NONE stops the walk at this value.
					case NONE:
						visit = false;
						break;
					// With no adornment of its own, the opposite end decides. Aggregation or
					// composition there makes the value pending, a parent adornment there throws
					// IllegalArgumentException, and anything else stops the walk.
					case UNKNOWN:
						ReferenceHandler associatedReference = refHandler.getAssociatedReference();
						if (associatedReference != null) {
							Adornment opp = associatedReference.getAdornment();
							switch (opp) {
							case AGGREGATION:
							case COMPOSITION:
								addPending(value);
								break;
							case UNKNOWN:
							case USAGE:
							case NONE:
								visit = false;
								LOG.log(Level.INFO, "no adornment specified for " + fieldHandler);
								break;
							case PARENT:
								throw new IllegalArgumentException(associatedReference + " specifies to be a parent reference but " + fieldHandler + " declares neither aggregation nor composition.");
							}
						} else {
							visit = false;
							LOG.log(Level.INFO, "no adornment specified for " + fieldHandler);
						}
					}
				}
			} else {
				// Non-reference fields are followed only for String or primitive types.
				visit = hasSimpleType(fieldHandler);
			}

			if (visit)
				return super.visitValue(parent, parentClass, fieldHandler, value);
		}
		return false;
	}

	// whether the field's type is String or a primitive type
	protected boolean hasSimpleType(FieldHandler fieldHandler) {
		try {
			ClassHandler type = fieldHandler.getType();
			if (type == null)
				return false;
			if (String.class.getName().equals(type.getName()))
				return true;
			return type instanceof PrimitiveClassHandler;
		} catch (UnsupportedOperationException e) {
			return false;
		}
	}

	/**
	 * Only an entry's value is recorded; an object already collected is never added to pending.
	 */
	private void addPending(Object value) {
		if (value instanceof Map.Entry)
			value = ((Map.Entry) value).getValue();
		if (! collectedObjects.contains(value))
			pendingObjects.add(value);
	}

}
