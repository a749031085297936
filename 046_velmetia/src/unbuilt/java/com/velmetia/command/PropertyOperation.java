package com.velmetia.command;

import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

/**
 * Base for operations that act on one target object through an EMF item property descriptor;
 * subclasses extend PropertyData with their own values.
 */
public abstract class PropertyOperation<P extends PropertyOperation.PropertyData> extends
		ModelOperation<P> {
	/**
	 * Initialises a new operation with a name and its arguments.
	 * 
	 * @param label
	 *            The name of this operation.
	 * @param arguments
	 *            The arguments to bind to this operation.
	 */
	protected PropertyOperation(String label, P arguments) {
		super(label, arguments);
	}

	public static class PropertyData extends ModelOperation.Arguments {
		public final IItemPropertyDescriptor propertyDescriptor;

		public final Object target;

		public PropertyData(IItemPropertyDescriptor propertyDescriptor,
				Object target) {
			this.propertyDescriptor = propertyDescriptor;
			this.target = target;
		}
	}
}
