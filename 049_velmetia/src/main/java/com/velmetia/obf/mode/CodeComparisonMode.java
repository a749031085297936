package com.velmetia.obf.mode;

import com.velmetia.actions.ApplyChangesAction;
import com.velmetia.actions.ChangeAction;
import com.velmetia.actions.CloseAction;

/**
 * The mode used for comparing differences without a save operation.
 * 
 * 
 *
 */
public class CodeComparisonMode extends GenerationMode {

	/**
	 * Returns "Code comparison".
	 * 
	 */
	@Override
	public String getTitle() {
		// getType is inherited as ROUND_TRIP_ASSURER, so DifferenceManager asks the generation
		// strategy rather than using this mode's primary strategy.
		return "Code comparison";
	}
	
	/**
	 * Returns "Comparison of current file content with generated content.".
	 */
	@Override
	public String getDescription() {
		return "Comparison of current file content with generated content.";
	}
	
	/**
	 * Returns <code>false</code>.
	 */
	@Override
	public boolean isEnabled() {
		// Not selectable. CodeGeneratorMode inherits this too.
		return false;
	}
	
	/**
	 * Returns <code>false</code>.
	 */
	@Override
	public boolean isRoundTrip() {
		return false;
	}

	/**
	 * Returns {@link CloseAction}.
	 */
	@Override
	public ChangeAction createPrimaryStrategy() {
		return new CloseAction();
	}

	/**
	 * Returns {@link ApplyChangesAction}.
	 */
	@Override
	public ChangeAction createSecondaryStrategy() {
		return new ApplyChangesAction();
	}
	
	@Override
	public boolean isComparison() {
		// Makes DifferenceManager.isFileExcluded return false for every file, here and in
		// CodeGeneratorMode.
		return true;
	}
}
