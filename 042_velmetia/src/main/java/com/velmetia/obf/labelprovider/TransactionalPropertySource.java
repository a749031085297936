package com.velmetia.obf.labelprovider;

import com.velmetia.obf.mq.ChangeFactory;
import com.velmetia.obf.mq.Command;
import com.velmetia.obf.mq.ResetPropertyCommand;
import com.velmetia.obf.mq.SetPropertyCommand;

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
			// Reset is executed from parameters through ChangeFactory. Unlike setPropertyValue, no
			// undo context is added here.
			ResetPropertyCommand.Parameters params = new ResetPropertyCommand.Parameters(
				itemPropertySource.getPropertyDescriptor(object, editableValue), object);
			ChangeFactory.getInstance().executeParameters(params, null);
		} catch (ChangeFactory.CommandException e) {
			// Rethrown unchecked, because IPropertySource methods declare no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the property value.
	 */
	public void setPropertyValue(Object anEditableValue, Object value) {
		Command aCommand = (Command) new SetPropertyCommand(new SetPropertyCommand.Parameters(
			itemPropertySource.getPropertyDescriptor(object, anEditableValue), object, value));
		// Tags the command so undo and redo limited to this context can include the change.
		aCommand.addContext(undoContext);

		try {
			ChangeFactory.getInstance().execute(aCommand, null, null);
		} catch (ChangeFactory.CommandException e) {
			throw new RuntimeException(e);
		}
	}
}
