/*
 * Lets the compare dialog take its title, description, button labels and button results from one
 * generation mode, and makes both compare sides read-only.
 */
package com.velmetia.obf.compare;

import com.velmetia.actions.ChangeAction;
import com.velmetia.obf.mode.GenerationMode;

import org.eclipse.compare.CompareConfiguration;

/**
 * Compare settings whose texts and results all come from the given GenerationMode.
 */
public final class DiffCompareConfiguration extends CompareConfiguration
{
	private final GenerationMode delegate;

	public DiffCompareConfiguration(final GenerationMode delegate)
	{
		this.delegate = delegate;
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
		return delegate.createPrimaryStrategy().getLabel();
	}

	public String getCancelLabel()
	{
		return delegate.createSecondaryStrategy().getLabel();
	}

	public boolean hasDifferences()
	{
		// RoundTripEditorInput shows its Report Bug button only when this is true.
		return delegate.isRoundTrip();
	}

	public ChangeAction getOkResult()
	{
		return delegate.createPrimaryStrategy();
	}

	public ChangeAction getCancelResult()
	{
		return delegate.createSecondaryStrategy();
	}

	public ChangeAction getApplyResult()
	{
		// May be null, in which case RoundTripCompare's dialog adds no apply button.
		return delegate.createTertiaryStrategy();
	}
}
