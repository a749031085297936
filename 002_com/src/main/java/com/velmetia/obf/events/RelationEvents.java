package com.velmetia.obf.events;

import com.velmetia.obf.impl.RelationSetImpl;
import com.velmetia.obf.listeners.VetoListener;
import com.velmetia.obf.meta.Relation;
import com.velmetia.obf.meta.RelationDescriptor;
import com.velmetia.obf.relations.RelationFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;

/**
 * Announces changes of to-one relation properties to the opposite relation sets.
 */
public final class RelationEvents {

	private RelationEvents() {
	}

	/**
	 * Asks the veto listener of the new value's opposite set; false when it rejects the change.
	 */
	public static <S, T> boolean fireBeforeChange(S source, Relation<S, T> relation, T oldValue, T newValue) {
		if (newValue == null || newValue == oldValue) {
			return true;
		}
		RelationDescriptor<?, ?> opposite = RelationFactory.getInstance().find(relation.getTargetType(),
				relation.getOppositeName());
		if (opposite == null || opposite.getVetoListener() == null) {
			return true;
		}
		VetoListener<?> veto = opposite.getVetoListener();
		try {
			veto.checkChange(newValue, new PropertyChangeEvent(newValue, relation.getOppositeName(), null, source));
		} catch (PropertyVetoException e) {
			return false;
		}
		return true;
	}

	/**
	 * Moves the source from the old value's opposite set to the new value's.
	 */
	public static <S, T> void fireAfterChange(S source, Relation<S, T> relation, T oldValue, T newValue) {
		if (oldValue == newValue) {
			return;
		}
		if (oldValue != null) {
			RelationSetImpl<?, ?> set = RelationSetImpl.of(oldValue, relation.getOppositeName());
			if (set != null) {
				set.unlink(source);
			}
		}
		if (newValue != null) {
			RelationSetImpl<?, ?> set = RelationSetImpl.of(newValue, relation.getOppositeName());
			if (set != null) {
				set.link(source);
			}
		}
	}
}
