package com.velmetia.conventions.parsing;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.cluster.ClassHandlerWrapper;
import com.velmetia.obf.cluster.FeatureHandlerWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Mappings entry, that wraps parse tree nodes.
 */
public class ConventionEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Final and handed out as-is by getNodes, so callers add further nodes to this list in place.
	 * The constructors always put the first node at index 0.
	 */
	private final List<Node> nodes = new ArrayList<Node>(); // the nodes of this
															// mapping
	private ClassHandlerWrapper primaryHandler;
	private FeatureHandlerWrapper featureHandler; // may be null, if not set
	private ClassHandlerWrapper secondaryHandler; // may be null, if not set
	private boolean required;

	private ConventionEntry() {

	}

	/**
	 * Creates a new {@link ConventionEntry}. The type handler is set as the
	 * primary key.
	 * 
	 * @param node
	 *            the first node of the entry
	 * @param typeHandler
	 *            the associated TypeHandler
	 */
	public ConventionEntry(Node node, ClassHandler typeHandler) {
		this();
		this.nodes.add(node);
		// A null type handler leaves the primary slot empty, so getClassHandler then returns null.
		this.primaryHandler = (typeHandler != null) ? new ClassHandlerWrapper(typeHandler) : null;
	}

	/**
	 * Creates a new {@link ConventionEntry}. The type of the feature is set as
	 * the primary key, the given class handler is set as secondary handler.
	 * 
	 * @param node
	 *            the first node of the entry
	 * @param featureHandler
	 *            the associated FeatureHandler
	 * @param classHandler
	 *            the secondary class handler
	 */
	public ConventionEntry(Node node, FeatureHandler featureHandler, ClassHandler classHandler) {
		// The feature's type becomes the primary handler, and the given class handler goes to the
		// secondary slot. As a result, getClassHandler returns the feature's type rather than the
		// class.
		this(node, featureHandler.getType());
		this.featureHandler = (featureHandler != null) ? new FeatureHandlerWrapper(featureHandler) : null;
		this.secondaryHandler = (classHandler != null) ? new ClassHandlerWrapper(classHandler) : null;
	}

	/**
	 * Sets the class handler
	 * 
	 * @param classHandler
	 *            the new class handler. May be <code>null</code>.
	 */
	public void setClassHandler(ClassHandler classHandler) {
		// Handlers are kept wrapped. Null clears the slot instead of wrapping null, and the
		// getters unwrap again.
		if (classHandler == null) {
			this.primaryHandler = null;
		} else {
			primaryHandler = new ClassHandlerWrapper(classHandler);
		}
	}

	/**
	 * @return the classHandler, may be <code>null</code>
	 */
	public ClassHandler getClassHandler() {
		// Returns null when no primary handler was set or it was cleared.
		return primaryHandler != null ? primaryHandler.getClassHandler() : null;
	}

	/**
	 * @return the featureHandler
	 */
	public FeatureHandler getFeatureHandler() {
		return featureHandler != null ? featureHandler.getFeatureHandler() : null;
	}

	/**
	 * sets a new feature handler
	 * 
	 * @param featureHandler the new FeatureHandler
	 */
	public void setFeatureHandler(FeatureHandler featureHandler) {
		if (featureHandler == null) {
			this.featureHandler = null;
		} else {
			this.featureHandler = new FeatureHandlerWrapper(featureHandler);
		}
	}

	/**
	 * @return the nodes
	 */
	public List<Node> getNodes() {
		return nodes;
	}

	/**
	 * Sets the secondary class handler
	 * 
	 * @param classHandler
	 *            the new class handler. May be <code>null</code>.
	 */
	public void setSecondaryClassHandler(ClassHandler classHandler) {
		if (classHandler == null) {
			this.secondaryHandler = null;
		} else {
			secondaryHandler = new ClassHandlerWrapper(classHandler);
		}
	}

	/**
	 * @return the secondaryHandler
	 */
	public ClassHandler getSecondaryClassHandler() {
		return secondaryHandler != null ? secondaryHandler.getClassHandler() : null;
	}

	/**
	 * @return the required flag
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * sets or unsets the required flag.
	 * 
	 * @param required
	 *            the new flag
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}

}
