package com.velmetia.adapters;

import com.velmetia.layout.CodeDetailsFiles;
import com.velmetia.layout.LayoutSaveCommand;
import com.velmetia.layout.RestoreLayoutCommand;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.umllab.operation.OperationExecutor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.uml2.uml.Package;

/**
 * Keeps the code layout of a package across a reload of the templates: the layout is stored in
 * the package's layout file before the reload and restored from it afterwards.
 */
public class RoundtripLayoutHandler {

	/**
	 * Stores the layout of the package in its layout file. A package without a layout file stores
	 * nothing; a failure is reported.
	 */
	public void reverseRoundtrip(Package p) {
		final URI uri = CodeDetailsFiles.getLayoutURI(p);
		if (uri == null) {
			return;
		}
		try {
			OperationExecutor.getInstance().executeOperation(new LayoutSaveCommand.SaveParams(uri, p), null);
		} catch (OperationExecutor.OperationException e) {
			ErrorReporter.getInstance().add(e.getStatus());
		}
	}

	/**
	 * Restores the layout of the package from its layout file, or, with fromCodeDetails, from its
	 * code details file. With copyCodeDetails the layout file is copied into the code details file
	 * afterwards. A failure is reported.
	 */
	public void restoreLayout(Package p, boolean fromCodeDetails, boolean copyCodeDetails, ErrorReporter reporter,
			IProgressMonitor monitor) {
		URI uri = CodeDetailsFiles.getLayoutURI(p);
		if (fromCodeDetails) {
			final IFile file = CodeDetailsFiles.getCodeDetailsFile(p);
			uri = (file == null || file.getLocation() == null) ? null
					: URI.createFileURI(file.getLocation().toFile().getAbsolutePath());
		}
		if (uri == null) {
			return;
		}
		try {
			OperationExecutor.getInstance().executeOperation(new RestoreLayoutCommand.RestoreLayoutRequest(uri, p), monitor);
		} catch (OperationExecutor.OperationException e) {
			reporter.report(ErrorCode.ErrorCategory.ERROR, e.getMessage(), e);
		}
		if (copyCodeDetails) {
			CodeDetailsFiles.copyCodeLayout(p);
		}
	}
}
