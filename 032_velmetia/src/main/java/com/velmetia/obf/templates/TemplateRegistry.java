/*
 * Mirrors .xpt and .ext templates from a set of providers into a local templates folder and
 * tracks, per language, which template definitions can serve as entry points. Providers come from
 * an extension point, either declared classes or bundle-based defaults, with at most one workspace
 * provider among them. computeChanges diffs the providers against the registry's own entries,
 * which describe the local copies, and applyChanges copies, deletes and re-registers files
 * accordingly. Entry templates are kept per language in pathAliases, with the active one first,
 * and every switch is reported to the plugin's ResourceListener. Languages stay hidden until
 * initialize has derived entries for the existing copies.
 */
package com.velmetia.obf.templates;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.codegen.oaw.extensions.QualifiedNames;
import com.velmetia.codegen.oaw.extensions.PluginResourceManager;
import com.velmetia.codegen.util.ResourceChangeSet;
import com.velmetia.obf.resources.ResourceOptions;
import com.velmetia.obf.resources.ResourceListener;
import com.velmetia.obf.resources.ResourceIndex;
import com.velmetia.obf.resources.ResourceRegistry;
import com.velmetia.obf.resources.ResourceEntry;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.internal.xpand2.model.XpandResource;
import org.eclipse.xtend.expression.ExecutionContext;
import org.eclipse.xtend.expression.Resource;
import org.eclipse.xtend.typesystem.Type;
import org.osgi.framework.Bundle;

/**
 * It is itself a ResourceRegistry: its own entries and combined checksum describe the local copies
 * that the providers' state is diffed against.
 */
public class TemplateRegistry extends ResourceRegistry {

    private static final String UML_PACKAGE_TYPE = "uml::Package";

    private final PluginResourceManager generator;

    /**
     * Providers are kept in discovery order, and loadClass and computeChanges iterate in this
     * order; the workspace provider, if any, is one of them too.
     */
    private final List<ResourceIndex> providers;
    private final File templateDir;
    /**
     * At most one workspace provider is held, because addProvider rejects a second.
     */
    private WorkspaceTemplateProvider workspaceProvider;
    private ExecutionContext context;
    /**
     * Set once by initialize; until then getLanguages reports no languages.
     */
    private boolean initialized;

    public TemplateRegistry(PluginResourceManager generator) {
        this.generator = generator;
        this.templateDir = createTemplateDir();
        this.providers = new ArrayList<ResourceIndex>();

        initProviders();

        // Registers the template files already in the state directory, so the registry's entries
        // describe the local copies before any provider is compared with them.
        scanTemplates(templateDir);
    }

    private void initProviders() {
        IExtensionRegistry er = Platform.getExtensionRegistry();
        if (er == null) {
            return;
        }

        IExtensionPoint tp = er.getExtensionPoint("com.velmetia.codegen.oaw.templateProvider");
        IExtension[] extensions = tp.getExtensions();
        for (IExtension ext : extensions) {
            Bundle b = Platform.getBundle(ext.getContributor().getName());
            IConfigurationElement[] elements = ext.getConfigurationElements();
            for (IConfigurationElement element : elements) {
                Object o = null;
                try {
                    // A failure to create the declared provider class is ignored and treated like
                    // a missing one, so the element falls back to a provider over the contributing
                    // bundle.
                    o = (ResourceIndex) element.createExecutableExtension("provider");
                } catch (CoreException ignored) {
                }

                if (o == null) {
                    try {
                        // no custom provider given, use default bundle provider.
                        o = new BundleTemplateProvider(b);
                    } catch (Exception e) {
                        String msg = "Error initializing default template provider: ";
                        msg += e.getLocalizedMessage();
                        // Construction errors are logged, and the element then contributes no
                        // provider.
                        ErrorReporter.getDefault().log(ErrorCategory.ERROR, msg, e);
                    }
                }
                
                if (o != null) {
                    addProvider((ResourceIndex) o);
                }
            }
        }
    }

    private void addProvider(ResourceIndex provider) {
        if (provider instanceof WorkspaceTemplateProvider) {
            if (this.workspaceProvider != null) {
                throw new IllegalStateException("WorkspaceTemplateProvider is already initialized!");
            }
            this.workspaceProvider = (WorkspaceTemplateProvider) provider;
            // The workspace provider scans open projects before joining the list, so its entries
            // exist by the first computeChanges.
            this.workspaceProvider.registerOpenProjects();
            providers.add(this.workspaceProvider);
        } else {
            providers.add(provider);
        }
    }

    private void scanTemplates(File dir) {
        final File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                scanTemplates(file);
            } else {
                registerTemplate(file);
            }
        }
    }

    private void registerTemplate(File file) {
        final String path;
        final String name = file.getName();

        if (name.endsWith(".xpt") || name.endsWith(".ext")) {
            path = file.getPath();
            final String base = templateDir.getPath();
            if (path.startsWith(base)) {
                final int sl = base.length();
                // Builds the id relative to the template directory with forward slashes: for base
                // /s/templates and file /s/templates/java/Root.xpt the id is java/Root.xpt; the
                // regex matches a single backslash, so backslash separators become slashes too.
                final String fn = path.substring(sl + 1).replaceAll("\\\\", "/");
                super.register(fn);
            }
        }
    }

    /**
     * Initialize the template registry.<br/> <em>Note:</em> The registry will only be initialized once. Please avoid
     * any attempts to re-initialize this class.
     * 
     * @return <code>true</code> if the registry was set-up; <code>false</code> if the registry was already up and
     *         running.
     */
    public boolean initialize() {
        if (!initialized) {
            initialized = true;
            // set up entry templates.
            Collection<ResourceEntry> resources = getEntries().values();
            for (ResourceEntry resource : resources) {
                updateEntries(resource);
            }

            return true;
        }
        return false;
    }

    public boolean isRegistryEmpty() {
        return super.getEntries().isEmpty();
    }

    /**
     * Computes the changes necessary to get to the latest template state
     * 
     * @return the changes that represents the difference between the templates in the registry and the current state
     *         (additional templates, deleted templates, changed templates)
     */
    public ResourceOptions computeChanges() {
        // Collects the other providers' entries that a workspace entry with the same id shadows;
        // they are skipped in the diff below, so for such an id only the workspace version is
        // compared.
        Set<ResourceEntry> workspaceResources = new LinkedHashSet<ResourceEntry>();
        if (workspaceProvider != null) {
            for (String id : workspaceProvider.getEntries().keySet()) {
                for (ResourceIndex provider : providers) {
                    if (provider == workspaceProvider) {
                        continue;
                    }
                    ResourceEntry resource = provider.getEntries().get(id);
                    if (resource != null) {
                        workspaceResources.add(resource);
                    }
                }
            }
        }
        // Folds all provider checksums and the shadowed entries' checksums together with XOR. For
        // example, two providers with 12 and 10 and nothing shadowed give 6, and a registry whose
        // own combined checksum is also 6 gets ResourceOptions.EMPTY without a per-entry diff.
        long checksum = 0;
        for (ResourceIndex provider : providers) {
            checksum ^= provider.getCombinedChecksum();
        }
        for (ResourceEntry wr : workspaceResources) {
            checksum ^= wr.getChecksum();
        }
        if (checksum == getCombinedChecksum()) {
            return ResourceOptions.EMPTY;
        }

        // Every registered entry starts as a deletion candidate, and each id still offered by a
        // provider is struck off, so what remains has disappeared from all providers.
        Map<String, ResourceEntry> toDelete = new LinkedHashMap<String, ResourceEntry>(getEntries());
        ResourceOptions template = new ResourceOptions(isRegistryEmpty(), true);
        for (ResourceIndex provider : providers) {
            Set<Map.Entry<String, ResourceEntry>> entries = provider.getEntries().entrySet();
            for (Map.Entry<String, ResourceEntry> entry : entries) {
                ResourceEntry resource2 = entry.getValue();

                if (workspaceResources.contains(resource2)) {
                    continue;
                }

                String entryId = entry.getKey();
                ResourceEntry resource1 = getEntries().get(entryId);

                if (resource1 != null) {
                    toDelete.remove(entryId);
                    // An id known on both sides is reported as changed only when the checksums
                    // differ, and the provider's entry is the one recorded.
                    if (resource1.getChecksum() != resource2.getChecksum()) {
                        template.getChangedResources().add(resource2);
                    }
                } else {
                    // Ids unknown to the registry are additions, taken from whichever provider
                    // offers them.
                    template.getAddedResources().add(resource2);
                }
            }
        }

        for (ResourceEntry resource : toDelete.values()) {
            template.getRemovedResources().add(resource);
        }

        return template;
    }

    /**
     * Applies the provided changes to this base.
     * 
     * @param changeSet
     *            the changes to apply
     */
    public void applyChanges(ResourceChangeSet<ResourceEntry> changeSet) {
        // For a removed resource, the local copy is deleted, its entry templates are withdrawn,
        // the id is unregistered and the generator's resource under the double-colon name is
        // evicted.
        for (ResourceEntry node : changeSet.getRemovedResources()) {
            final String fid = node.getPath();
            final File f = new File(templateDir, fid);
            try {
                f.delete();
            } catch (Exception e) {
                String msg = String.format("Error deleting old template resource '%s'", f);
                ErrorReporter.getDefault().log(ErrorCategory.ERROR, msg, e);
            }

            // remove entry templates.
            String lang = node.getLanguage();
            // Entries are withdrawn only for resources that carry a language.
            if (lang != null) {
                String nspPrefix = stripExtension(node.getPath());
                removeEntry(lang, nspPrefix);
            }

            super.unregister(fid);

            final String ns = QualifiedNames.toDoubleColons(fid);
            generator.evictResource(ns);
        }

        // Tracks the languages already notified in this call, so onUnregistered fires at most once
        // per language however many of its resources were added.
        Set<String> entryLangs = new LinkedHashSet<String>();
        ResourceListener index = CodegenPlugin.getDefault().getPropertyHolder();
        for (ResourceEntry node : changeSet.getAddedResources()) {
            final String fid = node.getPath();

            // The file is copied into the template directory before it is registered and before
            // updateEntries loads it through the generator.
            copyTemplate(fid, node.getRegistry());
            super.register(fid);

            final String ns = QualifiedNames.toDoubleColons(fid);
            generator.evictResource(ns);

            // update entries.
            updateEntries(node);

            String lang = node.getLanguage();
            if (lang != null && lang.length() > 0 && index != null) {
                if (entryLangs.add(lang)) {
                    index.onUnregistered(lang);
                }
            }
        }
        // Changed resources overwrite their local copy and have their entry templates recomputed;
        // the id stays registered and is refreshed instead.
        for (ResourceEntry node : changeSet.getChangedResources()) {
            final String fid = node.getPath();
            copyTemplate(fid, node.getRegistry());

            // update entries.
            updateEntries(node);

            super.refresh(fid);
        }
    }

    private void copyTemplate(final String resId, final ResourceIndex provider) {
        ReadableByteChannel src = null;
        FileOutputStream fos = null;
        try {
            URL srcURL = provider.getResourceUrl(resId);
            File dest = resolveFile(resId);
            // Missing parent folders of a nested id such as java/sub/Root.xpt are created first.
            dest.getParentFile().mkdirs();
            dest.createNewFile();

            src = Channels.newChannel(srcURL.openStream());
            fos = new FileOutputStream(dest);
            // Transfers from file position 0 at most 1 << 24 = 16,777,216 bytes from the
            // provider's stream.
            fos.getChannel().transferFrom(src, 0, 1 << 24);

        } catch (IOException e) {
            // Errors are logged, not thrown, so applyChanges carries on with the remaining
            // resources.
            ErrorReporter.getDefault().log(ErrorCategory.ERROR, "Error copying template.", e);
        } finally {
            // Each stream is closed on its own, so a failure closing one still lets the other be
            // closed.
            if (src != null) {
                try {
                    src.close();
                } catch (IOException e) {
                    ErrorReporter.getDefault().log(ErrorCategory.ERROR, "Error copying template.", e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    ErrorReporter.getDefault().log(ErrorCategory.ERROR, "Error copying template.", e);
                }
            }
        }
    }

    private File resolveFile(String id) {
        return new File(templateDir, id);
    }

    private void updateEntries(final ResourceEntry node) {
        Set<String> eTemplates = findEntryTemplates(node);
        // A resource without entry templates withdraws any entries derived from it earlier, using
        // its path without extension as the prefix; for example, java/Root.xpt gives java/Root.
        if (eTemplates == null || eTemplates.isEmpty()) {
            String lang = node.getLanguage();
            if (lang != null) {
                String nspPrefix = stripExtension(node.getPath());
                removeEntry(lang, nspPrefix);
            }
        } else {
            for (String tFqn : eTemplates) {
                // Entry names are slash paths whose first segment is the language: java/Root/start
                // yields language java.
                int i = tFqn.indexOf('/');
                if (i == -1) {
                    // incomplete path.
                    continue;
                }
                String lang = tFqn.substring(0, i);
                addEntry(lang, tFqn);
            }
        }
    }

    private Set<String> findEntryTemplates(ResourceEntry templateResource) {
        ExecutionContext ctx = getExecutionContext();

        // Without a uml::Package type in the context no definition can qualify, so an empty set is
        // returned.
        Type umlPackage = ctx.getTypeForName(UML_PACKAGE_TYPE);
        if (umlPackage == null) {
            return Collections.emptySet();
        }

        String xpntId = templateResource.getPath();
        String ns = QualifiedNames.toDoubleColons(xpntId);
        String nsp = stripExtension(ns);
        Resource templateRes = generator.loadResource(nsp, templateResource.getSuffix());

        if (templateRes instanceof XpandResource == false) {
            return Collections.emptySet();
        }
        XpandResource tmplRes = (XpandResource) templateRes;
        // A qualified name without '::' has no segment that could serve as the language, so such
        // templates give no entries.
        if (tmplRes.getFullyQualifiedName().indexOf("::") == -1) {
            return Collections.emptySet();
        }
        ctx = getExecutionContext();
        // The clone carries the template resource, so the definitions' target types are resolved
        // in its context.
        ctx = ctx.cloneWithResource(templateRes);

        Set<String> entryTemplates = new LinkedHashSet<String>();
        XpandDefinition[] definitions = tmplRes.getDefinitions();
        for (XpandDefinition definition : definitions) {
            // Only definitions without parameters whose target type is uml::Package or a subtype
            // count, and they are stored in slash form.
            if (definition.getParams().length > 0) {
                // invalid entry definition.
                continue;
            }

            Type type = ctx.getTypeForName(definition.getTargetType());
            if (umlPackage.isAssignableFrom(type)) {
                entryTemplates.add(QualifiedNames.toSlashes(definition.getQualifiedName()));
            }
        }

        return entryTemplates;
    }

    private void removeEntry(String lang, String template) {
        // pathAliases maps a language to its entry template paths, with the active entry at index
        // 0 as setEntry arranges it.
        List<String> list = pathAliases.get(lang);
        if (list == null || list.size() == 0) {
            return;
        }

        // The active entry is read before pruning, so it can be told afterwards whether it
        // belonged to the removed template.
        String current = getAlias(lang);

        // for each item.
        for (Iterator<String> iter = list.iterator(); iter.hasNext();) {
            String et = iter.next();
            int s = et.lastIndexOf("/");
            // Drops each entry whose path minus its last segment equals the prefix:
            // java/Root/start and java/Root/main both match java/Root. Stored entries contain a
            // '/', since updateEntries skips names without one.
            if (et.substring(0, s).equals(template)) {
                iter.remove();
            }
        }

        if (current == null) {
            return;
        }

        int s = current.lastIndexOf("/");
        String fqn = current.substring(0, s);
        // If the active entry came from the removed template, the first remaining entry takes
        // over; with none left, the listener gets a null entry and the language is dropped.
        if (fqn.equals(template)) {
            // entry replaced.
            if (list.isEmpty()) {
                setEntry(lang, null, list);
                pathAliases.remove(lang);
            } else {
                setEntry(lang, list.get(0), list);
            }
        }
    }

    private void addEntry(String lang, String eTemplate) {
        List<String> list = pathAliases.get(lang);
        if (list == null) {
            list = new ArrayList<String>();
            pathAliases.put(lang, list);
        }

        // Duplicates are ignored, so re-running updateEntries for an unchanged template adds
        // nothing.
        if (list.contains(eTemplate)) {
            // nothing to do.
            return;
        } else {
            list.add(eTemplate);
            // The first entry of a language becomes active; later ones are only appended, unless
            // they are named start.
            if (list.size() == 1) {
                // first entry.
                setEntry(lang, eTemplate, list);
            } else if ("start".equals(getEntryName(eTemplate))) {
                // we have a second entry, check for duplicate start definitions.
                String dup = null;
                // A second start for the same language leaves the current active entry in place
                // and only logs a warning, while a sole start replaces whichever non-start entry
                // was active.
                for (String et : list) {
                    if (!et.equals(eTemplate) && "start".equals(getEntryName(et))) {
                        dup = et;
                        break;
                    }
                }
                if (dup != null) {
                    String msg = "There are at least two entry templates with " + "name '%s' available for language '%s': '%s' and '%s'";
                    ErrorReporter.getDefault().log(ErrorCategory.WARNING, String.format(msg, "start", lang, eTemplate, dup), null);
                    // keep the existing template active.
                } else {
                    setEntry(lang, eTemplate, list);
                }
            }
        }
    }

    private void setEntry(String lang, String eTemplate, List<String> list) {
        if (eTemplate != null) {
            // Moving the entry to index 0 marks it active, and removeEntry relies on that order
            // when choosing a successor.
            list.remove(eTemplate);
            list.add(0, eTemplate);
        }

        ResourceListener index = CodegenPlugin.getDefault().getPropertyHolder();
        if (index != null) {
            // eTemplate is null when removeEntry clears a language.
            index.onRegistered(eTemplate, lang);
        }
    }

    /**
     * Returns the part of an entry template path after its last '/', or <code>null</code> if there is none.
     */
    private String getEntryName(String eTemplate) {
        int p = eTemplate.lastIndexOf("/");
        if (p != -1) {
            return eTemplate.substring(p + "/".length());
        }
        return null;
    }

    /**
     * Returns the execution context used for resolving types in this registry, created on first use.
     */
    private ExecutionContext getExecutionContext() {
        if (context == null) {
            context = OawPlugin.getInstance().getCore().createContext();
        }
        return context;
    }

    /**
     * The copies go under the plugin state location in a templates folder, which is created if
     * missing.
     */
    protected File createTemplateDir() {
        IPath path = OawPlugin.getInstance().getStateLocation();
        File dir = new File(path.toFile(), "templates");
        dir.mkdirs();
        return dir;
    }

    public String resolvePath(String id) {
        return "";
    }

    /**
     * Resource URLs point at the local copies in the template directory, not at the providers.
     */
    protected URL findUrl(String id) {
        try {
            return resolveFile(id).toURI().toURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // should not happen.
        }
    }

    public Class<?> loadClass(String name) {
        // Asks the providers in discovery order and returns the first non-null class; the base
        // workspace provider answers null.
        for (ResourceIndex tp : providers) {
            Class<?> cls = tp.loadClass(name);
            if (cls != null) {
                return cls;
            }
        }
        return null;
    }

    @Override
    public Set<String> getLanguages() {
        // Before initialize, no languages are reported, because entry templates have not yet been
        // derived.
        if (!initialized) {
            return Collections.emptySet();
        }
        return super.getLanguages();
    }
    
    public WorkspaceTemplateProvider getWorkspaceProvider() {
        // Null when no workspace provider was contributed.
        return workspaceProvider;
    }

    /**
     * Returns the ids of the workspace resources whose files lie in the named project, in the
     * workspace provider's order; empty when there is no workspace provider.
     */
    public List<String> listResourceNames(String projectName) {
        List<String> names = new ArrayList<String>();
        if (workspaceProvider != null) {
            for (String id : workspaceProvider.getEntries().keySet()) {
                IFile file = workspaceProvider.findFile(id);
                if (file != null && file.getProject().getName().equals(projectName)) {
                    names.add(id);
                }
            }
        }
        return names;
    }

}
