/*
 * Holds a value with its index, a byte kind, a count defaulting to 0 and a priority defaulting to
 * 1.
 */
package com.velmetia.obf.curves;

class PriorityEntry implements Prioritized {
	public static final byte NONE = 0;
	public static final byte NEGATIVE_ONE = -1;
	public static final byte ONE = 1;
	public static final byte TWO = 2;

	public static final byte NEGATIVE_TWO = -2;
    private Object value;
    private int index;
	private byte kind;
	private int count = 0;
	private int priority = 1;

	public int getCount() {
		return count;
	}

	public int getPriority() {
		return this.priority;
	}
	/**
	 * Any value below 1, including 0 and negatives, is stored as 1, so getPriority never returns
	 * less than 1.
	 */
	public void setPriority(int priority) {
		if (priority < 1) {
			this.priority = 1;
		} else {
			this.priority = priority;
		}
	}



	public byte getKind() {
		return this.kind;
	}

	/**
	 * Leaves count at 0 and priority at 1.
	 */
	public PriorityEntry(byte kind, Object value, int index) {
		this(kind, value, index, 0);
	}

	public PriorityEntry(byte kind, Object value, int index, int count) {
		this.value = value;
		this.index = index;
		this.kind = kind;
		this.count = count;
	}

	public Object getValue() {
		return this.value;
	}

	public int getIndex() {
		return this.index;
	}
}
