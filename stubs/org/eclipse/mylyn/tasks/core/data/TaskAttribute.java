/*
 * Stand-in for Mylyn 3 tasks core (not served; only the Mylyn 2.0 core jars are): an attribute of a task, with its values, the options it allows and child attributes.
 * Mapped attributes are looked up through the mapper of the task data, which turns a common key
 * such as task.common.summary into the repository's own id.
 */
package org.eclipse.mylyn.tasks.core.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TaskAttribute {

	public static final String SUMMARY = "task.common.summary";
	public static final String DESCRIPTION = "task.common.description";
	public static final String COMMENT_NEW = "task.common.comment.new";
	public static final String USER_CC = "task.common.user.cc";
	public static final String ADD_SELF_CC = "task.common.addselfcc";
	public static final String OPERATION = "task.common.operation";
	public static final String COMPONENT = "task.common.component";
	public static final String TASK_KIND = "task.common.kind";
	public static final String TASK_KEY = "task.common.key";

	private final String id;
	private final TaskAttribute parent;
	private final TaskData taskData;
	private final Map<String, TaskAttribute> attributes = new LinkedHashMap<String, TaskAttribute>();
	private final Map<String, String> options = new LinkedHashMap<String, String>();
	private final List<String> values = new ArrayList<String>();

	public TaskAttribute(TaskAttribute parent, String id) {
		this(parent, parent.getTaskData(), id);
		parent.attributes.put(id, this);
	}

	TaskAttribute(TaskAttribute parent, TaskData taskData, String id) {
		this.parent = parent;
		this.taskData = taskData;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public TaskAttribute getParentAttribute() {
		return parent;
	}

	public TaskData getTaskData() {
		return taskData;
	}

	public TaskAttribute getAttribute(String attributeId) {
		return attributes.get(attributeId);
	}

	public Map<String, TaskAttribute> getAttributes() {
		return Collections.unmodifiableMap(attributes);
	}

	public TaskAttribute createAttribute(String attributeId) {
		return new TaskAttribute(this, attributeId);
	}

	public TaskAttribute getMappedAttribute(String key) {
		return getAttribute(taskData.getAttributeMapper().mapToRepositoryKey(this, key));
	}

	public TaskAttribute createMappedAttribute(String key) {
		return createAttribute(taskData.getAttributeMapper().mapToRepositoryKey(this, key));
	}

	/**
	 * The first value, or "" without one.
	 */
	public String getValue() {
		return values.isEmpty() ? "" : values.get(0);
	}

	public void setValue(String value) {
		values.clear();
		values.add(value);
	}

	public List<String> getValues() {
		return Collections.unmodifiableList(values);
	}

	public void setValues(List<String> newValues) {
		values.clear();
		values.addAll(newValues);
	}

	public void addValue(String value) {
		values.add(value);
	}

	public void clearValues() {
		values.clear();
	}

	/**
	 * The allowed values, by key.
	 */
	public Map<String, String> getOptions() {
		return Collections.unmodifiableMap(options);
	}

	public void putOption(String key, String value) {
		options.put(key, value);
	}
}
