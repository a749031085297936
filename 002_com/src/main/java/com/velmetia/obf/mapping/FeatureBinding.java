/*
 * Binds one or more tree nodes to the class handler and feature handler they belong to, plus an
 * extra class handler and a marked flag. Each handler is stored wrapped in a reference object and
 * unwrapped by its getter, so a null handler is stored as null and read back as null. The node
 * list starts with the constructor's node and callers extend it later.
 */
package com.velmetia.obf.mapping;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.obf.ast.ClassHandlerReference;
import com.velmetia.obf.ast.FeatureHandlerReference;
import com.velmetia.ast.TreeNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FeatureBinding implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Final and handed out directly by getNodes, so callers add further nodes to this same list
	 * after construction.
	 */
	private final List<TreeNode> nodes = new ArrayList<TreeNode>();


	private ClassHandlerReference classHolder;

	private FeatureHandlerReference featureHolder;
	private ClassHandlerReference extraClassHolder;

	private boolean marked;

	private FeatureBinding() {
	}

	public FeatureBinding(TreeNode node, ClassHandler handler) {
		this();
		this.nodes.add(node);
		this.classHolder = handler != null ? new ClassHandlerReference(handler) : null;
	}

	public FeatureBinding(TreeNode node, FeatureHandler functionHandler, ClassHandler classHandler) {
		// The class holder comes from the feature handler's getType(), not from classHandler,
		// which is kept separately as the extra class handler; with a null feature handler both
		// the class holder and the feature holder stay null.
		this(node, functionHandler != null ? functionHandler.getType() : null);
		this.featureHolder = functionHandler != null ? new FeatureHandlerReference(functionHandler) : null;
		this.extraClassHolder = classHandler != null ? new ClassHandlerReference(classHandler) : null;
	}

	public void setClassHandler(ClassHandler object) {
		if (null == object) {
			classHolder = null;
		} else {
			classHolder = new ClassHandlerReference(object);
		}
	}

	public ClassHandler getClassHandler() {
		return classHolder != null
				? classHolder.getClassHandler()
				: null;
	}

	public FeatureHandler getFeatureHandler() {
		return featureHolder != null
				? featureHolder.getFeatureHandler()
				: null;
	}

	public void setFeatureHandler(FeatureHandler functionHandler) {
		if (functionHandler == null) {
			featureHolder = null;
		} else {
			featureHolder = new FeatureHandlerReference(functionHandler);
		}
	}

	public List<TreeNode> getNodes() {
		return nodes;
	}

	public void setExtraClassHandler(ClassHandler extraClass ) {
		if (extraClass == null) {
			extraClassHolder = null;
		} else {
			extraClassHolder = new ClassHandlerReference(extraClass);
		}
	}

	public ClassHandler getExtraClassHandler() {
		return extraClassHolder != null
				? extraClassHolder.getClassHandler()
				: null;
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}
}
