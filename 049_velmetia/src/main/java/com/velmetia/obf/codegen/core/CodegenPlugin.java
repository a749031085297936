/*
 * OSGi plugin class that holds the code generation services, most of them created lazily and
 * cached. start records the instance for getDefault and registers a TypeChangeListener. stop
 * clears the instance and most cached services, so they are looked up afresh on the next use. The
 * round-trip generator, code-writing listeners, template update provider, editor handler and
 * strategy factories, and code beautifiers come from extension points through ExtensionLoader. The
 * helpers are created directly on first use. generate delegates template updating to the template
 * update provider under a child error reporter.
 */
package com.velmetia.obf.codegen.core;

import com.velmetia.codegen.util.EnumNestedClassifiers;
import com.velmetia.obf.codegen.FragmentCountProvider;
import com.velmetia.codegen.util.ImportAccessor;
import com.velmetia.codegen.util.MemberFragmentTupleAccessor;
import com.velmetia.codegen.util.PatchStereotypeHelper;
import com.velmetia.obf.codegen.CodeGeneratorDescriptor;
import com.velmetia.obf.codegen.CodeGenPlugin;
import com.velmetia.obf.codegen.CodeGenSettings;
import com.velmetia.codegen.filter.FileGenerator;
import com.velmetia.obf.layout.LayoutAdapter;
import com.velmetia.obf.layout.LayoutAdapterFactory;
import com.velmetia.obf.layout.LayoutHandler;
import com.velmetia.obf.layout.LayoutProvider;
import com.velmetia.obf.layout.TypeChangeListener;
import com.velmetia.codegen.observed.ObservedFolders;
import com.velmetia.patches.ApplyChangesCommand;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.resources.ResourceListener;
import com.velmetia.codegen.roundtrip.GenerationStrategy;
import com.velmetia.codegen.roundtrip.NonInteractiveGenerationStrategy;
import com.velmetia.codegen.roundtrip.StrategyProvider;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.emf.util.ExtensionLoader;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.osgi.framework.BundleContext;

public class CodegenPlugin extends Plugin {

	/**
	 * Used in statuses and log entries, and as the key for the state location where the stored
	 * infos live.
	 */
	public static final String PLUGIN_ID = "com.velmetia.codegen";

	/**
	 * The volatile fields are read and written without locks; only the template update provider's
	 * getter synchronises.
	 */
	private volatile AbstractCodeGenerator generator;

	private volatile CodeWritingManager codeWritingManager;

	private volatile ObservedFolders generatorRegistry;

	private volatile ApplyChangesCommand.ListenerProvider editorHandlerFactory;

	private volatile StrategyProvider frontendFactory;

	/**
	 * Not reset in stop, so a loaded provider is kept across stop and start of this object.
	 */
	private FragmentCountProvider fragmentCountProvider;

	private volatile TemplateUpdateProvider templateUpdateProvider;

	private LayoutProvider<?> resourceHandler;

	private MemberFragmentTupleAccessor generationHelper;

	private PatchStereotypeHelper resourceHelper;

	private EnumNestedClassifiers pathHelper;

	private ImportAccessor elementHelper;

	private ResourceListener propertyHolder;

	/**
	 * Set in start and cleared in stop; getDefault returns null before start and after stop.
	 */
	private static CodegenPlugin instance;

	public CodegenPlugin() {}

	/**
	 * A null context is accepted: super.start is skipped, but the instance and listener are still
	 * set up.
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		if (context != null) {
			super.start(context);
		}
		instance = this;
		UmlLabUtil.getInstance().addListener(new TypeChangeListener());
	}

	public static CodegenPlugin getDefault() {
		return instance;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		instance = null;
		generator = null;
		codeWritingManager = null;
		generatorRegistry = null;
		generationHelper = null;
		templateUpdateProvider = null;
		propertyHolder = null;
		resourceHandler = null;
		editorHandlerFactory = null;
		frontendFactory = null;
		if (context != null) {
			super.stop(context);
		}
	}

	/**
	 * True only when the package's configured generator is an AbstractCodeGenerator; a null
	 * generator gives false.
	 */
	public boolean isGeneratorPackage(org.eclipse.uml2.uml.Package p) {

		if (CodeGenSettings.getGenerator(p) instanceof AbstractCodeGenerator) {
			return true;
		}

		return false;
	}

	/**
	 * Listeners from the informationRestoredListener extension point are attached only when the
	 * manager is first created; later calls return that same manager until stop clears it.
	 */
	public CodeWritingManager getCodeWritingManager() {
		if (codeWritingManager == null) {
			codeWritingManager = new CodeWritingManager();

			List<CodeWritingManager.CodeWritingListener> listeners = ExtensionLoader
					.listExtensions("com.velmetia.codegen.informationRestoredListener",
							CodeWritingManager.CodeWritingListener.class);

			for (CodeWritingManager.CodeWritingListener codeWritingListener : listeners) {
				codeWritingManager.addCodeWritingListener(codeWritingListener);
			}
		}

		return codeWritingManager;
	}

	public AbstractCodeGenerator getGenerator() {
		// Every enabled entry that is a round-trip generator is assigned in turn, so the last one in
		// the list wins; another code generator (the Ecore export) generates no files for the round
		// trip. If none is enabled the field stays null and the lookup runs again on the next call.
		if (generator == null) {

			List<CodeGeneratorDescriptor> extensionPoints = CodeGenPlugin
					.getInstance().getCodeGenerators(false);

			for (CodeGeneratorDescriptor extensionPoint : extensionPoints) {

				// getGenerator is only asked of descriptors whose usage is allowed.
				if (extensionPoint.isUsageAllowed() && extensionPoint.getGenerator() instanceof AbstractCodeGenerator) {
					generator = (AbstractCodeGenerator) extensionPoint
							.getGenerator();
				}
			}
		}

		return generator;
	}

	/**
	 * If the loader returns null, nothing is cached and the lookup repeats on the next call.
	 */
	public FragmentCountProvider getFragmentCountProvider() {
		if (fragmentCountProvider == null) {
			fragmentCountProvider = ExtensionLoader
					.loadExtension("com.velmetia.codegen.fragmentCountProvider",
							FragmentCountProvider.class);
		}
		return fragmentCountProvider;
	}

	/**
	 * Double-checked locking on this: the volatile field is read outside the lock and again
	 * inside, so only one thread loads the provider while the field is null. A null load result is
	 * tried again on the next call.
	 */
	public TemplateUpdateProvider getTemplateUpdateProvider() {

		TemplateUpdateProvider provider = templateUpdateProvider;

		if (provider == null) {
			synchronized (this) {
				provider = templateUpdateProvider;
				if (provider == null) {
					templateUpdateProvider = provider = ExtensionLoader
							.loadExtension("com.velmetia.codegen.templateUpdateProvider",
									TemplateUpdateProvider.class);
				}
			}

		}
		return provider;

	}

	/**
	 * Asks the layout adapter factory for a LayoutHandler adapter on the object's resource and
	 * returns null when there is none; object must be non-null, since eResource is called on it.
	 */
	public LayoutHandler<?> getGeneratorFor(EObject object) {

		Resource eResource = object.eResource();
		LayoutAdapter adapter = LayoutAdapterFactory
				.getInstance().adaptLayout(eResource, LayoutHandler.class);

		if (adapter != null) {
			return (LayoutHandler<?>) adapter.getValue();
		}

		return null;
	}

	/**
	 * Set only from outside and cleared in stop; nothing here creates it.
	 */
	public LayoutProvider<?> getResourceHandler() {
		return resourceHandler;
	}

	public void setResourceHandler(LayoutProvider<?> resourceHandler) {
		this.resourceHandler = resourceHandler;
	}

	public void generate(final ErrorReporter reporter,
			IProgressMonitor monitor) {
		generate(reporter, monitor, null);
	}

	/**
	 * Progress is sized by UPDATE_WORK. The provider's status is merged with what the child
	 * reporter collected and logged to the caller's reporter. A provider must be registered, since
	 * the result of getTemplateUpdateProvider is called directly.
	 */
	public void generate(final ErrorReporter reporter,
			IProgressMonitor monitor, List<IFile> files) {

		final ErrorReporter childReporter = ErrorReporter.createChild(reporter);

		SubMonitor progress = SubMonitor.convert(monitor,
				TemplateUpdateProvider.UPDATE_WORK);

		TemplateUpdateProvider templateUpdateProvider = getTemplateUpdateProvider();
		// false is the skipValidation argument, so validation runs; a null files list from the
		// overload above is passed through as is.
		IStatus lastStatus = templateUpdateProvider.updateTemplates(false, files,
				childReporter, progress);

		reporter.log(childReporter.merge(lastStatus));
	}

	/**
	 * Created on first use and dropped in stop, unlike the three helpers below, which stay once
	 * created.
	 */
	public MemberFragmentTupleAccessor getGenerationHelper() {
		if (generationHelper == null) {
			generationHelper = new MemberFragmentTupleAccessor();
		}
		return generationHelper;
	}

	public PatchStereotypeHelper getResourceHelper() {
		if (resourceHelper == null) {
			resourceHelper = new PatchStereotypeHelper();
		}
		return resourceHelper;
	}

	public EnumNestedClassifiers getPathHelper() {
		if (pathHelper == null) {
			pathHelper = new EnumNestedClassifiers();
		}
		return pathHelper;
	}

	public ImportAccessor getElementHelper() {
		if (elementHelper == null) {
			elementHelper = new ImportAccessor();
		}
		return elementHelper;
	}

	/**
	 * Returns null until setPropertyHolder is called, and again after stop.
	 */
	public ResourceListener getPropertyHolder() {
		return propertyHolder;
	}

	public void setPropertyHolder(ResourceListener propertyHolder) {
		this.propertyHolder = propertyHolder;
	}

	/**
	 * Created on first call and cleared by stop.
	 */
	public ObservedFolders getGenerationRegistry() {

		if (this.generatorRegistry == null) {
			generatorRegistry = new ObservedFolders();
		}

		return generatorRegistry;

	}

	/**
	 * The factory is loaded only while the field is null; the callback is requested from it on
	 * every call, and null is returned when no factory is available.
	 */
	public ApplyChangesCommand.ChangeListener getEditorHandler() {

		if (editorHandlerFactory == null) {

			editorHandlerFactory = ExtensionLoader
					.loadExtension("com.velmetia.codegen.codegenEditorHandlerFactory",
							ApplyChangesCommand.ListenerProvider.class);

		}

		if (editorHandlerFactory != null) {
			return editorHandlerFactory.getCallback();
		}

		return null;
	}

	/**
	 * A factory given through setFrontendFactory is used without loading. With no factory loaded
	 * or set, a NonInteractiveGenerationStrategy is returned.
	 */
	public GenerationStrategy getFrontend() {

		if (frontendFactory == null) {

			frontendFactory = ExtensionLoader
					.loadExtension("com.velmetia.codegen.codeGeneratorFrontendFactory",
							StrategyProvider.class);

		}

		if (frontendFactory != null) {
			return frontendFactory.getStrategy();
		}

		return new NonInteractiveGenerationStrategy();
	}

	public void setFrontendFactory(StrategyProvider frontendFactory) {
		this.frontendFactory = frontendFactory;
	}

	/**
	 * Not cached: the extension point is read on each call.
	 */
	public List<FileGenerator> getCodeBeautifiers() {

		return ExtensionLoader.listExtensions(
				"com.velmetia.codegen.codeBeautifier", FileGenerator.class);
	}

}
