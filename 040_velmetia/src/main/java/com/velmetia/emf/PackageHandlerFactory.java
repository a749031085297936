/*
 * Maps the classifiers of one EPackage to class handlers and answers lookups by Java instance
 * class name, by URI or qualified-name alias, and by classifier object. The constructor indexes a
 * handler for each EClass and EEnum up front, and getClassHandler(String) can still create a
 * handler lazily for a classifier matched by URI or qualified name. When the package is a proxy,
 * loadProxy or attachResource swap in the loaded instance through setEPackage. setEPackage hands
 * the new resource to each handler and rebuilds the classifier index. A ResourceChangeAdapter
 * triggers the same swap when a value change arrives for feature ID 0.
 */
package com.velmetia.emf;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class PackageHandlerFactory
implements ClassHandlerFactory, ProxyResolvable.ProxyHolder {

	/**
	 * Used to resolve a proxy package in loadProxy; it is set at construction and is null when the
	 * package had no resource or the resource has no set.
	 */
	private ResourceSet resourceSet;
	private Resource resource;
	private EPackage ePackage;
	/**
	 * Keyed by instance class name, only for classifiers that declare one, plus any type name that
	 * getClassHandler(String) matched by scanning.
	 */
	private Map<String, AbstractEClassHandler> handlersByClassName = new LinkedHashMap<String, AbstractEClassHandler>();
	/**
	 * Each handler appears twice here, under the classifier's URI string and under its qualified
	 * name.
	 */
	private Map<String, AbstractEClassHandler> handlersByAlias = new LinkedHashMap<String, AbstractEClassHandler>();
	/**
	 * Main index; rebuildIndex re-keys it by resolved classifier, and getClassHandlers returns its
	 * values.
	 */
	private Map<EClassifier, AbstractEClassHandler> handlersByClassifier = new LinkedHashMap<EClassifier, AbstractEClassHandler>();
	private DefaultFeatureAccessModule featureAccessModule;
	/**
	 * Creates the factory for the given EPackage and indexes its classifiers.
	 * If the package belongs to a resource set, an adapter is registered so that
	 * later changes of the package are picked up.
	 * @param accessModule
	 * @param ePackage
	 */
	public PackageHandlerFactory(DefaultFeatureAccessModule accessModule, EPackage ePackage) {
		this.featureAccessModule = accessModule;
		this.ePackage=ePackage;
		this.resource=ePackage.eResource();
		this.resourceSet=resource==null?null:resource.getResourceSet();
		// Only a package inside a resource set gets an adapter; a package with no resource or no
		// set is indexed once and not watched for changes.
		if(resourceSet!=null){
			PackageAdapterFactory packageAdapterFactory = new PackageAdapterFactory(resourceSet);
			packageAdapterFactory
						.adaptPackage(ePackage, PackageAdapter.class)
						.eAdapters().add(new ResourceChangeAdapter());
		}
		indexClassifiers();
	}

	public EPackage getEPackage() {
		loadProxy();
		return ePackage;
	}
	@Override
	public EObject getProxy() {
		return ePackage;
	}

	private void indexClassifiers() {
		Collection<EClassifier> classifiers = ePackage.getEClassifiers();
		for(Iterator<EClassifier> it = classifiers.iterator(); it.hasNext();){
			EClassifier classifier = it.next();
			// Skipping classifiers already in the index keeps existing handlers when rebuildIndex
			// runs after a package swap, so only new classifiers get fresh handlers.
			AbstractEClassHandler handler = handlersByClassifier.get(classifier);
			if(handler!=null){
				// Index already contains mapping for this classifier.
				continue;
			}
			String instanceClassName = classifier.getInstanceClassName();
			handler= createClassHandler(classifier);
			if(handler==null){
				continue;
			}
			if(instanceClassName!=null){
				// Include name mapping if known from code, otherwise fall back to qualified names.
				handlersByClassName.put(instanceClassName, handler);
			}
			// Both alias keys always point to the handler, so a lookup by URI string or qualified
			// name finds it even without an instance class name.
			handlersByAlias.put(AbstractEClassHandler.toUriString(classifier),handler);
			handlersByAlias.put(AbstractEClassHandler.qualifiedNameOf(classifier),handler);
			handlersByClassifier.put(classifier, handler);
		}
	}

	protected AbstractEClassHandler createClassHandler(EClassifier classifier) {
		AbstractEClassHandler handler = null;
		// Only EClass and EEnum get handlers; any other data type yields null and is left out of
		// every index.
		if(classifier instanceof EClass){
			EClass ec = (EClass)classifier;
			handler = new ClassHandlerImpl(ec, featureAccessModule,this);
		} else if(classifier instanceof EEnum){
			EEnum ee = (EEnum)classifier;
			handler = new EEnumHandler(ee,featureAccessModule,this);
		}
		return handler;
	}
	@Override
	public ClassHandler getClassHandlerForType(Object clas) throws ClassNotFoundException {
		// A non-enum EDataType fails this test and ends in the final ClassNotFoundException, since
		// no handler exists for it.
		if(clas instanceof EClassifier && (!(clas instanceof EDataType) || clas instanceof EEnum)){
			// Resolves this package first so the package comparison below uses the loaded
			// instance.
			loadProxy();
			EClassifier classifier = (EClassifier)clas;
			// A proxy classifier is accepted without the package check, then resolved against this
			// package if no handler is keyed by the proxy itself; a classifier from another
			// package is rejected.
			if(classifier.eIsProxy() || classifier.getEPackage() == this.ePackage){
				ClassHandler handler = handlersByClassifier.get(classifier);
				if(handler==null){
					if(classifier.eIsProxy()){
						classifier = (EClassifier) EcoreUtil.resolve(classifier,ePackage);
						handler = handlersByClassifier.get(classifier);
						if(handler==null){
							throw new ClassNotFoundException(String.valueOf(clas));
						}
					} else {
						throw new ClassNotFoundException(String.valueOf(clas));
					}
				}
				return handler;
			} else {
				throw new ClassNotFoundException(String.valueOf(clas));
			}
		} else if(clas instanceof Class){
			// getName returns the binary name of the class (includes $nestedClassName)
			return getClassHandler(((Class<?>)clas).getName());
		} else {
			throw new ClassNotFoundException(String.valueOf(clas));
		}
	}
	@Override
	public ClassHandler getClassHandler(String typeName)
			throws ClassNotFoundException {
			// Lookup order is instance class name, then alias, then a linear scan of the
			// classifiers; a match from the scan is cached under all keys so the next call hits a
			// map.
			AbstractEClassHandler handler = handlersByClassName.get(typeName);
			if(handler!=null){
				return handler;
			}
			handler = handlersByAlias.get(typeName);
			if(handler!=null){
				return handler;
			}
			Iterator<EClassifier> it = ePackage.getEClassifiers().iterator();
			while(it.hasNext()){
				EClassifier classifier = it.next();
				String uriString = ClassHandlerImpl.toUriString(classifier);
				String byInstanceName = ClassHandlerImpl.qualifiedNameOf(classifier);
				if(typeName.equals(uriString) || typeName.equals(byInstanceName)){
					handler = createClassHandler(classifier);
					// A match on a classifier that is neither EClass nor EEnum, such as a plain
					// EDataType, fails here.
					if(handler==null){
						throw new ClassNotFoundException("Class not found (Note: inner classes not supported): "+typeName);
					}
					// Add handler based on classname, if used
					handlersByClassName.put(typeName, handler);
					handlersByAlias.put(uriString,handler);
					handlersByAlias.put(byInstanceName,handler);
					handlersByClassifier.put(classifier, handler);
					return handler;
				}
			}
			throw new ClassNotFoundException("Class not found (Note: inner classes not supported): "+typeName);
	}
	@Override
	public ClassHandler getClassHandler(Object clas)
			throws ClassNotFoundException {
		// EEnumLiteral is tested before EObject because a literal is itself an EObject whose
		// eClass is not its enum.
		if(clas instanceof EEnumLiteral){
			return getClassHandlerForType(((EEnumLiteral)clas).getEEnum());
		} else if(clas instanceof EObject){
			return getClassHandlerForType(((EObject)clas).eClass());
        } else if(clas instanceof Enum){
            return getClassHandler(clas.getClass().getName());
		}
		throw new ClassNotFoundException("Class not found (Note: inner classes not supported): "+clas.getClass().getName());
	}

	/**
	 * Returns the class handlers created so far.
	 */
	public Collection<? extends AbstractEClassHandler> getClassHandlers() {
		// The result is a view of the index, so it reflects later additions and rebuilds.
		return handlersByClassifier.values();
	}
	public Set<String> getClassNames() {
		return handlersByClassName.keySet();
	}

	protected DefaultFeatureAccessModule getFeatureAccess() {
		return featureAccessModule;
	}

	public ResourceSet getResourceSet() {
		return resourceSet;
	}
	private class ResourceChangeAdapter
					extends AdapterImpl {

		@Override
		public void notifyChanged(Notification notification) {
			// Reacts only to notifications for feature ID 0 that actually change a value, and
			// takes the new value as the replacement package.
			if(notification.getFeatureID(null)==0){
				if(!notification.isTouch()){
					PackageHandlerFactory.this.setEPackage((EPackage)notification.getNewValue());
				}
			}
		};
	}

	@Override
	public void loadProxy() {
		// Resolution goes through the resource set fixed at construction; if the package stays a
		// proxy nothing changes, and a later call tries again.
		if(ePackage.eIsProxy()){
			EPackage ep = (EPackage) EcoreUtil.resolve(ePackage, resourceSet);
			if(!ep.eIsProxy()){
				ep.eAdapters().add(new ResourceChangeAdapter());
				// Update facade for own clients
				setEPackage(ep);
			}
		}
	}

	@Override
	public void attachResource(Resource resource) {
		// ePackage must still be a proxy here, because the fragment of its proxy URI locates the
		// loaded package in the given resource; if nothing is found there, the factory is left
		// unchanged.
		EPackage pack = (EPackage) resource.getEObject(((InternalEObject)ePackage).eProxyURI().fragment());
		if(pack!=null){
			pack.eAdapters().add(new ResourceChangeAdapter());
			PackageHandlerFactory.this.setEPackage(pack);
		}
	}
	private void rebuildIndex() {
		// Copies the handlers out first because the map is cleared and refilled, then keys each by
		// its resolved classifier before indexClassifiers adds handlers for classifiers not yet
		// present.
		AbstractEClassHandler[] values = handlersByClassifier.values().toArray(new AbstractEClassHandler[handlersByClassifier.size()]);
		handlersByClassifier.clear();
		for(AbstractEClassHandler value: values){
			handlersByClassifier.put(value.getResolvedClassifier(), value);
		}
		indexClassifiers();
	}
	/**
	 * Switches to the given package unless it is a proxy, and updates the handlers.
	 *
	 * @param ePackage2
	 */
	void setEPackage(EPackage ePackage2) {
		if(ePackage2.eIsProxy()){
			// Since we still reference it, keep the proxy
			return;
		}
		// Update resource information
		this.resource=ePackage2.eResource();
		this.ePackage=ePackage2;
		// Handlers receive the new resource before the index is rebuilt from their resolved
		// classifiers.
		propagateResource(resource);
		rebuildIndex();
	}
	private void propagateResource(Resource resource) {
		for(Iterator<? extends AbstractEClassHandler> it = getClassHandlers().iterator();it.hasNext();){
			AbstractEClassHandler handler = it.next();
			handler.attachResource(resource);
		}
	}
}
