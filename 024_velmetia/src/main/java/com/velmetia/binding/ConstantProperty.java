package com.velmetia.binding;

import com.velmetia.multimap.AbstractIndexedEntry;

/**
 * A read-only indexed entry holding a fixed value.
 */
public final class ConstantProperty<Target> extends AbstractIndexedEntry<Target> {

	/** The actual value. */
	private final Target value;

	/**
	 * Instantiate me with an {@code index} and a {@code value}.
	 * 
	 * @param index The positional index.
	 * @param value The actual value which will be returned by {@link #getValue()}.
	 */
	public ConstantProperty(final int index, final Target value) {
		super(index);
		// Kept as given, including null, and never replaced, since this entry offers no way to
		// change it.
		this.value = value;
	}

	/**
	 * Return my actual value as specified by the constructor argument.
	 */
	@Override
	public Target getValue() {
		return this.value;
	}

}
