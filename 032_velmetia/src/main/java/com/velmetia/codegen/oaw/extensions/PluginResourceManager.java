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

import com.velmetia.codegen.oaw.visitor.TemplateVisitor;
import com.velmetia.codegen.oaw.GeneratorMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.templates.TemplateRegistry;

/**
 * {@link ResourceManager} that caches loaded resources and replaces 'defer'
 * file statements of templates.
 *
 * @see TemplateVisitor
 */
public class PluginResourceManager extends ResourceManagerDefaultImpl
		implements XpandResourceProvider {
	public static final String XPT_EXTENSION = "xpt";

	public static final String EXT = "ext";

	/**
	 * One entry per namespace; a null resource marks a failed load.
	 */
	class CachedResource {
		// null designates a previous failed loading attempt.
		final Resource resource;

		// The URL from which this resource was loaded; may be null.
		final URL url;

		/**
		 * -1 when the registry knows no stamp for the URL.
		 */
		long modificationStamp;

		// The generation in which we checked this resource for changes the last
		// time.
		int lastCheckedGeneration;

		// True if this resource was found outdated although the given stamp
		// matched the cached one; forces a reload.
		boolean stampVerified;

		CachedResource(final Resource r, final URL u, final long ms,
				final int gen) {
			resource = r;
			url = u;
			modificationStamp = ms;
			lastCheckedGeneration = gen;
		}
	}

	/**
	 * Keyed by the alias-resolved namespace.
	 */
	private final Map<String, CachedResource> resources;

	private final TemplateRegistry languageRegistry;

	private ResourceLoader resourceLoader;

	/**
	 * Maps alias paths to the paths they stand for.
	 */
	private Map<String, String> pathAliases;

	public PluginResourceManager() {
		super();
		resources = new LinkedHashMap<String, CachedResource>();
		languageRegistry = createLanguageRegistry();
	}

	protected TemplateRegistry createLanguageRegistry() {
		return new TemplateRegistry(this);
	}

	private ResourceLoader getResourceLoader() {
		if (resourceLoader == null) {
			resourceLoader = ResourceLoaderFactory.createResourceLoader();
		}
		return resourceLoader;
	}

	public TemplateRegistry getLanguageRegistry() {
		return languageRegistry;
	}

	/**
	 * Lists the languages known to the language registry.
	 *
	 * @param filter
	 *            true removes 'JDTDisassembled' and 'ccpconfig' from the
	 *            returned languages.
	 * @return the language names, each entry unique
	 */
	public Set<String> listLanguages(final boolean filter) {
		final Set<String> namespaces = new LinkedHashSet<String>();
		final Set<String> languages = languageRegistry.getLanguages();
		if (filter) {
			for (final String string : languages) {
				if (!("JDTDisassembled".equalsIgnoreCase(string) || "ccpconfig"
						.equalsIgnoreCase(string))) {
					namespaces.add(string);
				}
			}
		} else {
			namespaces.addAll(languages);
		}
		return namespaces;
	}

	/**
	 * Both arguments are paths; resolveAlias converts a name to a path before the lookup and the
	 * target back to a namespace. Registering the same value again replaces its target.
	 */
	public void registerAlias(final String value, final String target) {
		if (pathAliases == null) {
			pathAliases = new LinkedHashMap<String, String>();
		}
		pathAliases.put(value, target);
	}

	/**
	 * Used solely to guard against unnecessary attempts to check the timestamp
	 * of a resource that has already been checked previously.
	 */
	private int reloadGeneration = 0;

	/**
	 * Makes cached resources check their modification stamps again.
	 */
	public void incrementReloadGeneration() {
		// Each cached entry then re-reads its stamp on its next check; within one generation the
		// stored stamp is reused.
		++reloadGeneration;
	}

	@Override
	public Resource loadResource(final String fullyQualifiedName,
			final String extension) {
		final String namespace = qualifiedTemplateName(fullyQualifiedName,
				extension);
		return loadResourceInternal(QualifiedNames.toSlashes(namespace), true,
				namespace, fullyQualifiedName, extension);
	}

	public Resource loadResourceInternal(final String rawPath,
			final boolean useCache, final String namespace,
			final String fullyQualifiedName, final String extension) {
		URL thePath = null;
		if (useCache) {
			final CachedResource cachedResource = resources.get(namespace);
			if (cachedResource != null) {
				// A failed load is not retried, whatever the generation, until evictResource
				// removes the entry.
				if (cachedResource.resource == null) {
					return null;
				} else if (!cachedResource.stampVerified
						&& !isResourceOutdated(cachedResource,
								cachedResource.modificationStamp)) {
					return cachedResource.resource;
				} else {
					// A set stampVerified flag or a changed stamp forces a reparse from the cached
					// URL; a null cached URL falls back to the loader lookup below.
					thePath = cachedResource.url;
				}
			}
		}
		if (thePath == null) {
			thePath = getResourceLoader().getResource(rawPath);
		}
		final Resource resource = parseResource(thePath, rawPath, useCache,
				namespace, fullyQualifiedName, extension);
		return resource;
	}

	/**
	 * Parses the resource at the given URL and caches the result if requested.
	 */
	public Resource parseResource(final URL thePath, final String rawPath,
			final boolean useCache, final String namespace,
			final String fullyQualifiedName, final String extension) {
		InputStream inStream = null;
		try {
			if (thePath != null) {
				inStream = thePath.openStream();
			}
		} catch (final IOException e) {
			// ignore
		}
		// A missing URL and a failing open both end here; the negative entry gets stamp 0.
		if (inStream == null) {
			if (useCache) {
				// Create negative CachedResource so we remember that a scan has
				// already failed.
				storeResource(namespace, new CachedResource(null, thePath,
						0L, reloadGeneration));
			}
			return null;
		}
		final Reader r = createReader(inStream);
		try {
			final ResourceParser parser = registeredParsers
					.get(extension);
			if (parser == null) {
				// No cache entry is stored for an unknown extension; the reader is still closed by
				// the finally block.
				throw new RuntimeException("No Parser registered for extension '"
						+ extension + "'! Known extensions are '"
						+ registeredParsers.keySet() + "'");
			}
			final Resource resource = parser.parse(r, rawPath);

			resource.setFullyQualifiedName(fullyQualifiedName);
			if (useCache) {
				final long stamp = readModificationStamp(thePath);
				storeResource(namespace, new CachedResource(resource, thePath,
						stamp, reloadGeneration));
			}
			if (resource instanceof Template) {
				// The same Template object is cached above, so the rewrite below also reaches the
				// cached copy. It runs on every parse, cached or not.
				indexDeferredStatements((Template) resource);
			}
			return resource;
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (final IOException ioe) {
					// ignore
				}
			}
		}
	}

	private void storeResource(final String namespace, final CachedResource cr) {
		resources.put(namespace, cr);
	}

	/**
	 * Concatenates the parameters to fully.qualified.Name.extension and
	 * resolves a registered alias.
	 *
	 * @return fully.qualified.Name.extension or its alias target
	 */
	public String qualifiedTemplateName(final String fullyQualifiedName,
			final String extension) {
		// Plain concatenation before alias lookup, e.g. "foo" and "xpt" give "foo.xpt".
		return resolveAlias(fullyQualifiedName + "." + extension);
	}

	/**
	 * Resolves a registered alias of the given name.
	 *
	 * @param fullyQualifiedName
	 *            fully.qualified.Name.extension
	 * @return the alias target as namespace, or the given name if there is no
	 *         alias
	 */
	public String resolveAlias(final String fullyQualifiedName) {
		if (pathAliases != null) {
			final String aliasPath = QualifiedNames
					.toSlashes(fullyQualifiedName);
			final String dpath = pathAliases.get(aliasPath);
			if (dpath != null) {
				return QualifiedNames.toDoubleColons(dpath);
			}
		}
		return fullyQualifiedName;
	}

	/**
	 * Provides the modification stamp of a previously loaded resource.
	 */
	public long getModificationStamp(final String fullyQualifiedName) {
		final String namespace = QualifiedNames
				.toDoubleColons(fullyQualifiedName);
		final CachedResource cr = resources.get(namespace);
		if (cr != null) {
			return cr.modificationStamp;
		}
		// Unknown names give -1, the same value used for resources without a stamp.
		return -1L;
	}

	/**
	 * Detects whether the provided model generation stamp differs from the one
	 * stored with the given resource.
	 */
	public boolean isOutdated(final String fullyQualifiedName, final long mg) {
		final String namespace = QualifiedNames
				.toDoubleColons(fullyQualifiedName);
		final CachedResource cr = resources.get(namespace);
		if (cr != null) {
			// Compared before isResourceOutdated, which overwrites cr.modificationStamp.
			final boolean valueChanged = cr.modificationStamp != mg;
			final boolean outdated = isResourceOutdated(cr, mg);
			// Note: we only mark a resource's stamp as verified if the
			// modification stamp did NOT change as a result of the
			// verification process.
			if (outdated && !valueChanged) {
				// The caller's stamp matched the cache but the source moved on; the flag makes the
				// next loadResourceInternal reparse instead of returning the cached resource.
				cr.stampVerified = true;
			}
			return outdated;
		}
		// Names never loaded count as outdated.
		return true;
	}

	private boolean isResourceOutdated(final CachedResource cr, final long mg) {
		// Already checked in this generation: compare against the stored stamp without reading the
		// source again.
		if (cr.lastCheckedGeneration == reloadGeneration) {
			return cr.modificationStamp != mg;
		}
		final long msEquivalent = readModificationStamp(cr.url);
		final boolean outdated = msEquivalent != mg;
		cr.lastCheckedGeneration = reloadGeneration;
		// Stored even when outdated, so later checks in this generation compare against the fresh
		// value.
		cr.modificationStamp = msEquivalent;
		return outdated;
	}

	private long readModificationStamp(final URL thePath) {
		final long stamp = languageRegistry.getLastModified(thePath);
		if (stamp != -1L) {
			return stamp;
		}
		return -1L;
	}

	/**
	 * Replaces each FILE statement whose outlet name is "defer" with a DeferStoreStatement, in
	 * place in its parent's body array.
	 */
	private void indexDeferredStatements(final Template template) {
		final TemplateVisitor tialNodesIndexer = new TemplateVisitor() {

			public Object processFileStatement(final FileStatement stmt,
					final Stack<ISyntaxElement> path) {
				// is there a defer?

				final String mode = stmt.getOutletName();
				if ("defer".equals(mode)) {
					// Each element is pushed before it is visited, so the top of the stack is stmt
					// itself and the element below it is its parent.
					final ISyntaxElement parent = path.get(path.size() - 2);
					if (parent instanceof StatementWithBody) {
						final StatementWithBody swb = (StatementWithBody) parent;
						// The index found in the list is written into the getBody() array, so both
						// must have the same order.
						final int index = swb.getBodyAsList().indexOf(stmt);
						final DeferStoreStatement dss = new DeferStoreStatement(
								stmt);
						dss.setContainingDefinition(swb
								.getContainingDefinition());
						swb.getBody()[index] = dss;
					} else if (parent instanceof Definition) {
						final Definition def = (Definition) parent;
						final int index = def.getBodyAsList().indexOf(stmt);
						final DeferStoreStatement dss = new DeferStoreStatement(
								stmt);
						dss.setContainingDefinition(def);
						def.getBody()[index] = dss;
					} else {
						// A defer is only handled directly inside a definition or a statement
						// body.
						throw new IllegalStateException(
								"Cannot handle template node parent of "
										+ parent.getClass());
					}
				}
				// Visiting continues into the original statement's children; only the parent's
				// slot was replaced.
				return super.visitFileStatement(stmt, path);
			}

			public Object pushAndDispatch(final ISyntaxElement element,
					final Stack<ISyntaxElement> context) {
				context.push(element);
				final Object ret = super.dispatch(element, context);
				// Popping after dispatch keeps the stack equal to the current nesting path.
				context.pop();
				return ret;
			}

			@SuppressWarnings("unchecked")
			@Override
			public Object visitFileStatement(final FileStatement stmt,
					final Object path) {
				return processFileStatement(stmt, (Stack<ISyntaxElement>) path);
			}

			@SuppressWarnings("unchecked")
			@Override
			public Object dispatch(final ISyntaxElement element,
					final Object path) {
				return pushAndDispatch(element, (Stack<ISyntaxElement>) path);
			}
		};
		tialNodesIndexer.visitTemplate(template, new Stack<ISyntaxElement>());
	}

	/**
	 * resourceId must be the namespace key; removing a negative entry lets the next load try
	 * again.
	 */
	public void evictResource(final String resourceId) {
		resources.remove(resourceId);
	}

	@Override
	public Set<XpandResource> getRelatedResources(final Resource resource) {
		return collectRelated(resource.getFullyQualifiedName());
	}

	/**
	 * Collects all templates named by the fully-qualified input name.
	 */
	private Set<XpandResource> collectRelated(final String fullyQualifiedName) {
		final String basePath = QualifiedNames.qualify(
				fullyQualifiedName, XPT_EXTENSION);
		final Set<XpandResource> resources = new LinkedHashSet<XpandResource>();
		@SuppressWarnings({ "unchecked", "rawtypes" })
		final List<String> related = (List<String>) (List) languageRegistry
				.findResources(basePath);
		for (final String rel : related) {
			XpandResource resource;
			try {
				resource = (XpandResource) loadResource(
						QualifiedNames.toDoubleColons(rel), XPT_EXTENSION);
				if (resource != null) {
					resources.add(resource);
				}
			} catch (final ParseException e) {
				final ErrorReporter logger = ErrorReporter.getInstance();
				logger.log(
						GeneratorMessage.TEMPLATE_PARSE_FAILED, new Object[] {
								rel, e.getMessage(), e });
			}
		}
		return resources;
	}

	/**
	 * Returns the entry template registered for the given namespace path and
	 * logs a message if there is none.
	 */
	public String getEntryTemplate(final String namespacePath) {
		final String registeredStart = languageRegistry
				.getAlias(namespacePath);
		if (registeredStart == null) {
			final ErrorReporter logger = ErrorReporter.getInstance();
			final String templateName = namespacePath;
			// Both placeholders are filled with namespacePath.
			final String template1 = String
					.format(
							"Skipping target language '%s', as there is no entry template available. By convention, the entry template should be included in a resource named '"
									+ "/%s/Model.xpt"
									+ "' and should have the name '"
									+ "start" + "' (without parameters).",
							templateName, namespacePath);
			logger.log(
					GeneratorMessage.NO_ENTRY_TEMPLATE, template1);
		}
		return registeredStart;
	}
}
