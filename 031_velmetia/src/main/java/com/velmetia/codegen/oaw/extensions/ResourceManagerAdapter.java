/*
 * Resource manager that loads a resource in three steps: from a URL found in the delegate's
 * language registry, then from the base manager, then through the delegate's internal loader,
 * returning null if none finds it. Encoding, parser registration and related-resource queries go
 * to the delegate only.
 */
package com.velmetia.codegen.oaw.extensions;

import java.net.URL;
import java.util.Set;

import org.eclipse.internal.xpand2.model.XpandResource;
import org.eclipse.xtend.expression.Resource;
import org.eclipse.xtend.expression.ResourceManager;
import org.eclipse.xtend.expression.ResourceParser;


public class ResourceManagerAdapter implements XpandResourceProvider, ResourceManager{

	private final ResourceManager baseManager;

	private final PluginResourceManager delegate;
	
	public ResourceManagerAdapter(ResourceManager baseManager, PluginResourceManager delegate) {
		this.baseManager = baseManager;
		this.delegate = delegate;
	}

	@Override
	public Resource loadResource(String fqn, String fileExtension) {
		// The delegate's qualified template name is turned from "::" into "/" form, because the
		// registry looks up paths.
		String fileName = QualifiedNames.toSlashes(delegate.qualifiedTemplateName(fqn, fileExtension));
		URL template = delegate.getLanguageRegistry().getResourceUrl(fileName);
		if(template!=null)
			return delegate.parseResource(template, fileName, false, null, fqn, fileExtension);
		Resource base = baseManager.loadResource(fqn, fileExtension);
		if(base!=null)
			return base;
		Resource loadXtendResource = delegate.loadResourceInternal(fileName, false, null, fqn, fileExtension);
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
	public Set<XpandResource> getRelatedResources(Resource resource) {
		return delegate.getRelatedResources(resource);
	}

}
