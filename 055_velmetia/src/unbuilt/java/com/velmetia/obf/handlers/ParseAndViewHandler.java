/*
 * Parses the first selected file or Java element and shows the parse result in a viewer.
 * Everything, including reading the selection, runs in one user job. The file is adapted to a
 * SourceFile and the round-trip manager is initialized. The parser then fills a fresh search
 * result with detailed tracing switched on, and the result viewer opens with the parser service's
 * context.
 */
package com.velmetia.obf.handlers;

import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.context.ParserContext;
import com.velmetia.obf.core.ContributionRegistry;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.logging.LogSettings;
import com.velmetia.obf.parsing.ParseTree;
import com.velmetia.obf.parsing.SearchResult;
import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.obf.roundtrip.RoundTripManager;
import com.velmetia.obf.sources.SourceFile;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.viewer.ResultViewer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class ParseAndViewHandler extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {

		BundleJob job = new BundleJob(ReversePlugin.getDefault(), "Invoke Parser and Display Result Viewer") {

			@Override protected IStatus run(IProgressMonitor monitor) {

				SourceFile source = adaptSelection(event);
				// A selection that cannot be adapted ends the job with an ERROR status rather than
				// an exception.
				if (source == null) return new Status(Status.ERROR, "com.velmetia.codegen.reverse.ui", "Cannot adapt to IFile/IClassFile");

				RoundTripManager.getDefault().initialize(ErrorReporter.create(), null);

				// parse the selected file
				ParseTree result = new SearchResult(false, true);
				ContributionRegistry mgr = ContributionRegistry.getDefault();
				result.configure(mgr.getSettings());
				
				// Tracing is turned off in finally, so a failing parse does not leave it enabled.
				ErrorReporter.setTracing(true);
				try {
					mgr.getParserService().parse(result, source, null, ErrorReporter.withLevel(LogSettings.Level.DETAILED));
				} finally {
					ErrorReporter.setTracing(false);
				}

				showResultViewer(result);
				return Status.OK_STATUS;
			};
		};
		// A user job, which the platform reports to the user rather than running silently.
		job.setUser(true);
		job.schedule();
		
		return null;
	}

	private SourceFile adaptSelection(ExecutionEvent event) {
		// Only a structured selection is used, and only its first element.
		if (!(HandlerUtil.getCurrentSelection(event) instanceof IStructuredSelection)) return null;
		IStructuredSelection selection = (IStructuredSelection)HandlerUtil.getCurrentSelection(event);
		Object sel = selection.getFirstElement();
		
		// A direct adaptation is tried first; for Java elements that do not adapt themselves,
		// their underlying resource is adapted instead.
		FileModel adapter = (FileModel)AdapterUtil.getAdapter(sel, FileModel.class);
		if (adapter == null) {
			if (sel instanceof IJavaElement) {
				adapter = (FileModel)AdapterUtil.getAdapter(((IJavaElement)sel).getResource(), FileModel.class);
			}
		}
		if (adapter != null) {
			try {
				return new SourceFile(adapter);
			} catch (FileModel.ResourceReadException ex) {
				throw new com.velmetia.obf.errors.ReverseException("Error reading file contents.", ex);
			}
		}
		return null;
	}

	private void showResultViewer(ParseTree result) {
		ParserContext ctx = ContributionRegistry.getDefault().getParserService().getContext();
		new ResultViewer(result, ctx, false).show();
	}
}
