/*
 * Clears the stored code details of the UML models behind the selected files in a background job.
 * The selection is read on the calling thread. Then each file's model is loaded with the job's
 * monitor, and its code details, if any, are cleared.
 */
package com.velmetia.obf.handlers;

import com.velmetia.obf.core.ContributionRegistry;
import com.velmetia.obf.details.CodeDetails;
import com.velmetia.codegen.ui.handlers.SelectionUtil;
import com.velmetia.obf.roundtrip.RoundTripManager;
import com.velmetia.emf.util.BundleJob;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Package;

public class ClearCodeDetailsHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		final List<IFile> files = SelectionUtil.getSelectedFiles(event);
		BundleJob job = new BundleJob(ContributionRegistry.getDefault(), "Clearing Code Details") {
			@Override protected IStatus run(IProgressMonitor monitor) {
				for (IFile file : files) {
					Package model = SelectionUtil.loadModel(file, monitor);
					// Files whose model fails to load, and models without code details, are
					// skipped; the job reports OK in every case.
					if (model != null) {
						CodeDetails details = RoundTripManager.getDefault().getCodeDetails(model);
						if (details != null) details.clear();
					}
				}
				return Status.OK_STATUS;
			};
		};
		job.schedule();
		
		return null;
	}
}
