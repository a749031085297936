package com.velmetia.mylyn.uml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.junit.jupiter.api.Test;

class ContextUriHandlerTest {

	/** Each active task's context model lies in that task's own folder. */
	@Test
	void theActiveContextModelLiesInTheActiveTasksFolder() {
		ITask task = new TaskTask("local", "local", "7");

		TasksUi.getTaskActivityManager().activateTask(task);
		try {
			URI uri = ContextUriHandler.getActiveContextUri();
			assertEquals(List.of("local", "7", ContextUriHandler.CONTEXT_FILE_NAME), uri.segmentsList());
		} finally {
			TasksUi.getTaskActivityManager().deactivateTask(task);
		}
	}
}
