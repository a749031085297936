/*
 * Runs the Xpand entry templates for a UML package's target languages. Each generated file goes to
 * an outlet callback, which decides what becomes of its content. generateModels checks the
 * license, fires pre-generate on the code writing manager and runs a GenerateTask through
 * TransactionUtils. That task uses a SaveOnCloseHandler feeding the DifferenceManager, and
 * post-generate fires unless the run was cancelled. generateFiles uses a callback that vetoes
 * every write, so results are only returned, and generateText captures one template's buffer as a
 * string. Both package-level entry points go through runTimed, which logs elapsed time, and
 * runGenerators, which clears the UML cache after each run.
 */
package com.velmetia.obf.generator;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.codegen.oaw.extensions.PluginResourceManager;
import com.velmetia.obf.xpand.XpandEngine;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.emf.util.SafeRunnable;
import com.velmetia.obf.codegen.core.GenerationResult;
import com.velmetia.obf.codegen.core.CodeWritingManager;
import com.velmetia.obf.codegen.core.AbstractCodeGenerator;
import com.velmetia.obf.codegen.core.GenerationTarget;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.licensing.error.LicenseException;
import com.velmetia.obf.diff.DifferenceManager;
import com.velmetia.obf.mapping.CodeModelMapping;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.codegen.oaw.GeneratorMessage;
import com.velmetia.obf.outlet.OutletCallback;

import org.eclipse.uml2.common.util.CacheAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.xpand2.output.FileHandle;

public class RoundtripGenerator extends AbstractCodeGenerator {

	/**
	 * License scope that both generateModels and generateFiles check before doing any work.
	 */
	private static final LicenseScope FEATURE = LicenseScope.FORWARD_ENGINEERING_XPAND;

	/**
	 * Wraps a package run as a result-returning runnable, so generateModels can execute it through
	 * TransactionUtils.executeResult and read the list back.
	 */
	private final class GenerateTask extends SafeRunnable.ResultRunnable<Object> {
		private final GenerationTarget target;
		private final OutletCallback listener;
		private final IProgressMonitor monitor;
		private final ErrorReporter config;

		private GenerateTask(GenerationTarget target, OutletCallback listener,
				IProgressMonitor monitor, ErrorReporter config) {
			this.target = target;
			this.listener = listener;
			this.monitor = monitor;
			this.config = config;
		}

		public List<GenerationResult> computeResult() {
			// The initial work budget is the number of files the code writing manager knows for
			// the package. The target element must be a Package or the cast fails with
			// ClassCastException.
			int size = CodegenPlugin.getDefault().getCodeWritingManager()
					.getFiles((Package) target.getElement()).size();
			SubMonitor subMon = SubMonitor.convert(monitor, size);
			// runGenerators later resets this SubMonitor's remaining work to the mapping's stamp
			// count, so this size only holds until generation starts.
			List<GenerationResult> result = runTimed(target, listener, subMon,
					config);
			return result;
		}

		@Override
		public Object calculate() {
			return computeResult();
		}
	}

	/**
	 * Stores the result in the session.
	 */
	@SuppressWarnings("unchecked")
	public List<GenerationResult> generateModels(Package owner, DifferenceManager sink, GenerationTarget files, IProgressMonitor subMon, ErrorReporter config) throws CoreException {
		// Without the license the call fails with an IllegalStateException wrapping a
		// LicenseException, before any listener is notified.
		if (!UmlLabPlugin.getInstance().getSharedState().isLicensed(FEATURE))
			throw new IllegalStateException(new LicenseException("No license for UML Lab's Code Generation available."));
		CodeWritingManager session = CodegenPlugin.getDefault().getCodeWritingManager();
		
		// Pre-generate is fired before the transaction, and post-generate is paired with it below
		// only when the run is not cancelled.
		session.firePreGenerate(owner, true);
		
		// Files the sink excludes are vetoed before opening, and every closed buffer is handed to
		// sink.checkFile instead of being written.
		OutletCallback saveOnCloseHandler = new SaveOnCloseHandler(sink, subMon, config);
		GenerateTask generateTask = new GenerateTask(files, saveOnCloseHandler, subMon, config);
		// The runnable's result is typed Object, hence the unchecked cast.
		List<GenerationResult> result = (List<GenerationResult>) TransactionUtils.executeResult(generateTask).getResult();
		
		// On cancellation the results are dropped and post-generate listeners are never told.
		// runGenerators already returns null in that case, and runTimed turns that into an empty
		// list.
		if (subMon != null && subMon.isCanceled())
			return Collections.emptyList();
		
		session.firePostGenerate(owner, true, result);
		return result;
	}
	
	/**
	 * Does not store the result, only returns it.
	 */
	@SuppressWarnings("nls")
	public List<GenerationResult> generateFiles(Package owner, final Set<IFile> files, IProgressMonitor subMon, ErrorReporter config) {
		if (!UmlLabPlugin.getInstance().getSharedState().isLicensed(FEATURE))
			throw new IllegalStateException(new LicenseException("No license for Reverse Engineering available."));
		
		// With a null set no file is vetoed before opening. Otherwise only files in the set are
		// opened, and a handle with no workspace file is vetoed.
		OutletCallback listener = new OutletCallback() {
			
			@Override
			public boolean hasVetoBeforeOpen(FileHandle handle) {
				if (files == null)
					return false;
				
				IFile file = getFile(handle);
				if (file == null)
					return true;
				
				return !files.contains(file);
			}
			
			@Override
			public boolean hasVeto(FileHandle handle) {
				// Always vetoing means nothing is written, and the outcome is seen only in the
				// returned results. Unlike generateModels, no pre- or post-generate events fire
				// and no transaction is used.
				return true;
			}
		};
		
		return runTimed(new GenerationTarget(owner, true, null), listener, subMon, config);
	}
	
	@SuppressWarnings("nls")
	public String generateText(Element e, String templateName, String from,
			IProgressMonitor monitor, ErrorReporter config) {
		// A one-element array lets the anonymous listener hand the buffer back, because captured
		// locals must be effectively final.
		final String[] result = new String[1];
		OutletCallback listener = new OutletCallback() {
			
			@Override
			public boolean hasVeto(FileHandle handle) {
				// If the template closes several files on this outlet, the last buffer wins. If it
				// closes none, the method returns null.
				result[0] = handle.getBuffer().toString();
				return true;
			}
		};
		XpandEngine generator = OawPlugin.getInstance().getCore();
		// Only the outlet named "buffer" is observed, so the template has to write to that outlet
		// for any text to come back.
		Map<String, OutletCallback> outputs = Collections.<String, OutletCallback>singletonMap("buffer", listener);
		GenerationTarget target = new GenerationTarget(e, false, null);
		// Calls the engine directly, skipping runTimed, so no time is logged and the UML cache is
		// not cleared.
		generator.generate(templateName, from, target, outputs, monitor, config);
		return result[0];
	}

	private List<GenerationResult> runTimed(final GenerationTarget target, OutletCallback listener,
			IProgressMonitor monitor, ErrorReporter config) {
		// Wall-clock timing around the whole run. For example, a start of 1000 and an end of 1450
		// logs 450 as ROUNDTRIP_TIME.
		long startTime = System.currentTimeMillis();

		List<GenerationResult> result = runGenerators(target, listener, monitor,
				config);

		long endTime = System.currentTimeMillis();

		final long elapsed = endTime - startTime;
		
		config.log(GeneratorMessage.ROUNDTRIP_TIME, new Object[]{elapsed});
		// A null from a cancelled run becomes an empty list, so callers never receive null.
		return result != null ? result : Collections.<GenerationResult>emptyList();
	}

	private List<GenerationResult> runGenerators(final GenerationTarget target,
			OutletCallback listener, IProgressMonitor monitor, ErrorReporter config) {
		
		// A package with no target languages configured is generated as "java" only.
		Set<String> files = UmlLabUtil.getInstance().getTargetLanguages((Package) target.getElement());
		if (files.isEmpty())
			files.add("java");
		
		Map<String, OutletCallback> outputs;
		// The listener is registered only for the default outlet, and with a null listener no
		// outlet gets a callback.
		if (listener != null) {
			outputs = Collections.<String, OutletCallback>singletonMap(XpandEngine.DEFAULT_OUTLET_NAME, listener);
		} else {
			outputs = Collections.<String, OutletCallback>emptyMap();
		}

		final CodeModelMapping index = CodegenPlugin.getDefault().getCodeWritingManager()
		.getInfos((Package) target.getElement());
		// Each stamp in the mapping is one unit of work. With zero stamps the budget falls back to
		// 100, so the monitor still has work to report. For example, 12 stamps gives 12 units.
		if (monitor instanceof SubMonitor) {
			int totalWork = index.getStamps().size();
			((SubMonitor) monitor).setWorkRemaining(totalWork == 0 ? 100
					: totalWork);
		}

		XpandEngine generator = OawPlugin.getInstance().getCore();
		PluginResourceManager resources = generator.getResourceManager();
		List<GenerationResult> result = new ArrayList<GenerationResult>();
		// Languages whose entry template is null are skipped, so the list can hold fewer results
		// than there are languages.
		for (String from : files) {
			String templateName = resources.getEntryTemplate(from);
			if (templateName != null)
				result.add(generator.generate(templateName, from, target, outputs, monitor, config));
		}
		
		// Now that we finished generation in this stage we clear the caches.
		cleanup();
		// The cache is cleared before the cancel check, so it is cleared even for a cancelled run.
		if (monitor.isCanceled())
			return null;
		
		return result;
	}
	
	/**
	 * Drops all values cached by the UML2 CacheAdapter, which runGenerators does after each
	 * package run.
	 */
	public void cleanup() {
		CacheAdapter.getInstance().clear();
	}
}
