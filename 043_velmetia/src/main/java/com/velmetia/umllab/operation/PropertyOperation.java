package com.velmetia.umllab.operation;

import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

/**
 * An abstract base class for operations to manipulate properties of model
 * elements.
 * 
 * @param <P>
 *            the properties data type, which provides basic data for property
 *            operations
 */
public abstract class PropertyOperation<P extends PropertyOperation.Data>
		extends UmlCommand<P> {

	/**
	 * Data for property operations.
	 * 
	 * 
	 */
	public static class Data extends UmlCommandArguments {

		/**
		 * The property descriptor for this operation.
		 */
		public final IItemPropertyDescriptor descriptor;

		/**
		 * The object having the property to operate.
		 */
		public final Object object;

		/**
		 * Create a new commands data.
		 * 
		 * @param descriptor
		 *            the property descriptor
		 * @param object
		 *            the object to operate the property on
		 */
		public Data(final IItemPropertyDescriptor descriptor, final Object object) {
			// Both references are stored as given. Subclasses use the descriptor to read or change
			// the property on the object.
			this.descriptor = descriptor;
			this.object = object;
		}
	}

	/**
	 * initializes me.
	 * 
	 * @param label
	 *            my undo/redo description label
	 * @param data
	 *            my data
	 */
	protected PropertyOperation(String label, final P data) {
		// The label becomes the undo/redo description of the concrete operation.
		super(label, data);
	}
}
