/*
 * Implements the linking facade on top of per-resource LinkStore instances, reached through an EMF
 * adapter factory attached to each resource. The constructor reads three extension points once:
 * navigation providers keyed by element type, link providers that resolveEnd tries in order, and a
 * single range collection handler. Ends and links are created and removed through getStore, while
 * removing a single end is handed to the navigation provider for its type. Several public methods
 * catch exceptions and log them as warnings instead of throwing.
 */
package com.velmetia.obf.linking;

import com.velmetia.linking.LinkTuple;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkingFacade;
import com.velmetia.linking.Messages;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.processing.Adapter2;
import com.velmetia.obf.processing.Handler;
import com.velmetia.obf.processing.Reporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.resource.Resource;
import org.osgi.framework.Bundle;

@SuppressWarnings("deprecation")
public class LinkingFacadeImpl implements LinkingFacade {

	/**
	 * One factory serves all resources; because EMF reuses an adapter already attached for the
	 * type, repeated getStore calls on the same resource reach the same adapter.
	 */
	private final LinkStoreAdapterFactory adapterFactory = new LinkStoreAdapterFactory();

	/**
	 * Keyed by category, so a later contribution for the same category replaces an earlier one
	 * when put overwrites it.
	 */
	private final Map<ElementType, Handler> navigationProviders = new LinkedHashMap<ElementType, Handler>();

	/**
	 * Stays null if its extension point has no contribution or loading failed; registerCollection
	 * checks for that.
	 */
	private Reporter rangeHandler;

	/**
	 * Kept in load order, which is the order resolveEnd asks them in.
	 */
	private final List<Adapter2> linkProviders = new ArrayList<Adapter2>();

	public LinkingFacadeImpl() {

		try {

			IExtensionRegistry reg = Platform.getExtensionRegistry();
			// The three loads run in this order inside one try, so a failure while loading link
			// providers also skips the range handler. Navigation provider failures are caught per
			// element inside their own loop and do not stop the loads after them.
			loadNavigationProviders(reg);
			loadLinkProviders(reg);
			loadRangeCollectionHandler(reg);

		}
		catch (Exception e) {
			StatusLog.getInstance()
					.logWithException(Severity.ERROR, "Failed to set up the linking API backend - maybe the \"com.velmetia.linking.providers\" plugin is missing?", e); //$NON-NLS-1$
		}

	}

	public LinkStoreAdapterFactory getAdapterFactory() {
		return adapterFactory;
	}

	// simply retrieve a store for the resource referenced
	public LinkStore getStore(Resource file) {
		if (file != null) {
			// EMF's adapt reuses an adapter already attached to the resource for this type, or
			// creates one through createAdapter and attaches it.
			return adapterFactory.adaptToStore(file, LinkStore.class).getValue();
		}
		// Callers that chain onto the returned store, such as createEnd, need a non-null file.
		return null;
	}

	// common pattern for extension contributions and how to load their
	// listeners.
	private void loadNavigationProviders(IExtensionRegistry reg) throws Exception {
		IExtension[] extensions = reg.getExtensionPoint("com.velmetia.linking.navigationProvider").getExtensions(); //$NON-NLS-1$
		for (IExtension extension : extensions) {
			// Classes are loaded through the contributing bundle, so that bundle's class loader
			// resolves them.
			Bundle bundle = Platform.getBundle(extension.getContributor().getName());
			for (IConfigurationElement configElement : extension.getConfigurationElements()) {
				try {
					Handler listener = (Handler) bundle.loadClass(configElement.getAttribute("class")) //$NON-NLS-1$
							.newInstance();
					ElementType category = ElementType.fromString(configElement.getAttribute("category")); //$NON-NLS-1$
					navigationProviders.put(category, listener);
				}
				catch (Exception e) {
					StatusLog.getInstance()
							.logWithException(Severity.ERROR, "Failed to load a navigation provider contribution", e); //$NON-NLS-1$
				}
			}
		}
	}

	// similar thing for link providers
	private void loadLinkProviders(IExtensionRegistry reg) throws Exception {
		IExtension[] extensions = reg.getExtensionPoint("com.velmetia.linking.linkProvider").getExtensions(); //$NON-NLS-1$
		for (IExtension extension : extensions) {
			Bundle bundle = Platform.getBundle(extension.getContributor().getName());
			for (IConfigurationElement configElement : extension.getConfigurationElements()) {
				@SuppressWarnings("rawtypes")
				Class clazz = bundle.loadClass(configElement.getAttribute("class")); //$NON-NLS-1$
				// Unlike navigation providers, a failing element is not caught here: the exception
				// leaves the method and ends the constructor's loading, so the remaining link
				// providers and the range handler are not loaded.
				linkProviders.add((Adapter2) clazz.newInstance());
			}
		}
	}

	// only the first contribution is used
	private void loadRangeCollectionHandler(IExtensionRegistry reg) throws Exception {
		IExtension[] extensions = reg.getExtensionPoint("com.velmetia.linking.rangeCollectionHandler").getExtensions(); //$NON-NLS-1$
		// An empty extension list makes this index throw; the constructor catches that and logs an
		// error, leaving rangeHandler null.
		IExtension extension = extensions[0];
		Bundle bundle = Platform.getBundle(extension.getContributor().getName());
		IConfigurationElement configElement = extension.getConfigurationElements()[0];
		rangeHandler = (Reporter) bundle.loadClass(configElement.getAttribute("class")) //$NON-NLS-1$
				.newInstance();
	}

	@Override
	public LinkEnd createEnd(Resource file, ElementType category, String name, String resourceUri) {
		// With create set to true, an end already indexed under the same fragment ID is returned
		// instead of a new one. The arguments are passed in this order: name fills the path
		// parameter and resourceUri fills the fragment ID parameter.
		return getStore(file).getOrCreateTupleEnd(category, name, resourceUri, true);
	}

	@Override
	public LinkEnd createRangeEnd(Resource file, ElementType category, String path, int start, int length) {
		// An existing range is reused only when category, path, start and this length value all
		// match; the length is passed where the store expects the end offset.
		return getStore(file).getOrCreateLink(category, path, start, length, true);
	}

	@Override
	public synchronized void registerCollection(String resourceName, Collection<?> links){
		// Synchronized on this facade, as refreshLinks is, so range reporting and end removal do
		// not interleave.
		if (rangeHandler != null) {
			rangeHandler.report(this, resourceName, links);
		}
		else {
			StatusLog.getInstance()
					.logFormattedWithException(Severity.WARNING, "Did not store code ranges for file \"%s\" - no range collection handler available", new IllegalStateException(), resourceName); //$NON-NLS-1$
		}
	}

	@Override
	public synchronized void refreshLinks(Resource resource, Set<String> linkIds){

		try {
			// retrieve the store
			LinkStore store = getStore(resource);

			// remove these ranges
			if (store != null) {
				// The store is null when resource is null, and then nothing is removed. removeEnds
				// skips IDs it does not know.
				store.removeEnds(linkIds);
			}

		}
		catch (Exception e) {
			StatusLog.getInstance()
					.logFormattedWithException(Severity.WARNING, Messages.LinkingFacadeImpl_4, e);
		}
	}

	@Override
	public void removeLinksFor(String resourceUri) {
		try {
			// Only parseEndpoint can throw into this catch, because removeEnd logs its own
			// exceptions.
			removeEnd(LinkUtil.parseEndpoint(resourceUri));
		}
		catch (Exception e) {
			StatusLog.getInstance()
					.logFormattedWithException(Severity.WARNING, Messages.LinkingFacadeImpl_5, e, resourceUri);
		}
	}

	@Override
	public void removeEnd(LinkEnd tupleEnd) {
		try {
			if (LinkUtil.isValidEndpoint(tupleEnd)) {
				Handler listener = navigationProviders.get(tupleEnd.getType());
				if (listener != null) {
					// No store is touched here; the navigation provider registered for the end's
					// type is handed the end through process.
					listener.process(tupleEnd);
				}
				else {
					// Invalid ends, and types without a provider, raise exceptions that the catch
					// below turns into warnings, so callers never see a failure.
					throw new RuntimeException(String.format("No navigation provider available for link category \"%s\"", tupleEnd.getType())); //$NON-NLS-1$
				}
			}
			else {
				throw new RuntimeException(String.format(Messages.LinkingFacadeImpl_0, tupleEnd));
			}
		}
		catch (Exception e) {
			StatusLog.getInstance()
					.logFormattedWithException(Severity.WARNING, Messages.LinkingFacadeImpl_6, e);
		}
	}

	@Override
	public List<LinkEnd> getLinkedEnds(LinkEnd end) {

		try {

			if (LinkUtil.isValidEndpoint(end)) {

				List<LinkEnd> partners = new ArrayList<LinkEnd>();

				// iterate all models
				for (Object element : UmlLabPlugin.getInstance()
						.getManagerService()
						.getPackages()) {
					// Every element from the manager service is cast to a UML Package; an element
					// of any other type throws, and the whole call falls back to the empty list.
					org.eclipse.uml2.uml.Package model = (org.eclipse.uml2.uml.Package) element;
					Resource modelResource = model.eResource();
					if (modelResource != null) {
						// getStore attaches a store adapter to any model resource that has none
						// yet.
						LinkStore modelStore = getStore(modelResource);
						if (modelStore != null && (!modelStore.isEmpty())) {
							Collection<LinkEnd> linked = modelStore.getLinkedTuples(end);
							if (linked != null && !linked.isEmpty()) {
								// Results are appended model by model, so an end linked in several
								// stores appears once for each store. The list is sorted
								// afterwards by LinkEnd's natural ordering.
								partners.addAll(linked);
							}
						}
					}
				}

				// finalize
				Collections.sort(partners);
				return partners;

			}

		}
		catch (Exception e) {
			StatusLog.getInstance()
					.logFormattedWithException(Severity.WARNING, Messages.LinkingFacadeImpl_8, e);
		}

		// Reached for invalid ends and after any logged failure.
		return Collections.emptyList();

	}

	@Override
	public LinkEnd resolveEnd(Object o) {

		try {
			Iterator<Adapter2> iter = linkProviders.iterator();
			while (iter.hasNext()) {
				Adapter2 provider = iter.next();
				// The first provider whose matches accepts the object decides the result, even if
				// its adapt returns null; later providers are not asked.
				if (provider.matches(o)) {
					return provider.adapt(o);
				}
			}
		}
		catch (Exception e) {
			StatusLog.getInstance()
					.logFormattedWithException(Severity.WARNING, Messages.LinkingFacadeImpl_9, e);
		}

		// Returned when no provider matches or one of them threw.
		return null;

	}

	@Override
	public boolean areLinked(LinkEnd e1, LinkEnd e2) {
		Collection<LinkTuple> l1 = e1.getLinks();
		Collection<LinkTuple> l2 = e2.getLinks();
		for (LinkTuple link : l1) {
			// Ends count as linked when both hold the same LinkTuple, as judged by contains.
			if (l2.contains(link)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public LinkTuple createLink(Resource file, LinkEnd e1, LinkEnd e2) {

		LinkTuple tupleLink = new LinkTuple();
		tupleLink.setSourceEnd(e1);
		tupleLink.setTargetEnd(e2);
		// Both ends reference the link before it is stored, so if registering fails, the returned
		// link is still attached to them but absent from the store.
		e1.addLink(tupleLink);
		e2.addLink(tupleLink);

		try {
			// register indexes the ends only when LinkUtil.isValid accepts the link, and it
			// returns the same instance either way. A null file makes getStore return null, and
			// the resulting exception is caught and logged.
			return getStore(file).register(tupleLink);
		}
		catch (Exception e) {
			StatusLog.getInstance()
					.logFormattedWithException(Severity.WARNING, Messages.LinkingFacadeImpl_2, e);
		}

		return tupleLink;

	}

	@Override
	public LinkTuple findLink(Resource m,LinkEnd e1,LinkEnd e2){

		// The first link of e1 that e2 also holds is returned as is, without registering it in the
		// store of m.
		for (LinkTuple link : e1.getLinks()) {
			if (e2.getLinks().contains(link)) {
				return link;
			}
		}

		// If none exists, builds and registers a new link exactly as createLink does.
		LinkTuple tupleLink = new LinkTuple();
		tupleLink.setSourceEnd(e1);
		tupleLink.setTargetEnd(e2);
		e1.addLink(tupleLink);
		e2.addLink(tupleLink);

		try{
			return getStore(m).register(tupleLink);
		}catch(Exception e){
			StatusLog.getInstance().logFormattedWithException(Severity.WARNING, Messages.LinkingFacadeImpl_2,e);
		}
		return tupleLink;
	}
	
}
