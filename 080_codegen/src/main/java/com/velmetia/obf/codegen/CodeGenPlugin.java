/*
 * Bundle activator for code generation that keeps one static instance and three lazily built
 * caches: layered preferences, the on-save listener, and the generator descriptors read from the
 * extension registry. start publishes the instance, and stop clears it together with every cache,
 * so the next access after a restart rebuilds them. getPreferencesFor stacks resource, project,
 * instance and default preferences in that order. getCodeGenerators turns each contributed
 * configuration element into a CodeGeneratorDescriptor and logs malformed or conflicting
 * contributions rather than failing.
 */
package com.velmetia.obf.codegen;

import com.velmetia.obf.codegen.CodeOnSaveHandler.CodeOnSaveListener;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.emf.util.ExtensionLoader;
import com.velmetia.obf.preferences.ChainedPreferences;
import com.velmetia.obf.preferences.ModelScopeContext;
import com.velmetia.obf.problem.ResourceUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.uml2.uml.Package;
import org.osgi.framework.BundleContext;

public class CodeGenPlugin extends Plugin {
	
	/**
	 * Also serves as the preference node name in every scope read here, and as the prefix of the
	 * settings keys built in CodeGenSettings.
	 */
	public static final String PLUGIN_ID = "com.velmetia.codegen.common";
    
	/**
	 * Still needed so CodeGenSettings can find annotations stored under the old namespace and
	 * migrate them.
	 */
	@Deprecated
    public static final String LEGACY_NAMESPACE_URI = "http://www.vendor.example/umllab/codegen/";
    
    /**
     * Namespace CodeGenSettings uses when reading and writing package annotations such as the code
     * generator id and codegen directory.
     */
    public static final String NAMESPACE_URI = "http://ns.vendor.example/umllab/codegen";

    private static CodeGenPlugin instance;

    /**
     * These caches are volatile so a value built on one thread is visible to others; stop resets
     * them to null so they are rebuilt on next use.
     */
    private volatile IEclipsePreferences preferences;
    
    private volatile CodeOnSaveListener codeOnSaveListener;
    
    private volatile List<CodeGeneratorDescriptor> codeGenerators;
    
	@Override
	public void start(BundleContext context) throws Exception {
		// A null context is accepted: the framework start is skipped, but the instance is still
		// published.
		if (context != null) {
			super.start(context);
		}
		instance = this;
	}

    public static CodeGenPlugin getInstance() {
        return instance;
    }
    
    @Override
    public void stop(BundleContext context) throws Exception {
        instance = null;
        preferences = null;
        codeOnSaveListener = null;
        codeGenerators = null;
		if (context != null) {
			super.stop(context);
		}
    }

    /**
     * Built once; legacy migration runs before the instance node is read, so a legacy true value
     * that was moved is already visible under the new key.
     */
    private IEclipsePreferences getMergedPreferences() {
        if (preferences == null) {
        	// migrate settings
        	CodeGenSettings.migrateLegacySettings();
        	
        	// instance scope
            IEclipsePreferences instancePreferences = new InstanceScope().getNode(PLUGIN_ID);
            
            // default scope
            IEclipsePreferences defaultPreferences = new DefaultScope().getNode(PLUGIN_ID);
            
            //compose
            preferences = new ChainedPreferences(new IEclipsePreferences[] { instancePreferences, defaultPreferences });
        }
        return preferences;
    }
    
    /**
     * For a package stored in a workspace file inside a project, the chain is resource, project,
     * instance, default; a null package or one with no workspace file gets only instance and
     * default.
     */
    public IEclipsePreferences getPreferencesFor(Package p) {
    	
    	// p == null: return the merged instance and default preferences
    	if (p == null) {
    		return getMergedPreferences();
    	}
    	
    	// add project and resource preferences to the mix
        final IEclipsePreferences preferences = getMergedPreferences();
        IFile resource = ResourceUtils.getFileOf(p.eResource());
        if (resource != null) {
            final IEclipsePreferences resourcePreferences = new ModelScopeContext(resource).getNode(PLUGIN_ID);
            IProject project = resource.getProject();
            // Without a project, only the project layer is dropped and the resource layer is kept.
            if (project == null) {
            	return new ChainedPreferences(new IEclipsePreferences[] { resourcePreferences, preferences });
            } else {
                final IEclipsePreferences projectPreferences = new ProjectScope(project).getNode(PLUGIN_ID);
                return new ChainedPreferences(new IEclipsePreferences[] { resourcePreferences, projectPreferences, preferences });
            }
        } else {
            return getMergedPreferences();
        }
    }
    
    /**
     * Loaded from the frontend extension point on first use and kept until stop.
     */
    public CodeOnSaveListener getCodeOnSaveListener() {
    	if (codeOnSaveListener == null) {
    		codeOnSaveListener = ExtensionLoader.loadExtension("com.velmetia.codegen.common.codeOnSaveListenerFrontend", CodeOnSaveListener.class);
    	}
    	return codeOnSaveListener;
    }
    
    /**
     * Retrieves the configured Code Generators. The descriptors are read once from the
     * extension point and cached.
     * @param usableOnly whether to return only the generators whose usage policy allows them
     * @return the code generator descriptors
     */
    public List<CodeGeneratorDescriptor> getCodeGenerators(final boolean usableOnly) {
    	// The extension registry is scanned only on the first call; later calls reuse the cached
    	// list.
    	if (this.codeGenerators == null) {
    		final List<CodeGeneratorDescriptor> codeGenerators = new LinkedList<CodeGeneratorDescriptor>();
    		final IExtensionRegistry registry = Platform.getExtensionRegistry();
    		final List<String> defaultCodeGens = new ArrayList<String>();
            for (IExtension extension : registry.getExtensionPoint("com.velmetia.codegen.common.codeGenerator").getExtensions()) {
                for (IConfigurationElement element : extension.getConfigurationElements()) {
                    try {
                        // CoreException is caught per element, so one contribution that fails to
                        // instantiate or convert is logged and skipped while the others are still
                        // registered.
                        final CodeGenerator generator = (CodeGenerator) element.createExecutableExtension("class");
                        final String id = element.getAttribute("id");
                        final String label = element.getAttribute("label");
                        // A missing default attribute parses as false.
                        final boolean isDefault = Boolean.parseBoolean(element.getAttribute("default"));
                        if (isDefault) defaultCodeGens.add(id);
                        Expression enablement = null;
                        IConfigurationElement[] children = element.getChildren("enablement");
                        // An enablement expression is read only when there is exactly one
                        // enablement child; with none or several it stays null, and the descriptor
                        // is then never enabled for any package.
                        if (children.length == 1) {
                        	enablement = ExpressionConverter.getDefault().perform(children[0]);
                        }
                        // The conflict is only warned about; the generator is still registered
                        // with both its default flag and its enablement.
                        if (isDefault && enablement != null) {
                        	StatusLog.getInstance().log3(Severity.WARNING, String.format("Unallowed configuration: Codegenerator '%s' is configured as default Code Generator but also has an Enablement expression!", id));
                        }
                        Expression usagePolicy = null;
                        children = element.getChildren("usagePolicy");
                        if (children.length == 1) {
                        	// The expression is taken from the first child of the usagePolicy
                        	// element, not from the element itself.
                        	usagePolicy = ExpressionConverter.getDefault().perform(children[0].getChildren()[0]);
                        }
                        codeGenerators.add(new CodeGeneratorDescriptor(id, label, isDefault, generator, enablement, usagePolicy));
                    } catch (CoreException e) {
                    	final String message = new StringBuilder("Failed to read Code Generators from extension-point: ")
                    			.append(e.getMessage())
                    			.toString();
                        StatusLog.getInstance().logWithException(Severity.ERROR, message, e);
                    }
                }
            }
            // With two or more defaults, the ids are joined as, for example, "a,b" in the warning;
            // all of them are kept, and CodeGenSettings picks the first default in list order.
            if (defaultCodeGens != null && defaultCodeGens.size() > 1) {
            	final StringBuilder b = new StringBuilder();
            	for (int i=0; i<defaultCodeGens.size(); ++i) {
            		if (i > 0) b.append(",");
            		b.append(defaultCodeGens.get(i));
            	}
            	StatusLog.getInstance().log3(Severity.WARNING, String.format("Unallowed Configuration! The following Code Generators are configured as a default Code Generator but there can only be one default: %s", b.toString()));
            }
            // The field is assigned only after the whole list is built, so other threads never see
            // a partially filled cache.
            this.codeGenerators = codeGenerators;
    	}
    	// The usable filter is evaluated anew on each call into a fresh list, whereas the
    	// unfiltered branch returns the cached list itself.
    	if (usableOnly) {
    		final List<CodeGeneratorDescriptor> usable = new LinkedList<CodeGeneratorDescriptor>();
    		for (final CodeGeneratorDescriptor descr: this.codeGenerators) {
    			if (descr.isUsageAllowed()) usable.add(descr);
    		}
    		return usable;
    	} else {
    		return this.codeGenerators;
    	}
    }
}
