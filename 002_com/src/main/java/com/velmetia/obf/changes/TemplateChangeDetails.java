/*
 * Describes the generation mode used when source generated from the loaded model differs from the
 * existing files because the templates changed. It reports itself as round-trip and offers three
 * actions: reparsing as the primary one, applying the changes as the secondary one and closing as
 * the tertiary one.
 */
package com.velmetia.obf.changes;

import com.velmetia.actions.ApplyChangesAction;
import com.velmetia.actions.ChangeAction;
import com.velmetia.actions.CloseAction;
import com.velmetia.obf.mode.GenerationMode;

public class TemplateChangeDetails extends GenerationMode {

	public String getTitle() {
		return "Loading of Code Details - Templates Changed";
	}

	public String getDescription() {
		return "Differences occured between the original files and the source that would be generated from the loaded model because the templates have changed.\nIf this is a bug please report this issue.";
	}

	public boolean isRoundTrip() {
		return true;
	}
	
	public ChangeAction createPrimaryStrategy() {
		return new ReparseDifferencesAction();
	}
	
	public ChangeAction createSecondaryStrategy() {
		return new ApplyChangesAction();
	}
	
	public ChangeAction createTertiaryStrategy() {
		return new CloseAction();
	}
}
