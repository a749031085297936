/*
 * Stand-in for Mylyn 3 tasks UI (not served): finds the stack trace in the description of a task and makes a query for the tasks whose
 * description contains its first line.
 */
package org.eclipse.mylyn.internal.tasks.ui.search;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;

public class StackTraceDuplicateDetector {

	/**
	 * The line that names an exception and is followed by an "at" frame.
	 */
	private static final Pattern STACK_TRACE = Pattern.compile("(?m)^\\s*(\\S*(?:Exception|Error|Throwable)[^\\n]*)\\n\\s*at\\s");

	/**
	 * A query for duplicates, or null when the description holds no stack trace.
	 */
	public IRepositoryQuery getDuplicatesQuery(TaskRepository repository, TaskData taskData) throws CoreException {
		TaskAttribute description = taskData.getRoot().getMappedAttribute(TaskAttribute.DESCRIPTION);
		String stackTrace = description == null ? null : getStackTraceFromDescription(description.getValue());
		if (stackTrace == null) {
			return null;
		}
		RepositoryQuery query = new RepositoryQuery(repository.getConnectorKind(), "");
		query.setRepositoryUrl(repository.getRepositoryUrl());
		query.setSummary("Duplicates of " + stackTrace);
		try {
			query.setUrl(repository.getRepositoryUrl() + "/query?description=~" + URLEncoder.encode(stackTrace, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.mylyn.tasks.ui", e.getMessage(), e));
		}
		return query;
	}

	public static String getStackTraceFromDescription(String description) {
		if (description == null) {
			return null;
		}
		Matcher matcher = STACK_TRACE.matcher(description);
		return matcher.find() ? matcher.group(1).trim() : null;
	}
}
