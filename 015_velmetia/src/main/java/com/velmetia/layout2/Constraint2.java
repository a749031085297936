package com.velmetia.layout2;

/**
 * One layer constraint of a node, as the registry stores it: its type (2 first layer, -2 last
 * layer, 0 the reference's layer, 1 and -1 a distance from the reference on either side), the
 * reference node, the minimum distance in layers and the weight of keeping it.
 */
class Constraint2 implements ConstraintHandle {
	private final byte type;
	private final Object reference;
	private final int minDistance;
	private final int weight;

	Constraint2(byte type, Object reference, int minDistance) {
		this(type, reference, minDistance, 1);
	}

	Constraint2(byte type, Object reference, int minDistance, int weight) {
		this.type = type;
		this.reference = reference;
		this.minDistance = minDistance;
		this.weight = weight;
	}

	byte getType() {
		return type;
	}

	Object getReference() {
		return reference;
	}

	int getMinDistance() {
		return minDistance;
	}

	int getWeight() {
		return weight;
	}

	/**
	 * Of two constraints that contradict each other, the heavier one wins.
	 */
	int getPriority() {
		return weight;
	}
}
