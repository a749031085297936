package com.velmetia.binding;

import com.velmetia.binding.property.Property;

/**
 * An extension of {@link AbstractBindableProperty} that keeps
 * the value stored as the property state.
 */
public class ValueProperty<Source, Target>
		    extends AbstractBindableProperty<Source, Target> {

	/**
	 * The value.
	 */
	private Target value;
	
	public ValueProperty(final Source source, final Property<Source, Target> descriptor)
		throws NullPointerException {
		super(source, descriptor);
	}

	@Override
	protected Target store(final Target value, final Object change) {
		// The change object is ignored. The previous value is returned so that wrap can pass it to
		// commitChange.
		final Target oldValue = this.value;
		this.value = value;
		return oldValue;
	}

	@Override
	public Target get() {
		return this.value;
	}

}
