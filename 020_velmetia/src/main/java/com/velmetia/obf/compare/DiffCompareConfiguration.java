package com.velmetia.obf.compare;

import com.velmetia.obf.model.CompareModel;
import com.velmetia.obf.result.CompareResult;

import org.eclipse.compare.CompareConfiguration;

/**
 * Compare settings whose texts and results all come from the given CompareModel.
 */
public final class DiffCompareConfiguration extends CompareConfiguration
{
	private final CompareModel delegate;

	public DiffCompareConfiguration(final CompareModel delegate)
	{
		this.delegate = delegate;
		// Both sides are read-only because the dialog only shows differences and nothing is merged
		// back.
		setLeftEditable(false);
		setRightEditable(false);
	}

	public String getTitle()
	{
		return delegate.getTitle();
	}

	public String getDescription()
	{
		return delegate.getDescription();
	}

	public String getOkLabel()
	{
		// Requires the model to supply a non-null OK result.
		return delegate.getOkResult().getLabel();
	}

	public String getCancelLabel()
	{
		return delegate.getCancelResult().getLabel();
	}

	public boolean hasDifferences()
	{
		return delegate.hasDifferences();
	}

	public CompareResult getOkResult()
	{
		return delegate.getOkResult();
	}

	public CompareResult getCancelResult()
	{
		return delegate.getCancelResult();
	}

	public CompareResult getApplyResult()
	{
		return delegate.getApplyResult();
	}
}
