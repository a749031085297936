/*
 * Terminal result node whose index is held per thread, so each thread sees only its own value.
 */
package com.velmetia.codegen.frontend.matching;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class ThreadLocalIndex extends ResultNode implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Per-thread index, -1 until the current thread sets one; transient, so not serialized.
	 */
	private transient ThreadLocal<Integer> index = new ThreadLocal<Integer>();

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Transient fields come back null after deserialization, so the ThreadLocal is recreated
		// here; otherwise getIndex and setIndex would throw NullPointerException.
		index = new ThreadLocal<Integer>();
	}

	@Override
	public int getIndex() {
		Integer ret = index.get();
		if (ret == null) {
			return -1;
		}
		return ret;
	}

	@Override
	public void setIndex(int index) {
		this.index.set(index);
	}

	@Override
	public boolean isTerminal() {
		return true;
	}

}
