package com.velmetia.obf.frontend;

import com.velmetia.obf.assignment.AssignmentMap;
import com.velmetia.language.TargetLanguage;
import com.velmetia.obf.source.TextSource;

/**
 * Output of the front-end.
 *
 */
public class FrontendResult {
	
	/**
	 * Sets the completion flag.
	 * 
	 * @param complete	the new completion flag
	 */
	public void setComplete(boolean complete) {
		this.complete = complete;
	}
	
	/**
	 * @return the completion flag
	 */
	public boolean isComplete() {
		return complete;
	}
	
	/**
	 * Replaces the result's assignment map by the given value.
	 * 
	 * @param treewalker	the new assignment map
	 * @return true if the value changed
	 */
	public boolean setSource(AssignmentMap treewalker) {
		boolean result = false;
		// Compares by identity, so an equal but distinct map still counts as a change.
		if (source != treewalker) {
			source = treewalker;
			result = true;
		}
		return result;
	}

	/**
	 * @return the result's assignment map
	 */
	public AssignmentMap getSource() {
		return source;
	}
	
	
	/**
	 * Replaces the match flag by the given value.
	 * 
	 * @param match	true if the result is a match, false otherwise
	 */
	public void setMatch(boolean match) {
		this.match = match;
	}
	
	/**
	 * @return true if the result is a match, false if not
	 */
	public boolean isMatch() {
		return match;
	}

	/**
	 * Replaces the result's text source by the given value.
	 * 
	 * @param text	a new text input source
	 * @return true if the input changed
	 */
	public boolean setTarget(TextSource text) {
		boolean result = false;
		// Compares by identity, so an equal but distinct source still counts as a change.
		if (target != text) {
			target = text;
			result = true;
		}
		return result;
	}

	/**
	 * @return the text source from which this result was generated
	 */
	public TextSource getTarget() {
		return target;
	}
	
	public void setDetails(TargetLanguage details) {
		this.details = details;
	}
	
	public TargetLanguage getDetails() {
		return details;
	}
	
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * Clears the assignment map and the text source.
	 */
	public void clear() {
		// Only the map and the source are reset; match, complete and details keep their values.
		setSource(null);
		setTarget(null);
	}	
	
	/**
	 * Returns a {@link String} describing the result.
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("FrontendResult ");
		result.append(hashCode());
		result.append(" for '");
		// Falls back to "null" when no target is set.
		result.append(getTarget() == null ? "null" : getTarget().getName());
		result.append("' ");
		if (isMatch()) {
			result.append("(match)");
		} else {
			result.append("(no match)");
		}
		return result.toString();
	}
	
	//////////////////////////////////////////////////////////////////////
	// Fields
	//////////////////////////////////////////////////////////////////////

	/**
	 * The result's assignment map.
	 */
	private AssignmentMap source;
	
	/**
	 * The result's text source.
	 */
	private TextSource target;
	
	/**
	 * Result details.
	 */
	private TargetLanguage details;

	/**
	 * Completion flag.
	 */
	private boolean complete;
	
	/**
	 * Match flag.
	 */
	private boolean match = false;
}
