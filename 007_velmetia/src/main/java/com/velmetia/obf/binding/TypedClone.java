/*
 * Adds a target type to a feature binding. The field is transient, so serialization skips it and
 * it reads back as null. copy() builds a fresh binding with the short constructor and passes the
 * type along with it.
 */
package com.velmetia.obf.binding;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.mapping.FeatureBinding;

import org.eclipse.xtend.typesystem.Type;

public class TypedClone extends FeatureBinding {

	private static final long serialVersionUID = 1L;

	private transient Type targetType;

	public TypedClone(TreeNode referenced, ClassHandler classHandler,
			Type targetType) {
		super(referenced, classHandler);
		this.targetType = targetType;
	}

	/**
	 * Works like the other constructor but also hands an extension resolver to the superclass;
	 * copy() never uses this form.
	 */
	public TypedClone(TreeNode referenced,
			FeatureHandler extensionResolver, ClassHandler classHandler,
			Type targetType) {
		super(referenced, extensionResolver, classHandler);
		this.targetType = targetType;
	}

	public FeatureBinding copy() {
		// The copy keeps this binding's first node, class handler, target type, mark, feature
		// handler and context handler.
		FeatureBinding binding = new TypedClone(getNodes().get(0), getClassHandler(), getType());
		binding.setMarked(isMarked());
		binding.setFeatureHandler(getFeatureHandler());
		binding.setExtraClassHandler(getExtraClassHandler());
		return binding;
	}

	public Type getType() {
		return targetType;
	}

}
