/*
 * Connects error reporting to a Trac repository through Mylyn. getRepository picks a registered
 * repository or creates one from system properties, an alias table and fixed defaults; for the
 * public URL it may replace the credentials from secure storage. Option lookups build throwaway
 * task data with Trac default attributes, refreshing the client's attributes once per instance,
 * and return option lists or zero-based indexes. Submission is handed to background jobs, and
 * linkTaskToCategory later files a posted task in a fixed local category and shows it.
 */
package com.velmetia.bugreport2;

import com.velmetia.feedback.BugTrackerConnector;
import com.velmetia.feedback.ReportError;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.AbstractTask;
import org.eclipse.mylyn.internal.tasks.core.AbstractTaskCategory;
import org.eclipse.mylyn.internal.tasks.core.ITaskList;
import org.eclipse.mylyn.internal.tasks.core.ITaskListRunnable;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.core.TaskCategory;
import org.eclipse.mylyn.internal.tasks.core.TaskList;
import org.eclipse.mylyn.internal.tasks.ui.search.StackTraceDuplicateDetector;
import org.eclipse.mylyn.internal.tasks.ui.util.TasksUiInternal;
import org.eclipse.mylyn.internal.tasks.ui.views.TaskListView;
import org.eclipse.mylyn.internal.trac.core.TracCorePlugin;
import org.eclipse.mylyn.internal.trac.core.TracRepositoryConnector;
import org.eclipse.mylyn.internal.trac.core.TracTaskDataHandler;
import org.eclipse.mylyn.internal.trac.core.client.ITracClient;
import org.eclipse.mylyn.internal.trac.core.client.TracException;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryManager;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Implementation of the bug tracker connector interface using Trac.
 */
public class TracBugReporter implements BugTrackerConnector {

	public static final String TRAC_HOST = "trac-intern.vendor.example";

	public static final String INTERN_REPOSITORY_URL = "https://trac-intern.vendor.example/umllab";

	private static final String TRIAL_USER = "trial-user";

	private static final String TRIAL_PASSWORD = "<TRIAL_PASSWORD>";

	private static final String SUPPORT_USER = "umllab-user";

	private static final String SUPPORT_PASSWORD = "<SUPPORT_PASSWORD>";

	private static final String PUBLIC_REPOSITORY_URL = "https://trac.vendor.example";

	public static final String ERROR_REPORT_LABEL = "Error reporting bug";

	private static final String ENHANCEMENT_TYPE = "Enhancement";

	/**
	 * Label given to a repository created on the public URL; findDefaultRepository prefers any
	 * repository that carries this label.
	 */
	private static final String REPOSITORY_LABEL = "Example Vendor Support";

	/**
	 * Maps alias values of the repository system property to URLs; the intern and private aliases
	 * both resolve to the internal repository.
	 */
	private static final Map<String, String> REPOSITORY_ALIASES = new LinkedHashMap<String, String>();

	/**
	 * Set only after updateAttributes returns, so a refresh that throws is tried again on the next
	 * createTaskData call.
	 */
	private boolean clientConfigured = false;

	static {
		REPOSITORY_ALIASES.put("_public", PUBLIC_REPOSITORY_URL);
		REPOSITORY_ALIASES.put("_intern", INTERN_REPOSITORY_URL);
		REPOSITORY_ALIASES.put("_private", INTERN_REPOSITORY_URL);
	}

	public TracBugReporter() {
	}

	@Override
	public void setEditor(ReportData info) {
		new ReportIssueJob(info, this).schedule();
	}

	/**
	 * Schedules the job that completes and posts the given task data, and returns without waiting
	 * for the post.
	 */
	@Override
	public void updateTaskData(ReportData bugReport, TaskData data) {
		new ReportIssueJob2(bugReport, data, this).schedule();
	}

	/**
	 * Builds unsaved task data for getRepository's repository with an empty task id, then merges
	 * the summary and description into it through a task mapping. With defaultAttrs set, the Trac
	 * default attributes are added first, and the lookups below read the component and type
	 * options from them. Core and Trac exceptions propagate to the caller.
	 */
	TaskData createTaskData(final String summary,
			final String description, boolean defaultAttrs,
			IProgressMonitor monitor) throws CoreException, TracException {
		TaskRepository repository = this.getRepository();

		final TracRepositoryConnector repositoryConnector = (TracRepositoryConnector) TasksUi
				.getRepositoryManager().getRepositoryConnector(
						TracCorePlugin.CONNECTOR_KIND);

		TaskAttributeMapper taskAttributeMapper = repositoryConnector
				.getTaskDataHandler().getAttributeMapper(repository);

		TaskData taskdata = new TaskData(taskAttributeMapper,
				repository.getConnectorKind(), repository.getRepositoryUrl(),
				"");

		if (defaultAttrs) {
			ITracClient client = repositoryConnector.getClientManager()
					.getTracClient(repository);
			if (!this.clientConfigured) {
				client.updateAttributes(monitor, false);
				this.clientConfigured = true;
			}
			TracTaskDataHandler.createDefaultAttributes(taskdata, client, false);
		}
		TaskMapping mapping = new TaskMapping() {
			public String getDescription() {
				return description;
			}

			public String getSummary() {
				return summary;
			}
		};
		repositoryConnector.getTaskMapping(taskdata).merge(mapping);

		return taskdata;
	}

	/**
	 * Returns the component option values in the order of the options map. It returns null when
	 * the attribute is missing or any step fails, and a failure is logged.
	 */
	@Override
	public String[] getComponents() {
		try {
			TaskData data = this.createTaskData("", "", true,
					new NullProgressMonitor());
			TaskAttribute attribute = data.getRoot().getAttribute(
					"component");
			if (attribute == null)
				return null;

			Collection<String> values = attribute.getOptions().values();
			return values.toArray(new String[values.size()]);
		} catch (Exception e) {
			ErrorReporter.getDefault().logError(
					ReportError.FAIL_UPDATE_ATTRIBUTES, e);
			return null;
		}
	}

	/**
	 * Returns the zero-based position of the component attribute's current value among its
	 * options, or -1 on a missing attribute, no match or any failure; for example, options A, B, C
	 * with value B give 1.
	 */
	@Override
	public int getDefaultTypeId() {
		try {
			TaskData data = this.createTaskData("", "", true,
					new NullProgressMonitor());
			TaskAttribute attribute = data.getRoot().getAttribute(
					"component");
			if (attribute == null)
				return -1;

			String value = attribute.getValue();
			Collection<String> values = attribute.getOptions().values();
			int i = 0;
			for (String v : values) {
				if (v.equals(value)) {
					return i;
				}
				i++;
			}
		} catch (Exception e) {
			return -1;
		}

		return -1;
	}

	/**
	 * Runs the same index search on the type attribute. The value sought is the Enhancement option
	 * when enhancement is true, and otherwise the attribute's current value. Example: options
	 * defect, Enhancement, task with enhancement true give 1.
	 */
	@Override
	public int getDefaultPriorityId(boolean enhancement) {
		try {
			TaskData data = this.createTaskData("", "", true,
					new NullProgressMonitor());
			TaskAttribute attribute = data.getRoot().getAttribute(
					"type");
			if (attribute != null) {
				String value = enhancement ? ENHANCEMENT_TYPE : attribute
						.getValue();
				Collection<String> values = attribute.getOptions().values();
				int i = 0;
				for (String v : values) {
					if (v.equals(value)) {
						return i;
					}
					i++;
				}
			}
		} catch (Exception e) {
			return -1;
		}
		return -1;
	}

	/**
	 * Resolves the Trac repository to report to, creating and registering one when no registered
	 * repository matches.
	 */
	@Override
	public TaskRepository getRepository() {
		IRepositoryManager repositoryManager = TasksUi.getRepositoryManager();
		Set<TaskRepository> taskRepositories = repositoryManager
				.getRepositories(TracCorePlugin.CONNECTOR_KIND);

		String repositoryUrl = System.getProperty("umllab.trac.repository",
				null);
		String repositoryLabel = null;
		String username = System.getProperty("umllab.trac.user", null);
		String password = null;

		TaskRepository repository;
		// Without a repository property, the public URL and the support label are used. The
		// support account is used too, unless a user property names another user, who then gets no
		// password.
		if (repositoryUrl == null) {
			repositoryUrl = PUBLIC_REPOSITORY_URL;
			repositoryLabel = REPOSITORY_LABEL;
			if (username == null) {
				username = SUPPORT_USER;
				password = SUPPORT_PASSWORD;
			}
			repository = findDefaultRepository(taskRepositories);
		} else {
			// A property value that is an alias key, such as _intern, becomes its URL; any other
			// value is taken as a URL. Without a user property, the operating-system user name is
			// used.
			String realAlias = REPOSITORY_ALIASES.get(repositoryUrl);
			if (realAlias != null)
				repositoryUrl = realAlias;
			if (username == null)
				username = System.getProperty("user.name");
			repository = findRepositoryByUrl(repositoryUrl, taskRepositories);
		}

		if (repository == null)
			repository = createRepository(repositoryManager, repositoryLabel,
					repositoryUrl, username, password);

		// Only a repository on the public URL, with or without a trailing slash, has its
		// credentials checked against secure storage.
		if (matchesUrl(repository, PUBLIC_REPOSITORY_URL))
			ensureCredentials(repository);

		return repository;
	}

	/**
	 * Replaces the credentials from secure storage only when they are missing, have an empty user
	 * name or name a support or trial user, and only if the loaded ones differ. A storage failure
	 * keeps the old credentials.
	 */
	private void ensureCredentials(TaskRepository repository) {
		AuthenticationCredentials oldCredentials = repository
				.getCredentials(AuthenticationType.REPOSITORY);
		if (oldCredentials == null || oldCredentials.getUserName() == null
				|| oldCredentials.getUserName().length() == 0
				|| isSupportUser(oldCredentials.getUserName()))
			try {
				AuthenticationCredentials newCurrentCredentials = this
						.loadCredentials(oldCredentials);
				if (newCurrentCredentials != null
						&& !newCurrentCredentials.equals(oldCredentials))
					repository.setCredentials(AuthenticationType.REPOSITORY,
							newCurrentCredentials, true);
			} catch (StorageException e) {
				// ignore
			}
	}

	/**
	 * Creates an online Trac repository that uses UTF-8 and XML-RPC access, and registers it so
	 * later lookups find it. Credentials are set only when a user name is given, and a null
	 * password becomes an empty string.
	 */
	private TaskRepository createRepository(
			IRepositoryManager repositoryManager, String repositoryLabel,
			String repositoryUrl, String username, String password) {
		// no repository yet, create a new default
		TaskRepository repository = new TaskRepository(
				TracCorePlugin.CONNECTOR_KIND, repositoryUrl);
		if (repositoryLabel != null)
			repository.setRepositoryLabel(repositoryLabel);
		repository.setOffline(false);
		repository.setCharacterEncoding("UTF-8");
		if (username != null)
			repository.setCredentials(
					AuthenticationType.REPOSITORY,
					new AuthenticationCredentials(username, password == null ? ""
							: password), true);
		repository.setVersion(ITracClient.Version.XML_RPC.name());
		repositoryManager.addRepository(repository);
		return repository;
	}

	/**
	 * A repository with the support label wins if one exists, taking the first in set order.
	 * Otherwise the internal URL is preferred over the public one, and null means neither is
	 * registered.
	 */
	private TaskRepository findDefaultRepository(
			Set<TaskRepository> taskRepositories) {
		TaskRepository repository = findRepositoryByUrl(INTERN_REPOSITORY_URL,
				taskRepositories);
		if (repository == null)
			repository = findRepositoryByUrl(PUBLIC_REPOSITORY_URL,
					taskRepositories);
		// a repository carrying the support label takes precedence
		for (TaskRepository taskRepository : taskRepositories)
			if (taskRepository.getRepositoryLabel()
					.equals(REPOSITORY_LABEL))
				return taskRepository;
		return repository;
	}

	private TaskRepository findRepositoryByUrl(String repositoryUrl,
			Set<TaskRepository> taskRepositories) {
		for (TaskRepository taskRepository : taskRepositories) {
			if (matchesUrl(taskRepository, repositoryUrl))
				return taskRepository;
		}
		return null;
	}

	/**
	 * A stored URL with one trailing slash matches the given URL without it, but a given URL that
	 * ends in a slash does not match a stored one without it.
	 */
	private boolean matchesUrl(TaskRepository taskRepository, String url) {
		return taskRepository.getRepositoryUrl().equals(url)
				|| taskRepository.getRepositoryUrl().equals(url + "/");
	}

	/**
	 * Reads the name and password from a fixed secure-preferences node and normalizes them. A
	 * missing or empty name and the trial user both become the support user, and the trial
	 * password turns into the support password. A password that is still empty falls back to the
	 * support password for support names, or to the old password when the name is unchanged;
	 * otherwise it stays as read, possibly null. Storage errors propagate.
	 */
	private AuthenticationCredentials loadCredentials(
			AuthenticationCredentials oldCredentials) throws StorageException {
		ISecurePreferences secureStorage = SecurePreferencesFactory
				.getDefault().node(
						"com.velmetia.umllab.mylyntracbackend");
		String username = secureStorage.get("username", SUPPORT_USER);
		String password = secureStorage.get("password", null);
		if (username == null || "".equals(username))
			username = SUPPORT_USER;
		else if (TRIAL_USER.equals(username)) {
			username = SUPPORT_USER;
			if (TRIAL_PASSWORD.equals(password))
				password = SUPPORT_PASSWORD;
		}
		if (password == null || "".equals(password)) {
			if (isSupportUser(username))
				password = SUPPORT_PASSWORD;
			else if (oldCredentials != null
					&& username.equals(oldCredentials.getUserName()))
				password = oldCredentials.getPassword();
		}
		return new AuthenticationCredentials(username, password);
	}

	/**
	 * Returns the type option values in map order, or null on a missing attribute or any failure,
	 * without logging.
	 */
	@Override
	public String[] getTypes() {
		try {
			TaskData data = this.createTaskData("", "", true,
					new NullProgressMonitor());
			TaskAttribute attribute = data.getRoot().getAttribute(
					"type");
			if (attribute == null)
				return null;
			attribute.getValue();

			Collection<String> values = attribute.getOptions().values();
			return values.toArray(new String[values.size()]);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True only when the repository credentials name the support or trial user. Calling
	 * getRepository here may create a repository or replace its credentials.
	 */
	@Override
	public boolean supportsAttachments() {
		AuthenticationCredentials credentials = this.getRepository()
				.getCredentials(AuthenticationType.REPOSITORY);
		return credentials != null && isSupportUser(credentials.getUserName());
	}

	private static boolean isSupportUser(String username) {
		return SUPPORT_USER.equals(username) || TRIAL_USER.equals(username);
	}

	/**
	 * Files the posted task in a task-list category with a fixed name, updates it from the posted
	 * data and marks it synchronized, then shows it in the task list view. Nothing happens unless
	 * the task list is a TaskList.
	 */
	void linkTaskToCategory(final TaskData data, final AbstractTask task,
			final AbstractRepositoryConnector connector,
			final TaskRepository repository) {
		Assert.isNotNull(task);
		Assert.isNotNull(data);

		ITaskList taskList = TasksUiInternal.getTaskList();
		if (!(taskList instanceof TaskList))
			return;
		final TaskList tasks = (TaskList) taskList;

		String categoryName = "UMLLab submitted Tasks";
		AbstractTaskCategory category = null;

		// search category if one exist already
		boolean uniqueName = true;
		// An existing category with the name is reused. If a query has that name instead, no
		// category is created and addTask receives a null category.
		for (AbstractTaskCategory aCategory : TasksUiInternal.getTaskList()
				.getCategories()) {
			if ((categoryName != null)
					&& categoryName.equals(aCategory.getSummary())) {
				category = aCategory;
				uniqueName = false;
				break;
			}
		}

		// make sure name is unique before add
		if (uniqueName) {
			for (RepositoryQuery aQuery : TasksUiInternal.getTaskList()
					.getQueries()) {
				if ((categoryName != null)
						&& categoryName.equals(aQuery.getSummary())) {
					uniqueName = false;
					break;
				}
			}
		}

		// if name unique, add new category
		if (uniqueName) {
			TaskCategory newCategory = new TaskCategory(tasks.getUniqueHandleIdentifier(),
					categoryName);
			tasks.addCategory(newCategory);
			category = newCategory;
		}
		tasks.addTask(task, category);

		// update the task from the submitted data
		try {
			// A failed update is logged, and the task is still shown afterwards.
			tasks.run(new ITaskListRunnable() {
				public void execute(IProgressMonitor monitor)
						throws CoreException {
					connector.updateTaskFromTaskData(repository, task, data);
					task.setSynchronizationState(ITask.SynchronizationState.SYNCHRONIZED);
					task.setSynchronizing(false);
				}
			});
		} catch (CoreException e) {
			ErrorReporter.getDefault().log(e.getStatus());
		}

		// Queued on the SWT display thread, and skipped when no window or page is active.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					IWorkbenchWindow workbenchWindow = PlatformUI
							.getWorkbench().getActiveWorkbenchWindow();
					if (workbenchWindow == null)
						return;
					IWorkbenchPage page = workbenchWindow.getActivePage();
					if (page == null)
						return;
					TaskListView view = (TaskListView) page
							.showView("org.eclipse.mylyn.tasks.ui.views.tasks");
					if (view != null) {
						view.selectedAndFocusTask(task);
					}
				} catch (PartInitException e) {
					ErrorReporter.getDefault().log(e.getStatus());
				}
			}
		});

		TasksUiInternal.refreshAndOpenTaskListElement(task);
		tasks.notifyElementChanged(task);
	}

	/**
	 * Builds task data whose description is the status text, runs the stack-trace duplicate query
	 * for it and collects every task data returned. A null query gives null. Core errors of
	 * warning severity or above and all Trac errors are logged, and both kinds give null.
	 */
	@Override
	public List<TaskData> searchDuplicates(IStatus status,
			IProgressMonitor monitor) {
		StackTraceDuplicateDetector detector = new StackTraceDuplicateDetector();
		try {
			TaskData taskData = createTaskData("",
					status.toString(), true, new NullProgressMonitor());
			IRepositoryQuery query = detector.getDuplicatesQuery(getRepository(),
					taskData);
			if (query == null)
				return null;

			final TracRepositoryConnector repositoryConnector = (TracRepositoryConnector) TasksUi
					.getRepositoryManager().getRepositoryConnector(
							TracCorePlugin.CONNECTOR_KIND);

			final List<TaskData> results = new ArrayList<TaskData>();
			TaskDataCollector resultCollector = new TaskDataCollector() {
				public void accept(TaskData taskData) {
					results.add(taskData);
				}

			};
			repositoryConnector.performQuery(getRepository(), query,
					resultCollector, null, monitor);
			return results;
		} catch (CoreException e) {
			if (e.getStatus().getSeverity() >= IStatus.WARNING)
				ErrorReporter.getDefault().logError(
						ReportError.FAIL_SEARCH_DUPS, e);
			return null;
		} catch (TracException e) {
			ErrorReporter.getDefault().logError(ReportError.FAIL_SEARCH_DUPS, e);
			return null;
		}
	}

	/**
	 * Looks the value up among the component attribute's options.
	 */
	@Override
	public int getPriorityId(String priority) {
		return indexOfOption("component", priority);
	}

	/**
	 * Looks the value up among the type attribute's options.
	 */
	@Override
	public int getType(String type) {
		return indexOfOption("type", type);
	}

	/**
	 * Recreates the task data on each call and counts options in map order until one equals the
	 * value. For example, options defect, task with value task give 1, while a missing attribute,
	 * no match or any exception gives -1.
	 */
	private int indexOfOption(String taskKey, String value) {
		TaskData data;
		try {
			data = this.createTaskData("", "", true, new NullProgressMonitor());
			TaskAttribute attribute = data.getRoot().getAttribute(taskKey);
			if (attribute == null)
				return -1;

			Collection<String> values = attribute.getOptions().values();
			int i = 0;
			for (String v : values) {
				if (v.equals(value)) {
					return i;
				}
				i++;
			}
		} catch (Exception e) {
			// ignore
		}
		return -1;
	}
}
