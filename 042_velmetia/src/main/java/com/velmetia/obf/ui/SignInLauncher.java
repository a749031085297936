/*
 * Opens the marketplace client's sign-in page from a short-priority background job. A failure does
 * not throw; it becomes the job's error status.
 */
package com.velmetia.obf.ui;

import com.velmetia.platform.marketplace.client.CheckoutEnvironment;
import com.velmetia.platform.marketplace.client.MarketplaceClient;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class SignInLauncher {
	public static void signIn(final Display display) {
		Job job = Job.create("Show sign in page", monitor -> {
			try {
				MarketplaceClient.get().showSignInPage(display, "de.ixveza.umllab", CheckoutEnvironment.LIVE);
			} catch (Exception e) {
				return new Status(IStatus.ERROR, "com.velmetia.umllab.ui", "Error opening the sign in page", e);
			}

			return Status.OK_STATUS;
		});
		job.setPriority(org.eclipse.core.runtime.jobs.Job.SHORT);
		job.schedule();
	}
}
