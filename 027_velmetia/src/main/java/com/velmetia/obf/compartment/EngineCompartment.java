package com.velmetia.obf.compartment;

import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.model.CodegenModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The processor of a node of the reverse engine's parse result (002's walk tree node) as the
 * result viewer's compartment: valid while the engine has not invalidated it, nested in the
 * processor above it, holding the elements it was built of.
 */
public class EngineCompartment implements Compartment, CodegenModel {

	final TreeNode processor;

	public EngineCompartment(TreeNode processor) {
		this.processor = processor;
	}

	public boolean isValid() {
		// the engine keeps the validity under the read-only flag's name
		return processor.isReadOnly();
	}

	public Compartment getParent() {
		// a processor that is its own parent is the engine's root
		TreeNode parent = processor.getParent();
		return parent == null || parent == processor ? null : new EngineCompartment(parent);
	}

	public Iterator<?> elementIterator() {
		return processor.listIterator();
	}

	public int getChildCount() {
		return processor.getChildCount();
	}

	public Iterator<Compartment> children() {
		List<Compartment> children = new ArrayList<Compartment>();
		for (Iterator<TreeNode> it = processor.childIterator(); it.hasNext();) {
			children.add(new EngineCompartment(it.next()));
		}
		return children.iterator();
	}

	public int getEndPosition() {
		// the engine keeps the end offset of the processor's text under the depth's name
		return processor.getDepth();
	}

	/** The same processor is the same compartment. */
	@Override
	public boolean equals(Object o) {
		return o instanceof EngineCompartment && ((EngineCompartment) o).processor == processor;
	}

	@Override
	public int hashCode() {
		return processor.hashCode();
	}
}
