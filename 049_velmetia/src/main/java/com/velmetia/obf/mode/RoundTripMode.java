package com.velmetia.obf.mode;

import com.velmetia.actions.ApplyChangesAction;
import com.velmetia.actions.ChangeAction;
import com.velmetia.actions.CreatePatchesAction;
import com.velmetia.actions.RollbackAction;

/**
 * The mode used for comparing the source which is written back to the model with the 
 * code already present.
 * 
 * 
 *
 */
public class RoundTripMode extends GenerationMode {

	/**
	 * Returns "Differences between new generated and reverse engineered source".
	 * 
	 */
	@Override
	public String getTitle() {
		return "Differences between new generated and reverse engineered source";
	}
	
	/**
	 * Returns "Differences occured between reverse engineered files and the source that would be generated from the model.\n
	 * If this is a bug please report this issue.".
	 */
	@Override
	public String getDescription() {
		return "Differences occured between reverse engineered files and the source that would be generated from the model.\n" +
				"If this is a bug please report this issue.";
	}

	/**
	 * Returns <code>true</code>.
	 */
	@Override
	public boolean isRoundTrip() {
		// getType is inherited as ROUND_TRIP_ASSURER, so DifferenceManager hands differences to
		// the generation strategy.
		return true;
	}

	/**
	 * Returns the primary strategy.
	 */
	@Override
	public ChangeAction createPrimaryStrategy() {
		// DifferenceManager.getComparisonStrategy returns before falling back to this for this
		// mode's type.
		return new CreatePatchesAction();
	}

	/**
	 * Returns the secondary strategy.
	 */
	@Override
	public ChangeAction createSecondaryStrategy() {
		return new RollbackAction();
	}

	/**
	 * Returns the tertiary strategy.
	 */
	@Override
	public ChangeAction createTertiaryStrategy() {
		// This is the only mode shown with a non-null tertiary strategy.
		return new ApplyChangesAction();
	}
}
