/*
 * Stand-in for Mylyn 3 tasks UI (not served): the repository manager, with the Trac connector, and the task activity manager, which
 * activates the context of the active task and tells the activation listeners added to it and, when the platform runs, those
 * contributed to org.eclipse.mylyn.tasks.core.taskActivationListeners.
 */
package org.eclipse.mylyn.tasks.ui;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.internal.trac.core.TracRepositoryConnector;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryManager;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskActivationListener;
import org.eclipse.mylyn.tasks.core.ITaskActivityManager;
import org.eclipse.mylyn.tasks.core.TaskRepository;

public final class TasksUi {

	private static final RepositoryManager REPOSITORY_MANAGER = new RepositoryManager();

	private static final ActivityManager ACTIVITY_MANAGER = new ActivityManager();

	static {
		REPOSITORY_MANAGER.addRepositoryConnector(new TracRepositoryConnector());
	}

	private TasksUi() {
	}

	public static IRepositoryManager getRepositoryManager() {
		return REPOSITORY_MANAGER;
	}

	public static ITaskActivityManager getTaskActivityManager() {
		return ACTIVITY_MANAGER;
	}

	private static final class RepositoryManager implements IRepositoryManager {

		private final Map<String, AbstractRepositoryConnector> connectors = new ConcurrentHashMap<String, AbstractRepositoryConnector>();

		private final Set<TaskRepository> repositories = new LinkedHashSet<TaskRepository>();

		void addRepositoryConnector(AbstractRepositoryConnector connector) {
			connectors.put(connector.getConnectorKind(), connector);
		}

		public AbstractRepositoryConnector getRepositoryConnector(String connectorKind) {
			return connectors.get(connectorKind);
		}

		public synchronized Set<TaskRepository> getRepositories(String connectorKind) {
			Set<TaskRepository> result = new LinkedHashSet<TaskRepository>();
			for (TaskRepository repository : repositories) {
				if (repository.getConnectorKind().equals(connectorKind)) {
					result.add(repository);
				}
			}
			return result;
		}

		public synchronized void addRepository(TaskRepository repository) {
			repositories.add(repository);
		}
	}

	private static final class ActivityManager implements ITaskActivityManager {

		private final List<ITaskActivationListener> listeners = new CopyOnWriteArrayList<ITaskActivationListener>();

		private ITask activeTask;

		private boolean listenersRead;

		private synchronized void readContributedListeners() {
			if (listenersRead || !Platform.isRunning()) {
				return;
			}
			listenersRead = true;
			for (IConfigurationElement element : Platform.getExtensionRegistry()
					.getConfigurationElementsFor("org.eclipse.mylyn.tasks.core.taskActivationListeners")) {
				try {
					listeners.add((ITaskActivationListener) element.createExecutableExtension("class"));
				} catch (CoreException e) {
					Platform.getLog(TasksUi.class).log(e.getStatus());
				}
			}
		}

		public synchronized ITask getActiveTask() {
			return activeTask;
		}

		public void activateTask(ITask task) {
			readContributedListeners();
			ITask previous = getActiveTask();
			if (previous != null) {
				deactivateTask(previous);
			}
			for (ITaskActivationListener listener : listeners) {
				listener.preTaskActivated(task);
			}
			synchronized (this) {
				activeTask = task;
			}
			ContextCore.getContextManager().activateContext(task.getHandleIdentifier());
			for (ITaskActivationListener listener : listeners) {
				listener.taskActivated(task);
			}
		}

		public void deactivateTask(ITask task) {
			if (task == null || task != getActiveTask()) {
				return;
			}
			for (ITaskActivationListener listener : listeners) {
				listener.preTaskDeactivated(task);
			}
			synchronized (this) {
				activeTask = null;
			}
			ContextCore.getContextManager().deactivateContext(task.getHandleIdentifier());
			for (ITaskActivationListener listener : listeners) {
				listener.taskDeactivated(task);
			}
		}

		public void addActivationListener(ITaskActivationListener listener) {
			listeners.add(listener);
		}

		public void removeActivationListener(ITaskActivationListener listener) {
			listeners.remove(listener);
		}
	}
}
