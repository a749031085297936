/*
 * Editor input for a task context diagram, carrying a title and tooltip built from a Mylyn task;
 * the tooltip is written to and restored from the memento alongside the base input's state.
 */
package com.velmetia.mylyn.focus2;

import com.velmetia.diagram.ui.DiagramEditorInput;

import org.eclipse.emf.common.util.URI;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.ui.IMemento;

/**
 * The Diagram Input for a Classdiagram that was created for a Mylyn task.
 */
public class ContextDiagramInput extends DiagramEditorInput {

	/**
	 * Maximum length of a title for the diagram.
	 * 
	 */
	private static final int MAX_TITLE_LENGTH = 50;

	protected static final String TOOLTIP_KEY = "toolTip";

	private final String toolTip;

	public ContextDiagramInput(URI uri) {
		this(TasksUi.getTaskActivityManager().getActiveTask(), uri);
	}

	public ContextDiagramInput(ITask task, URI uri) {
		this(task.getTaskKind(), task.getTaskKey(), task.getSummary(), uri);
	}

	
	/**
	 * Title example: key "T-1" with a 60-character summary gives a 65-character string, cut to its
	 * first 50 characters plus "...", then " - Context Diagram"; a null key uses the summary
	 * alone. A null kind shows as "Task" in the tooltip.
	 */
	public ContextDiagramInput(String taskKind, String taskKey, String taskLabel, URI uri) {
		super(uri, truncateTitle(taskKey == null ? taskLabel : taskKey + ": " + taskLabel) + " - Context Diagram");
		toolTip = "Context diagram for " + (taskKind == null ? "Task" : taskKind) + " "+ taskLabel;
	}

	public ContextDiagramInput(IMemento memento) {
		super(memento);
		toolTip = readToolTip(memento);
	}

	private static String readToolTip(IMemento memento) {
		return memento.getString(TOOLTIP_KEY);
	}
	
	@Override
	public String getToolTipText() {
		// Inputs restored from a memento without a stored tooltip fall back to the base class
		// text.
		return toolTip!=null?toolTip: super.getToolTipText();
	}

	@Override
	public void saveState(IMemento memento) {
		super.saveState(memento);
		memento.putString(TOOLTIP_KEY, toolTip);
	}

	private static String truncateTitle(String s) {
		if(s!=null && s.length() > MAX_TITLE_LENGTH) {
			return s.substring(0, MAX_TITLE_LENGTH) + "...";
		}
		return s;
	}

	protected String getBundleSymbolicName() {
		return "com.velmetia.diagrams.classdiagram.mylyn";
	}

}
