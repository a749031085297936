/*
 * Stand-in for the Mylyn Trac connector (not served): turns Trac tickets into task data and back. The attributes carry the names of the ticket
 * fields; the common keys map to them (task.common.comment.new to "comment", task.common.operation
 * to "action").
 */
package org.eclipse.mylyn.internal.trac.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.internal.trac.core.client.ITracClient;
import org.eclipse.mylyn.internal.trac.core.client.TracException;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.RepositoryResponse.ResponseKind;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public class TracTaskDataHandler extends AbstractTaskDataHandler {

	private static final Map<String, String> FIELD_OF_KEY = new HashMap<String, String>();

	static {
		FIELD_OF_KEY.put(TaskAttribute.SUMMARY, "summary");
		FIELD_OF_KEY.put(TaskAttribute.DESCRIPTION, "description");
		FIELD_OF_KEY.put(TaskAttribute.COMMENT_NEW, "comment");
		FIELD_OF_KEY.put(TaskAttribute.USER_CC, "cc");
		FIELD_OF_KEY.put(TaskAttribute.ADD_SELF_CC, "addselfcc");
		FIELD_OF_KEY.put(TaskAttribute.OPERATION, "action");
		FIELD_OF_KEY.put(TaskAttribute.COMPONENT, "component");
		FIELD_OF_KEY.put(TaskAttribute.TASK_KIND, "type");
	}

	private final TracRepositoryConnector connector;

	public TracTaskDataHandler(TracRepositoryConnector connector) {
		this.connector = connector;
	}

	@Override
	public TaskAttributeMapper getAttributeMapper(TaskRepository repository) {
		return new TaskAttributeMapper(repository) {
			@Override
			public String mapToRepositoryKey(TaskAttribute parent, String key) {
				String field = FIELD_OF_KEY.get(key);
				return field != null ? field : key;
			}
		};
	}

	/**
	 * Adds the fields of a ticket, with the components and types the client read as options.
	 */
	public static void createDefaultAttributes(TaskData data, ITracClient client, boolean existingTask) {
		TaskAttribute root = data.getRoot();
		for (String field : new String[] { "summary", "description", "cc" }) {
			if (root.getAttribute(field) == null) {
				root.createAttribute(field);
			}
		}
		for (String component : client.getComponents()) {
			options(root, "component").putOption(component, component);
		}
		for (String type : client.getTicketTypes()) {
			options(root, "type").putOption(type, type);
		}
		if (existingTask && root.getAttribute("comment") == null) {
			root.createAttribute("comment");
		}
	}

	private static TaskAttribute options(TaskAttribute root, String field) {
		TaskAttribute attribute = root.getAttribute(field);
		return attribute != null ? attribute : root.createAttribute(field);
	}

	@Override
	public RepositoryResponse postTaskData(TaskRepository repository, TaskData taskData, Set<TaskAttribute> oldAttributes,
			IProgressMonitor monitor) throws CoreException {
		ITracClient client = connector.getClientManager().getTracClient(repository);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String comment = null;
		for (TaskAttribute attribute : taskData.getRoot().getAttributes().values()) {
			if ("comment".equals(attribute.getId())) {
				comment = String.join("\n\n", attribute.getValues());
			} else if (!attribute.getValues().isEmpty()) {
				fields.put(attribute.getId(), String.join(", ", attribute.getValues()));
			}
		}
		try {
			if (taskData.isNew()) {
				return new RepositoryResponse(ResponseKind.TASK_CREATED, Integer.toString(client.createTicket(fields, monitor)));
			}
			client.updateTicket(Integer.parseInt(taskData.getTaskId()), comment, fields, monitor);
			return new RepositoryResponse(ResponseKind.TASK_UPDATED, taskData.getTaskId());
		} catch (TracException e) {
			throw new CoreException(new Status(IStatus.ERROR, TracCorePlugin.ID_PLUGIN, e.getMessage(), e));
		}
	}

	/**
	 * The task data of the ticket, with an empty new comment to add to.
	 */
	public TaskData getTaskData(TaskRepository repository, String taskId, IProgressMonitor monitor) throws CoreException {
		ITracClient client = connector.getClientManager().getTracClient(repository);
		try {
			Map<String, String> fields = client.getTicket(Integer.parseInt(taskId), monitor);
			TaskData data = new TaskData(getAttributeMapper(repository), TracCorePlugin.CONNECTOR_KIND, repository.getRepositoryUrl(), taskId);
			for (Map.Entry<String, String> field : fields.entrySet()) {
				data.getRoot().createAttribute(field.getKey()).setValue(field.getValue());
			}
			createDefaultAttributes(data, client, true);
			return data;
		} catch (TracException | NumberFormatException e) {
			throw new CoreException(new Status(IStatus.ERROR, TracCorePlugin.ID_PLUGIN, e.getMessage(), e));
		}
	}
}
