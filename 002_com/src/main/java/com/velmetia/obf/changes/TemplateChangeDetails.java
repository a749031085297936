package com.velmetia.obf.changes;

import com.velmetia.obf.actions.ChangeAction;
import com.velmetia.obf.actions.DefaultAction;
import com.velmetia.obf.actions.SkipAction;
import com.velmetia.obf.details.ChangeDetails;

/**
 * Change details shown when templates changed. A reparse is always required and is offered as an
 * action.
 */
public class TemplateChangeDetails extends ChangeDetails {

	public String getTitle() {
		return "Loading of Code Details - Templates Changed";
	}

	public String getDescription() {
		return "Differences occured between the original files and the source that would be generated from the loaded model because the templates have changed.\nIf this is a bug please report this issue.";
	}

	/**
	 * Always true, since the generated source no longer matches the files.
	 */
	public boolean isReparseNeeded() {
		return true;
	}
	
	public ChangeAction createReparseAction() {
		return new ReparseDifferencesAction();
	}
	
	public ChangeAction createDefaultAction() {
		return new DefaultAction();
	}
	
	public ChangeAction createSkipAction() {
		return new SkipAction();
	}
}
