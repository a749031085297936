package com.velmetia.obf.labelprovider;

import com.velmetia.command.OperationContext;
import com.velmetia.command.ModelOperation;
import com.velmetia.command.PropertyOperation;
import com.velmetia.command.SetPropertyValueOperation;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.ui.provider.PropertySource;

/**
 * The version of <code>PropertySource</code> implementation that executes property changes as
 * undoable commands.
 */
@SuppressWarnings("restriction")
public class TransactionalPropertySource extends PropertySource {

	private IUndoContext undoContext;

	/**
	 * Creates a TransactionalPropertySource.
	 */
	public TransactionalPropertySource(Object object, IItemPropertySource itemPropertySource,
			IUndoContext undoContext) {
		super(object, itemPropertySource);
		this.undoContext = undoContext;
	}

	/**
	 * Resets the property value to default.
	 */
	public void resetPropertyValue(Object editableValue) {
		try {
			// Reset is executed from parameters through OperationContext. Unlike setPropertyValue, no
			// undo context is added here.
			PropertyOperation.PropertyData params = new PropertyOperation.PropertyData(
				itemPropertySource.getPropertyDescriptor(object, editableValue), object);
			OperationContext.getInstance().runRequest(params, null);
		} catch (OperationContext.OperationException e) {
			// Rethrown unchecked, because IPropertySource methods declare no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the property value.
	 */
	public void setPropertyValue(Object anEditableValue, Object value) {
		ModelOperation aCommand = (ModelOperation) new SetPropertyValueOperation(new SetPropertyValueOperation.SetPropertyValueData(
			itemPropertySource.getPropertyDescriptor(object, anEditableValue), object, value));
		// Tags the command so undo and redo limited to this context can include the change.
		aCommand.addContext(undoContext);

		try {
			OperationContext.getInstance().executeOperation(aCommand, null, null);
		} catch (OperationContext.OperationException e) {
			throw new RuntimeException(e);
		}
	}
}
