/*
 * Stand-in for Mylyn 3 tasks UI (not served): opens a task in the web browser, and lets the user edit the credentials of a repository.
 */
package org.eclipse.mylyn.tasks.ui;

import java.net.URL;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public final class TasksUiUtil {

	private TasksUiUtil() {
	}

	/**
	 * Opens the web page of the task; false when it cannot be opened.
	 */
	public static boolean openTask(TaskRepository repository, String taskId) {
		AbstractRepositoryConnector connector = TasksUi.getRepositoryManager().getRepositoryConnector(repository.getConnectorKind());
		if (connector == null || taskId == null) {
			return false;
		}
		try {
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser()
					.openURL(new URL(connector.getTaskUrl(repository.getRepositoryUrl(), taskId)));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Asks for the user name and password of the repository; returns Window.OK when both were
	 * given.
	 */
	public static int openEditRepositoryWizard(TaskRepository repository) {
		Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		String user = repository.getUserName();
		InputDialog userDialog = new InputDialog(shell, repository.getRepositoryLabel(), "User name:", user == null ? "" : user, null);
		if (userDialog.open() != Window.OK) {
			return Window.CANCEL;
		}
		InputDialog passwordDialog = new InputDialog(shell, repository.getRepositoryLabel(), "Password:", "", null) {
			@Override
			protected int getInputTextStyle() {
				return SWT.SINGLE | SWT.BORDER | SWT.PASSWORD;
			}
		};
		if (passwordDialog.open() != Window.OK) {
			return Window.CANCEL;
		}
		repository.setCredentials(AuthenticationType.REPOSITORY,
				new AuthenticationCredentials(userDialog.getValue(), passwordDialog.getValue()), true);
		return Window.OK;
	}
}
