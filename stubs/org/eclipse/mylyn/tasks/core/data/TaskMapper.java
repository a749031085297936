/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): reads and writes the common fields of task data.
 */
package org.eclipse.mylyn.tasks.core.data;

import org.eclipse.mylyn.tasks.core.TaskMapping;

public class TaskMapper extends TaskMapping {

	private final TaskData taskData;

	public TaskMapper(TaskData taskData) {
		this.taskData = taskData;
	}

	@Override
	public String getSummary() {
		return valueOf(TaskAttribute.SUMMARY);
	}

	@Override
	public String getDescription() {
		return valueOf(TaskAttribute.DESCRIPTION);
	}

	/**
	 * Takes over the fields the source gives.
	 */
	public void merge(TaskMapping source) {
		if (source.getSummary() != null) {
			setValue(TaskAttribute.SUMMARY, source.getSummary());
		}
		if (source.getDescription() != null) {
			setValue(TaskAttribute.DESCRIPTION, source.getDescription());
		}
	}

	private String valueOf(String key) {
		TaskAttribute attribute = taskData.getRoot().getMappedAttribute(key);
		return attribute == null ? null : attribute.getValue();
	}

	private void setValue(String key, String value) {
		TaskAttribute attribute = taskData.getRoot().getMappedAttribute(key);
		if (attribute == null) {
			attribute = taskData.getRoot().createMappedAttribute(key);
		}
		attribute.setValue(value);
	}
}
