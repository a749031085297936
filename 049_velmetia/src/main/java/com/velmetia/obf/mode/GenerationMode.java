package com.velmetia.obf.mode;

import com.velmetia.actions.ChangeAction;

import org.eclipse.core.runtime.IPath;

/**
 * Represents distinct modes used for differences and applying them into code.
 * 
 * 
 */
public abstract class GenerationMode {

	/**
	 * Specifies the type of a generation mode.
	 */
	public enum ModeType {
		/**
		 * The general round trip assurer
		 */
		ROUND_TRIP_ASSURER,
		
		/**
		 * The preview or generator mode
		 */
		CODE_GENERATOR,
		
		/**
		 * The comparison made when the code details of a model are restored.
		 */
		CODE_DETAILS,
		
		/**
		 * Indicates that no round trip mode should be used.
		 */
		NONE
	}
	
	/**
	 * This mode's title.
	 */
	public abstract String getTitle();
	
	/**
	 * This modes description explaining the content of this mode.
	 */
	public abstract String getDescription();
	
	/**
	 * Indicates if this is a round trip mode.
	 */
	public abstract boolean isRoundTrip();
	
	/**
	 * Returns the primary strategy.
	 */
	public abstract ChangeAction createPrimaryStrategy();
	
	/**
	 * Returns the secondary strategy.
	 */
	public abstract ChangeAction createSecondaryStrategy();
	
	/**
	 * Returns the tertiary strategy, <code>null</code> by default.
	 */
	public ChangeAction createTertiaryStrategy() {
		// Callers must handle null, since only RoundTripMode overrides this.
		return null;
	}
	
	/**
	 * Indicates if this mode is currently selectable.
	 */
	public boolean isEnabled() {
		return true;
	}
	
	/**
	 * Returns true, if this mode only compares old and new code.
	 */
	public boolean isComparison() {
		return false;
	}
	
	/**
	 * CodeComparisonMode does not override this, so it also reports ROUND_TRIP_ASSURER even though
	 * isRoundTrip is false.
	 */
	public ModeType getType() {
		return ModeType.ROUND_TRIP_ASSURER;
	}
	
	/**
	 * Returns the target path used in {@link ModeType#CODE_GENERATOR} mode.
	 */
	public IPath getTargetPath() {
		// Only CodeGeneratorMode overrides this; every other mode yields null.
		return null;
	}
	
}
