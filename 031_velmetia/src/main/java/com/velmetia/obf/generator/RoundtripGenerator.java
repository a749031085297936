package com.velmetia.obf.generator;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.codegen.oaw.extensions.PluginResourceManager;
import com.velmetia.obf.cache.ModelCacheHolder;
import com.velmetia.obf.common.GeneratorRegistry;
import com.velmetia.obf.common.Task;
import com.velmetia.obf.core.GeneratedFile;
import com.velmetia.obf.core.GenerationSession;
import com.velmetia.obf.core.GeneratorBase;
import com.velmetia.obf.core.ModelTarget;
import com.velmetia.obf.core.ServiceLocator;
import com.velmetia.obf.exceptions.LicenseException;
import com.velmetia.obf.files.FileSink;
import com.velmetia.obf.index.ModelIndex;
import com.velmetia.obf.jobs.JobRunner;
import com.velmetia.obf.license.LicenseRegistry;
import com.velmetia.obf.logging.Logger;
import com.velmetia.obf.messages.GenerationMessage;
import com.velmetia.obf.output.OutputListener;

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

/**
 * Runs the registered generators for a model target; all entry points except generateToString need
 * the roundtrip license feature.
 */
public class RoundtripGenerator extends GeneratorBase {

	private static final String FEATURE = "de.ixveza.feature.roundtrip";

	private final class GenerateTask extends Task<List<GeneratedFile>> {
		private final ModelTarget target;
		private final OutputListener listener;
		private final IProgressMonitor monitor;
		private final Logger config;

		private GenerateTask(ModelTarget target, OutputListener listener,
				IProgressMonitor monitor, Logger config) {
			this.target = target;
			this.listener = listener;
			this.monitor = monitor;
			this.config = config;
		}

		@Override
		public List<GeneratedFile> computeResult() {
			// Initial progress total is the number of session targets for the element;
			// runGenerators later resets the remaining work from the model index.
			int size = ServiceLocator.getInstance().getSession()
					.getTargets(target.getElement()).size();
			SubMonitor subMon = SubMonitor.convert(monitor, size);
			List<GeneratedFile> result = runTimed(target, listener, subMon,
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
	public List<GeneratedFile> generate(Package owner, FileSink sink, ModelTarget files, IProgressMonitor subMon, Logger config) throws CoreException {
		// Without the feature the LicenseException is thrown wrapped in an unchecked
		// IllegalStateException, so callers need not declare it.
		if (!LicenseRegistry.getInstance().getLicenseManager().hasFeature(FEATURE))
			throw new IllegalStateException(new LicenseException("No license for UML Lab's Code Generation available."));
		GenerationSession session = ServiceLocator.getInstance().getSession();
		
		// The session is prepared before generation and only stored afterwards if the run was not
		// cancelled.
		session.prepare(owner, true);
		
		OutputListener saveOnCloseHandler = new SaveOnCloseHandler(sink, subMon, config);
		GenerateTask generateTask = new GenerateTask(files, saveOnCloseHandler, subMon, config);
		// The cast relies on the job result being the list returned by GenerateTask.computeResult.
		List<GeneratedFile> result = (List<GeneratedFile>) JobRunner.run(generateTask).getResult();
		
		// On cancellation nothing is stored in the session and the caller gets an empty list.
		if (subMon != null && subMon.isCanceled())
			return Collections.emptyList();
		
		session.store(owner, true, result);
		return result;
	}
	
	/**
	 * Does not store the result, only returns it.
	 */
	@SuppressWarnings("nls")
	public List<GeneratedFile> reverseEngineer(Package owner, final Set<IFile> files, IProgressMonitor subMon, Logger config) {
		if (!LicenseRegistry.getInstance().getLicenseManager().hasFeature(FEATURE))
			throw new IllegalStateException(new LicenseException("No license for Reverse Engineering available."));
		
		// Only files in the given set may be opened, and a null set allows all. hasVeto always
		// returns true, so nothing is written through this listener.
		OutputListener listener = new OutputListener() {
			
			@Override
			public boolean hasVetoBeforeOpen(FileHandle handle) {
				if (files == null)
					return false;
				
				IFile file = getFile(handle);
				// With a file set given, a handle that maps to no workspace file is vetoed.
				if (file == null)
					return true;
				
				return !files.contains(file);
			}
			
			@Override
			public boolean hasVeto(FileHandle handle) {
				return true;
			}
		};
		
		return runTimed(new ModelTarget(owner, true, null), listener, subMon, config);
	}
	
	@SuppressWarnings("nls")
	public String generateToString(Element e, String templateName, String from,
			IProgressMonitor monitor, Logger config) {
		// The one-element array lets the anonymous listener hand the buffer back. It stays null if
		// no handle is closed, and the last closed handle wins.
		final String[] result = new String[1];
		OutputListener listener = new OutputListener() {
			
			@Override
			public boolean hasVeto(FileHandle handle) {
				result[0] = handle.getBuffer().toString();
				return true;
			}
		};
		GeneratorCore generator = OawPlugin.getInstance().getCore();
		Map<String, Object> outputs = Collections.<String, Object>singletonMap("buffer", listener);
		ModelTarget target = new ModelTarget(e, false, null);
		generator.generate(templateName, from, target, outputs, monitor, config);
		return result[0];
	}

	private List<GeneratedFile> runTimed(final ModelTarget target, OutputListener listener,
			IProgressMonitor monitor, Logger config) {
		long startTime = System.currentTimeMillis();

		List<GeneratedFile> result = runGenerators(target, listener, monitor,
				config);

		long endTime = System.currentTimeMillis();

		final long elapsed = endTime - startTime;
		
		config.log(GenerationMessage.ROUNDTRIP_TIME, new Object[]{elapsed});
		// A cancelled run yields null from runGenerators and becomes an empty list here. The
		// elapsed time is logged in either case.
		return result != null ? result : Collections.<GeneratedFile>emptyList();
	}

	private List<GeneratedFile> runGenerators(final ModelTarget target,
			OutputListener listener, IProgressMonitor monitor, Logger config) {
		
		Set<String> files = GeneratorRegistry.getInstance().getGeneratorNames(target.getElement());
		// When no generator is registered for the element, "java" is used as the only generator.
		if (files.isEmpty())
			files.add("java");
		
		Map<String, Object> outputs;
		if (listener != null) {
			outputs = Collections.<String, Object>singletonMap(GeneratorCore.OUTPUT_LISTENER, listener);
		} else {
			outputs = Collections.<String, Object>emptyMap();
		}

		final ModelIndex index = ServiceLocator.getInstance().getSession()
		.getModelIndex(target.getElement());
		// Only a SubMonitor can have its remaining work reset. An empty index still gets 100 ticks
		// so the total is never zero.
		if (monitor instanceof SubMonitor) {
			int totalWork = index.getEntries().size();
			((SubMonitor) monitor).setWorkRemaining(totalWork == 0 ? 100
					: totalWork);
		}

		GeneratorCore generator = OawPlugin.getInstance().getCore();
		PluginResourceManager resources = generator.getOawExtensions();
		List<GeneratedFile> result = new ArrayList<GeneratedFile>();
		for (String from : files) {
			String templateName = resources.getEntryTemplate(from);
			// Generators without an entry template are skipped without notice.
			if (templateName != null)
				result.add(generator.generate(templateName, from, target, outputs, monitor, config));
		}
		
		// Now that we finished generation in this stage we clear the caches.
		clearModelCaches();
		// Caches are cleared before the cancel check, so a cancelled run also clears them. The
		// monitor must not be null here.
		if (monitor.isCanceled())
			return null;
		
		return result;
	}
	
	public void clearModelCaches() {
		ModelCacheHolder.getInstance().getCache().clearCaches();
	}
}
