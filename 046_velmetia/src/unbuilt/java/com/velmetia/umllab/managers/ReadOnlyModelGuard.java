package com.velmetia.umllab.managers;

/**
 * Rejects modifications of a model while it is marked read-only.
 */
public class ReadOnlyModelGuard extends com.velmetia.obf.model.ModelChangeListener
{
	private final String modelName;
	private boolean readOnly;

	public ReadOnlyModelGuard(String modelName, boolean readOnly)
	{
		this.modelName = modelName;
		this.readOnly = readOnly;
	}

	/**
	 * Query whether the model is read-only.
	 * 
	 * @return true if the model has been marked read-only; false, otherwise
	 */
	public boolean isReadOnly()
	{
		return readOnly;
	}

	/**
	 * Enable or disable the read-only status of the model.
	 * 
	 * @param readOnly
	 *            whether the model is to be read-only
	 */
	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	@Override
	protected void handleChange(final com.velmetia.obf.changes.ChangeSource notifier,
			final com.velmetia.obf.model.ModelChangeListener.Change.Kind event)
	{
		// The super handler runs first, so it still sees a modification that is then rejected
		// here.
		super.handleChange(notifier, event);

		// Only MODIFY events from ModelElement notifiers are checked; other event kinds and
		// notifiers pass even while read-only.
		if (isReadOnly() && event == com.velmetia.obf.model.ModelChangeListener.Change.Kind.MODIFY
				&& notifier instanceof com.velmetia.obf.model.ModelElement)
		{
			com.velmetia.obf.model.ModelElement element = (com.velmetia.obf.model.ModelElement) notifier;

			// changes made while loading or unloading are still allowed
			if (element.getState() != com.velmetia.obf.model.ModelElement.State.LOADING
					&& element.getState() != com.velmetia.obf.model.ModelElement.State.UNLOADING)
			{
				// The exception propagates to whoever fired the notification, with the model name
				// in its message.
				throw new com.velmetia.obf.errors.ModificationDeniedException(
						"Cannot modify the read-only model: " //$NON-NLS-1$
								+ modelName);
			}
		}
	}
}
