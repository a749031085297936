/*
 * Reparses the source files tracked for the models behind the selected files, in a background job.
 * Files are grouped per model: the tracked files, plus project sources not yet tracked when the
 * model's preference asks for new files. All groups then go into one composite reparse operation,
 * whose status becomes the job result.
 */
package com.velmetia.obf.handlers;

import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.core.ContributionRegistry;
import com.velmetia.obf.core.Lists;
import com.velmetia.codegen.ui.handlers.SelectionUtil;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.modelops.ReparseOperations;
import com.velmetia.obf.operations.Operation;
import com.velmetia.obf.operations.OperationService;
import com.velmetia.obf.project.ProjectFiles;
import com.velmetia.obf.resources.Adapters;
import com.velmetia.obf.resources.SourceSelector;
import com.velmetia.obf.roundtrip.RoundTripManager;
import com.velmetia.emf.util.BundleJob;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Package;

public class ReparseAllHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		final List<IFile> files = SelectionUtil.getSelectedFiles(event);
		BundleJob job = new BundleJob(ContributionRegistry.getDefault(), "Reparsing all files") {
			@Override protected IStatus run(IProgressMonitor monitor) {
				return reparseFiles(files, monitor);
			};
		};
		job.schedule();
		
		return null;
	}

	private IStatus reparseFiles(List<IFile> files, IProgressMonitor monitor) {
		// The linked map keeps models in selection order; if two files yield the same model
		// object, the later entry replaces the earlier one.
		Map<Package, List<FileModel>> model2files = new LinkedHashMap<Package, List<FileModel>>();
		
		for (IFile file : files) {
			Package model = SelectionUtil.loadModel(file, monitor);
			if (model != null) {
				Collection<FileModel> adapter = RoundTripManager.getDefault().getFileTracker().getFiles(model);

				Collection<FileModel> newFiles;
				try {
					if (ContributionRegistry.getDefault().getPreferences(model).getBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerNewFiles", false)) {
						// update all files (even not previously known)
						Collection<FileModel> files2 = ProjectFiles.getSourceFiles(model);
						// The linked set drops duplicates and keeps order, and removing the
						// tracked files leaves only new sources, e.g. project sources A, B, C with
						// A tracked give B and C.
						newFiles = new LinkedHashSet<FileModel>(SourceSelector.selectSources(files2, true));
						newFiles.removeAll(adapter);
					} else {
						newFiles = Collections.emptyList();
					}
				} catch (CoreException ex) {
					// A CoreException stops the whole run, and models gathered so far are not
					// reparsed.
					return ex.getStatus();
				}
				
				List<FileModel> all = Lists.toList(Adapters.concat(adapter, newFiles));
				// Models with no files at all are left out; with no models left, the job ends with
				// OK without running an operation.
				if (!all.isEmpty()) {
					model2files.put(model, all);
				}
			}
		}
	
		if (model2files.isEmpty()) return Status.OK_STATUS;
		try {
			Operation.Composite command = ReparseOperations.createReparse(model2files);
			return OperationService.getInstance().execute(command, monitor, ErrorReporter.create());
		} catch (OperationService.OperationException ex) {
			return ex.getStatus();
		}
	}
}
