/*
 * Menu provider variant that leaves out the cheat-sheet tour button.
 */
package com.velmetia.umllab.intro;

public class StandbyMenuContentProvider extends MenuContentProvider {
	@Override
	protected boolean showExtraButtons() {
		return false;
	}
}
