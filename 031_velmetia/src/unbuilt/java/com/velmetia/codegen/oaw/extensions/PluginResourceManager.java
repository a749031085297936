/*
 * Loads and caches Xpand templates and Xtend extensions, keyed by their possibly mapped qualified
 * name. loadResource maps the name, and loadNamedResource consults the cache. loadResourceFromUrl
 * then parses the file with the parser registered for the extension, caches the result and
 * rewrites FILE statements that use the defer outlet into DeferStoreStatement nodes. Staleness is
 * judged from modification times supplied by the template registry and is recomputed at most once
 * per load generation; incrementGeneration forces that recheck. The registry also supplies
 * resource names, template names per provider and entry templates.
 */
package com.velmetia.codegen.oaw.extensions;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.emf.mwe.core.resources.ResourceLoader;
import org.eclipse.emf.mwe.core.resources.ResourceLoaderFactory;
import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.FileStatement;
import org.eclipse.internal.xpand2.ast.StatementWithBody;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xpand2.model.XpandResource;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.xtend.parser.ParseException;
import org.eclipse.xtend.expression.Resource;
import org.eclipse.xtend.expression.ResourceManagerDefaultImpl;
import org.eclipse.xtend.expression.ResourceParser;

import com.velmetia.codegen.oaw.visitor.PtpZigToFiZigVisitor;
import com.velmetia.obf.logging.Logger;
import com.velmetia.obf.logging.message.LogMessage;
import com.velmetia.obf.messages.Messages;
import com.velmetia.obf.registry.TemplateRegistry;

/**
 *  Resource manager that caches loaded resources per generation, supports file name mappings
 *  and replaces deferred FILE statements in loaded templates.
 * 
 */
public class PluginResourceManager extends ResourceManagerDefaultImpl implements ResourceLookup {

    public static final String XPT_EXTENSION = "xpt", EXT_EXTENSION = "ext";
    
    /**
     * One cache slot. A null resource records that the name could not be opened, so later cached
     * lookups return null without searching again.
     */
    class ResourceEntry {
		final Resource resource;
		final URL url;
		long lastModified;
		//The model generation that the resource value was determined for
		int entryGeneration;
		/**
		 * Set by isStale when the caller's time matched the cached one but the file's current time
		 * differs. While set, loadNamedResource skips the cached resource and reparses it from the
		 * stored URL.
		 */
		boolean upToDate;

		ResourceEntry(Resource resource, URL url, long lastModified, int entryGeneration) {
			this.resource = resource;
			this.url = url;
			this.lastModified = lastModified;
			this.entryGeneration = entryGeneration;
		}
	}

	/**
	 * Almost like super's resourceCache, but support a null resource, and track the last modified value
	 */
	private final Map<String, ResourceEntry> resourceEntries;
	
	private final TemplateRegistry templateRegistry;
	private ResourceLoader resourceLoader;
	private Map<String, String> fileNameMappings;

	public PluginResourceManager() {
		super();
		this.resourceEntries = new LinkedHashMap<String, ResourceEntry>();
		// Built through an overridable factory method that receives this manager.
		this.templateRegistry = createTemplateRegistry();
	}

	protected TemplateRegistry createTemplateRegistry() {
		return new TemplateRegistry(this);
	}

	/**
	 * Created on first use through the MWE factory, so the loader in effect at that moment is kept
	 * from then on.
	 */
	private ResourceLoader getResourceLoader() {
		if (resourceLoader == null) {
			resourceLoader = ResourceLoaderFactory.createResourceLoader();
		}
		return resourceLoader;
	}

	public TemplateRegistry getTemplateRegistry() {
		return this.templateRegistry;
	}

	/**
	 * Answers a list of known resource names
	 */
	public Set<String> getResourceNames(boolean excludeBasePath) {
		Set<String> result = new LinkedHashSet<String>();
		Set<String> resourceNames = this.templateRegistry.getResourceNames();
		// Two names are dropped, compared ignoring case, but only when excludeBasePath is set.
		// Either way a new set in registry order is returned.
		if (excludeBasePath) {
			for (String name : resourceNames) {
				if ("JDTDisassembled".equalsIgnoreCase(name) || 
						"ccpconfig".equalsIgnoreCase(name))
					continue;
				result.add(name);
			}
			return result;
		}
		else
			result.addAll(resourceNames);
		return result;
	}
	
	/**
	 * Add a mapping from a fully qualified filename to a static fully qualified filename that should be used.
	 */
	public void addFileNameMapping(String qualifiedMetaModelName, String logicalOutputModelFileName) {
		// The table is created lazily, and a later mapping for the same key replaces the earlier
		// one. Keys are matched against the slash form of a name in mapQualifiedName.
		if (this.fileNameMappings == null)
			this.fileNameMappings = new LinkedHashMap<String, String>();
		this.fileNameMappings.put(qualifiedMetaModelName, logicalOutputModelFileName);
	}

	/**
	 * Each entry remembers the generation it was checked in. Bumping this value makes every entry
	 * re-read its modification time on its next staleness check, without emptying the cache.
	 */
	private int loadGeneration = 0;
	
	/**
	 * Invalidate the cache.
	 */
	public void incrementGeneration() {
		loadGeneration++;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.xtend.expression.ResourceManager#loadResource(java.lang.String, java.lang.String)
	 */
	@Override
	public Resource loadResource(String name, String extension) {
		// For example, a::B with extension xpt gives a::B.xpt, which a mapping may replace. The
		// slash form locates the file, the mapped name is the cache key, and the unmapped name
		// becomes the resource's qualified name.
		String fqn = mapFileName(name, extension);
        return loadNamedResource(QualifiedNames.toSlashes(fqn), true, fqn, name, extension);
	}

	/**
	 * Load resource supporting non-cached resource, accessing resource directly from URL, or using a different extension from the registered resource parsers.
	 */
	public Resource loadNamedResource(String resourceName, boolean useCache, String qualifiedName, String name, String extension) {
    	//Null is used to indicate a nonexisting entry in the cache.  so we cant just return it with a null check alone
		URL url = null;
    	if (useCache) {
			ResourceEntry entry = resourceEntries.get(qualifiedName);
			if (entry != null) {
				// A cached null is returned as a known-missing resource rather than triggering a
				// new search.
				if (entry.resource == null) {
				    return null;
				}
				// The cached object is returned only when it is not flagged and its time has not
				// changed; otherwise it is reparsed from the URL already stored in the entry.
				if (!entry.upToDate && !isEntryStale(entry, entry.lastModified)) {
				    return entry.resource;
				}
				url = entry.url;
			}
		}
		if (url == null) {
			// Without a usable cache entry the loader resolves the URL, which may be null.
			url = getResourceLoader().getResource(resourceName);
		}
		return loadResourceFromUrl(url, resourceName, useCache, qualifiedName, name, extension);
	}

	public Resource loadResourceFromUrl(URL url, String resourceName, boolean useCache, String qualifiedName, String name, String extension) {
        InputStream input=null;
		try {
			// A null URL and a failure to open the stream both lead to the null-resource path
			// below.
			input = url==null ? null : url.openStream();
		}
		catch (IOException e) {}
		//if we dont get an input, we have a null resource for caching
		if (input==null) {
			if (useCache)
				putEntry(qualifiedName, new ResourceEntry(null, url, 0, loadGeneration));
			return null; 
		}
		Reader reader = createReader(input);
        try {
			// The parser is chosen by the extension argument, not by the file's suffix, so a
			// caller can parse a file with any registered parser.
			ResourceParser parser = (ResourceParser) this.registeredParsers.get(extension);
			if (parser == null) {
				String message = "No Parser registered for extension '"+extension+"'! Known extensions are '"+this.registeredParsers.keySet()+"'";
				throw new RuntimeException(message);
			}
			Resource r = parser.parse(reader, resourceName);
			r.setFullyQualifiedName(name);
			// The entry holds the parsed object itself, so the defer rewrite below also changes
			// the cached template.
			if (useCache) {
				long lastModified = lastModifiedOf(url);
				putEntry(qualifiedName, new ResourceEntry(r, url, lastModified, loadGeneration));
			}
			if (r instanceof Template) {
			    replaceDeferStatements((Template)r);
			}
			return r;
		}
		finally {
			// The reader is closed even when parsing or the parser lookup throws.
			if (reader != null) {
				try { reader.close(); } catch (IOException e) {}
			}
		}
	}
	
	
	private void putEntry(String qualifiedName, ResourceEntry entry) {
		resourceEntries.put(qualifiedName, entry);
	}

	public String mapFileName(String prefix, String extension) {
        String name = prefix+"."+extension;
        return mapQualifiedName(name);
    }

    public String mapQualifiedName(String name) {
        if (this.fileNameMappings != null) {
            // Only the slash form of the whole name is looked up. A hit is converted back to
            // double-colon form.
            String path = QualifiedNames.toSlashes(name);
            String mappedFileName = this.fileNameMappings.get(path);
            if (mappedFileName != null)
                name = QualifiedNames.toDoubleColons(mappedFileName);
        }
        return name;
    }

	
	public long getLastModified(String qualifiedName) {
		// Either separator style is accepted because the key is normalised to double colons. The
		// result is -1 when nothing is cached.
		String key = QualifiedNames.toDoubleColons(qualifiedName);
		ResourceEntry entry = resourceEntries.get(key);
		if (entry != null)
			return entry.lastModified;
		return -1;
	}
	
	public boolean isStale(String qualifiedName, long lastModified) {
		String key = QualifiedNames.toDoubleColons(qualifiedName);
		ResourceEntry entry = resourceEntries.get(key);
		if (entry != null) {
			// This must be computed before isEntryStale, which overwrites entry.lastModified with
			// the current time.
			boolean differs = entry.lastModified != lastModified;
			boolean entryStale = isEntryStale(entry, lastModified);
			if (entryStale && !differs) {
				//mark as up to date for the rest of the generation
				entry.upToDate = true;
			}
			return entryStale;
		}
		// A name that is not cached always counts as stale.
		return true;
	}
	
	private boolean isEntryStale(ResourceEntry entry, long lastModified) {
		//once the value has been computed for the current generation, direct
		//comparison is best
		if (entry.entryGeneration == loadGeneration) {
			// For example, take an entry from generation 2 with cached time 100, while
			// loadGeneration is now 3, the file's time is 120 and the caller passes 100. The time
			// is re-read as 120 and stored with generation 3, and the result is true. A second
			// call in generation 3 then compares 120 with the argument directly, without a lookup.
			return entry.lastModified != lastModified;
		}
		long currentModified = lastModifiedOf(entry.url);
		boolean result = currentModified != lastModified;
		entry.entryGeneration = loadGeneration;
		entry.lastModified = currentModified;
		return result;
	}
	
	private long lastModifiedOf(URL url) {
		// Times come only from the template registry, and its -1 for an unknown URL is passed
		// through.
		long result = this.templateRegistry.getLastModified(url);
		if (result != -1)
			return result;
		return -1;
	}

	/**
	 * Replaces every FILE statement with the defer outlet by a {@link DeferStoreStatement}.
	 */
	private void replaceDeferStatements(Template r) {
		// The visitor threads a stack of enclosing syntax elements so that each FILE statement can
		// be swapped in its parent's body.
		new PtpZigToFiZigVisitor(){
			public Object visitFile(final FileStatement fileS, Stack<ISyntaxElement> ctx) { 
				if ("defer".equals(fileS.getOutletName())) {
					// visitElement pushes each element before dispatch, so the top of the stack is
					// the FILE statement itself and the entry below it is its container.
					ISyntaxElement parent = ctx.get(ctx.size()-2);
					if (parent instanceof StatementWithBody) {
						StatementWithBody bodyContaining = (StatementWithBody) parent;
						int index = bodyContaining.getBodyAsList().indexOf(fileS);
						DeferStoreStatement store = new DeferStoreStatement(fileS);
						store.setContainingDefinition(bodyContaining.getContainingDefinition());
						// The defer node takes the FILE statement's slot in the body array and
						// inherits the containing definition, so evaluation order in the template
						// is unchanged.
						bodyContaining.getBody()[index] = store;							
					}
					else if (parent instanceof Definition) {
						Definition bodyContaining = (Definition) parent;
						int index = bodyContaining.getBodyAsList().indexOf(fileS);
						DeferStoreStatement store = new DeferStoreStatement(fileS);
						store.setContainingDefinition(bodyContaining);
						bodyContaining.getBody()[index] = store;							
					}
					else throw new IllegalStateException("Cannot handle template node parent of "+parent.getClass());
				}
				// Visiting continues into the original statement's body, so defer FILE statements
				// nested inside it are rewritten too.
				return super.visitFileStatement(fileS, ctx);
			}
			
			public Object visitElement(ISyntaxElement tn, Stack<ISyntaxElement> ctx) {
				// The pop after the visit keeps the stack equal to the path from the template
				// root.
				ctx.push(tn);
				Object result = super.visit(tn, ctx);
				ctx.pop();
				return result;
			}

			@Override
			public Object visit(ISyntaxElement tn, Object ctx) {
				// The generic entry points are redirected so that the stack is passed through
				// every visit.
				return visitElement(tn, (Stack<ISyntaxElement>) ctx);
			}

			@Override
			public Object visitFileStatement(FileStatement fileS, Object ctx) {
				return visitFile(fileS, (Stack<ISyntaxElement>) ctx);
			}
		}.visitTemplate(r, new Stack<ISyntaxElement>());
	}

	public void removeEntry(String qualifiedName) {
		// The key must already be in the form used for caching, because no separator normalisation
		// is done here.
		resourceEntries.remove(qualifiedName);
	}

	/**
	 * Loads the templates registered for the given resource.
	 * 
	 */
	@Override
	public Set<XpandResource> getXpandResources(Resource res) {
		String qualifiedProviderName = res.getFullyQualifiedName();
		return loadXpandResources(qualifiedProviderName);
	}
	
	/**
	 * Loads all xpt templates registered under the given qualified name; templates that
	 * fail to parse are logged and skipped.
	 * 
	 */
	private Set<XpandResource> loadXpandResources(String qualifiedProviderName) {
		// The provider name is qualified with the xpt extension to ask the registry for its
		// templates.
		String amendedExtensionName = QualifiedNames.qualify(qualifiedProviderName, XPT_EXTENSION);
		Set<XpandResource> result = new LinkedHashSet<XpandResource>();
		for(String resource:(List<String>) templateRegistry.getTemplateNames(amendedExtensionName)) {
			try{
				// Each template goes through loadResource, so name mappings, caching and the defer
				// rewrite all apply. Only parse errors are caught; other exceptions propagate.
				Resource loaded=loadResource(QualifiedNames.toDoubleColons(resource),XPT_EXTENSION);
				if (loaded!=null)
					result.add((XpandResource)loaded);
			}catch(ParseException e){
				Logger.getDefault().log(Messages.TEMPLATE_PARSE_ERROR,new Object[]{resource,e.getMessage(), e});
			}
		}
		return result;
	}

	/**
	 * Answers the entry template of the target language, or null if there is none.
	 */
	public String getEntryTemplate(String targetLanguage) {
		String start = templateRegistry.getEntryTemplate(targetLanguage);
		// A missing entry template is only logged as a warning, and callers receive null.
		if (start == null) {
    		Logger.getDefault().logText(LogMessage.GENERIC_WARNING, String.format("Skipping target language '%s', as there is no entry template available. "
    				+ "By convention, the entry template should be included in a resource named '/%s/Model.xpt' and should have the name 'start' (without parameters).", targetLanguage, targetLanguage));
    	}
		return start;
	}
	
}
