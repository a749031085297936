/*
 * A terminal result node that keeps its depth per thread: each thread reads back only the depth it
 * set itself, and gets -1 until it sets one.
 */
package com.velmetia.obf.frontend;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * A terminal {@link ResultNode} whose depth is kept per thread.
 *
 */
public class ThreadLocalIndex extends ResultNode implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient ThreadLocal<Integer> threadDepth = new ThreadLocal<Integer>();

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The transient field is null after default deserialization, so getDepth would throw
		// without recreating it here.
		threadDepth = new ThreadLocal<Integer>();
	}

	@Override
	public int getDepth() {
		Integer value = threadDepth.get();
		if (value == null) return -1;
		else return value.intValue();
	}

	@Override
	public void setDepth(int depth) {
		threadDepth.set(depth);
	}

	@Override
	public boolean isTerminal() {
		return true;
	}
	
}
