/*
 * Handles a command by scheduling a short background job that asks the account manager to show its
 * sign-in page on the active window's display. execute returns null at once, and the marketplace
 * error handler shows any error from the account call while the job still reports OK.
 */
package com.velmetia.umllab.feedback;

import com.velmetia.platform.marketplace.client.CheckoutEnvironment;
import com.velmetia.platform.marketplace.client.MarketplaceClientErrorHandler;
import com.velmetia.platform.marketplace.client.account.AccountManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.handlers.HandlerUtil;

public class ShowRegistrationHandler extends AbstractHandler {

	static public final String SHOW_REGISTRATION_ID = "com.velmetia.umllab.ui.showRegistration";

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		// getActiveShellChecked throws ExecutionException when the event has no active shell, so
		// no job is scheduled in that case.
		final Display display = HandlerUtil.getActiveShellChecked(event).getDisplay();
		Job openBrowser = new Job("Open sign up page") {
			
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				try {
					AccountManager.get().showSignInPage(display, "YOUR_PRODUCT_ID", CheckoutEnvironment.LIVE);
				} catch (Exception e) {
					MarketplaceClientErrorHandler.showError(e);
				}
				return Status.OK_STATUS;
			}
			
		};
		openBrowser.setPriority(Job.SHORT);
		openBrowser.schedule();
		return null;
	}

}
