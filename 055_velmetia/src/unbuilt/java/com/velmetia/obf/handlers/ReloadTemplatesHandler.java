/*
 * Reloads the round-trip templates in a user job and returns the status of that reload as the job
 * result. As an element updater, it also sets the icon of each UI element bound to the command
 * from that element's parameters.
 */
package com.velmetia.obf.handlers;

import com.velmetia.obf.core.ContributionRegistry;
import com.velmetia.obf.ui.IconUtils;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.roundtrip.RoundTripManager;
import com.velmetia.emf.util.BundleJob;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

public class ReloadTemplatesHandler extends AbstractHandler implements IElementUpdater {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Job job = new BundleJob(ContributionRegistry.getDefault(), "Reload Templates") {
			@Override protected IStatus run(IProgressMonitor monitor) {
				// A fresh error reporter per run collects the messages of this reload only.
				ErrorReporter log = ErrorReporter.create();
				return RoundTripManager.getDefault().getTemplates().reload(true, null, log, monitor);
			}
		};
		job.setUser(true);
		job.schedule();
		return null;
	}

	@Override
	public void updateElement(UIElement element, Map parameters) {
		element.setIcon(IconUtils.iconFromProperties(parameters));
	}

}
