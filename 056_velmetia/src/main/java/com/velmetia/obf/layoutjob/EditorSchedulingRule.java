/*
 * Job scheduling rule that serializes jobs per editor: two rules conflict only when they refer to
 * the same editor instance, so layouts of one editor run one after another while layouts of
 * different editors may run at the same time.
 */
package com.velmetia.obf.layoutjob;

import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.gef.ui.parts.GraphicalEditor;

public class EditorSchedulingRule implements ISchedulingRule {

	private final GraphicalEditor editor;

	public EditorSchedulingRule(GraphicalEditor editor) {
		this.editor = editor;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		if (rule instanceof EditorSchedulingRule
				&& ((EditorSchedulingRule) rule).editor == editor) {
			return true;
		}

		return false;
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		if (rule == this) {
			return true;
		}

		return isConflicting(rule);
	}
}
