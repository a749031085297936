package com.velmetia.obf.util;

import java.util.Map;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;

/**
 * A resource set that hands every call to the wrapped one, so its resources are loaded into and
 * shared with the wrapped set.
 */
public class ResourceSetWrapper implements ResourceSet {

	private final ResourceSet delegate;

	public ResourceSetWrapper(ResourceSet delegate) {
		this.delegate = delegate;
	}

	public ResourceSet getDelegate() {
		return delegate;
	}

	public EList<Resource> getResources() {
		return delegate.getResources();
	}

	public TreeIterator<Notifier> getAllContents() {
		return delegate.getAllContents();
	}

	public EList<AdapterFactory> getAdapterFactories() {
		return delegate.getAdapterFactories();
	}

	public Map<Object, Object> getLoadOptions() {
		return delegate.getLoadOptions();
	}

	public EObject getEObject(URI uri, boolean loadOnDemand) {
		return delegate.getEObject(uri, loadOnDemand);
	}

	public Resource getResource(URI uri, boolean loadOnDemand) {
		return delegate.getResource(uri, loadOnDemand);
	}

	public Resource createResource(URI uri) {
		return delegate.createResource(uri);
	}

	public Resource createResource(URI uri, String contentType) {
		return delegate.createResource(uri, contentType);
	}

	public Resource.Factory.Registry getResourceFactoryRegistry() {
		return delegate.getResourceFactoryRegistry();
	}

	public void setResourceFactoryRegistry(Resource.Factory.Registry registry) {
		delegate.setResourceFactoryRegistry(registry);
	}

	public URIConverter getURIConverter() {
		return delegate.getURIConverter();
	}

	public void setURIConverter(URIConverter converter) {
		delegate.setURIConverter(converter);
	}

	public EPackage.Registry getPackageRegistry() {
		return delegate.getPackageRegistry();
	}

	public void setPackageRegistry(EPackage.Registry registry) {
		delegate.setPackageRegistry(registry);
	}

	public EList<Adapter> eAdapters() {
		return delegate.eAdapters();
	}

	public boolean eDeliver() {
		return delegate.eDeliver();
	}

	public void eSetDeliver(boolean deliver) {
		delegate.eSetDeliver(deliver);
	}

	public void eNotify(Notification notification) {
		delegate.eNotify(notification);
	}
}
