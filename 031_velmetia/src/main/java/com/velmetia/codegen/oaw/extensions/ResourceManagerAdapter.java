package com.velmetia.codegen.oaw.extensions;

import java.net.URL;
import java.util.Set;

import org.eclipse.internal.xpand2.model.XpandResource;
import org.eclipse.xtend.expression.Resource;
import org.eclipse.xtend.expression.ResourceManager;
import org.eclipse.xtend.expression.ResourceParser;

import com.velmetia.obf.loading.BaseResourceManager;

/**
 * Resolves a resource first as a template found by the locator, then through the base manager,
 * then as an Xtend resource; null when none matches.
 */
public class ResourceManagerAdapter implements ResourceLookup, ResourceManager{

	private final BaseResourceManager baseManager;

	private final PluginResourceManager delegate;
	
	public ResourceManagerAdapter(BaseResourceManager baseManager, PluginResourceManager delegate) {
		this.baseManager = baseManager;
		this.delegate = delegate;
	}

	@Override
	public Resource loadResource(String fqn, String fileExtension) {
		// The qualified name is turned into a slash path before the locator and Xtend lookups.
		String fileName = QualifiedNames.toSlashes(delegate.getFileName(fqn, fileExtension));
		URL template = delegate.getTemplateRegistry().getLocator().findUrl(fileName);
		if(template!=null)
			return delegate.loadTemplate(template, fileName, false, null, fqn, fileExtension);
		Resource base = baseManager.loadResource(fqn, fileExtension);
		if(base!=null)
			return base;
		Resource loadXtendResource = delegate.loadXtendResource(fileName, false, null, fqn, fileExtension);
		if(loadXtendResource!=null)
			return loadXtendResource;
		return null;
	}

	public void setFileEncoding(String encoding) {
		delegate.setFileEncoding(encoding);
	}

	public void registerParser(String extension, ResourceParser parser) {
		delegate.registerParser(extension, parser);
		
	}

	@Override
	public Set<XpandResource> getXpandResources(Resource resource) {
		return delegate.getXpandResources(resource);
	}

}
