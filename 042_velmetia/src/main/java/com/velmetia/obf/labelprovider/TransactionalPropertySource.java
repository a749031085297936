package com.velmetia.obf.labelprovider;

import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.PropertyOperation;
import com.velmetia.umllab.operation.SetPropertyOperation;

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
			// Reset is executed from parameters through OperationExecutor. Unlike setPropertyValue, no
			// undo context is added here.
			PropertyOperation.Data params = new PropertyOperation.Data(
				itemPropertySource.getPropertyDescriptor(object, editableValue), object);
			OperationExecutor.getInstance().executeOperation(params, null);
		} catch (OperationExecutor.OperationException e) {
			// Rethrown unchecked, because IPropertySource methods declare no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the property value.
	 */
	public void setPropertyValue(Object anEditableValue, Object value) {
		UmlCommand aCommand = (UmlCommand) new SetPropertyOperation(new SetPropertyOperation.Data(
			itemPropertySource.getPropertyDescriptor(object, anEditableValue), object, value));
		// Tags the command so undo and redo limited to this context can include the change.
		aCommand.addContext(undoContext);

		try {
			OperationExecutor.getInstance().runOperation(aCommand, null, null);
		} catch (OperationExecutor.OperationException e) {
			throw new RuntimeException(e);
		}
	}
}
