package com.velmetia.obf.binding;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.obf.expression.Argument;

import org.eclipse.xtend.typesystem.Type;

public class TypedClone extends Binding {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the target type is not serialized; after deserialization it is null and
	 * getType returns null.
	 */
	private transient Type targetType;

	public TypedClone(Argument referenced, ClassHandler classHandler,
			Type targetType) {
		super(referenced, classHandler);
		this.targetType = targetType;
	}

	public TypedClone(Argument referenced,
			FeatureHandler extensionResolver, ClassHandler classHandler,
			Type targetType) {
		super(referenced, extensionResolver, classHandler);
		this.targetType = targetType;
	}

	@Override
	public Binding copy() {
		// The copy keeps this binding's first operand, class handler, target type, flags and
		// source.
		Binding binding = new TypedClone((Argument) getOperands().get(0), getClassHandler(), getType());
		binding.setFlags(getFlags());
		binding.setSource(getSource());
		return binding;
	}

	@Override
	public Type getType() {
		return targetType;
	}

}
