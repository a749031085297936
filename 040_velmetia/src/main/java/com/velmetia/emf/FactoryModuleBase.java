package com.velmetia.emf;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.FactoryModule;
import com.velmetia.features.DefaultFeatureAccessModule;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

public abstract class FactoryModuleBase
			implements FactoryModule{

	/**
	 * Static, so a single package instance is shared by every module.
	 */
	protected static final EPackage placeholderPackage = EcoreFactory.eINSTANCE.createEPackage();
	protected DefaultFeatureAccessModule featureAccessModule;
	
	

	public FactoryModuleBase(DefaultFeatureAccessModule featureAccessModule) {
		this.featureAccessModule = featureAccessModule;
	}
	public DefaultFeatureAccessModule getFeatureAccessModule() {
		return featureAccessModule;
	}
	/**
	 * Set-once: null is rejected, and setting the same context again does nothing. Replacing a
	 * non-null context throws IllegalStateException.
	 */
	public void setFeatureAccessModule(
					DefaultFeatureAccessModule featureAccessModule) {
		if(featureAccessModule==null){
			throw new NullPointerException();
		}
		if(this.featureAccessModule != featureAccessModule){
			if(this.featureAccessModule!=null){
				throw new IllegalStateException();
			}
			this.featureAccessModule = featureAccessModule;
		}
	}

	
	
	
	
	
	
	

	protected final Set<String> knownNames = new LinkedHashSet<String>();
	/**
	 * One PackageHandlerFactory per nsURI, kept in insertion order.
	 */
	private final Map<String,PackageHandlerFactory> handlersByUri = new LinkedHashMap<String,PackageHandlerFactory>();

	@Override
	public ClassHandlerFactory getClassHandlerFactoryForType(
					Object clazz) {
		ClassHandlerFactory factory;
		// Only EClasses and EEnums get package handlers. Other data types, and classifiers without
		// a package, go to the fallback.
		if(clazz instanceof EClassifier && (!(clazz instanceof EDataType) || clazz instanceof EEnum)){
				EClassifier classifier = (EClassifier)clazz;
				EPackage pkg;
				pkg = classifier.getEPackage();
				if(pkg!=null){
					factory = getOrCreatePackageHandler(pkg,null);
					return factory;
				}
				return createFallbackFactory(clazz);
		} else {
			return createFallbackFactory(clazz);
		}
	}
	/**
	 * By default there is no fallback, so such types yield null.
	 */
	protected ClassHandlerFactory createFallbackFactory(Object clazz) {
		return null;
	}
	@Override
	public ClassHandlerFactory getClassHandlerFactory(String nsURIOrAlias) {
		if(nsURIOrAlias==null){
			return null;
		} else {
			// A null package means the string is not a package URI, so it is tried as an alias.
			EPackage ep = loadPackage(nsURIOrAlias);
			if(ep==null){
			// It might be a named alias
				return resolveFactoryAlias(nsURIOrAlias);
			} else {
				PackageHandlerFactory packageFactory = getOrCreatePackageHandler(ep,null);
				// Ensure it actually exists in the namespace
				try {
					// The result is discarded. The call only probes whether the name exists in the
					// package, which ClassNotFoundException reports. A name found by scanning is
					// cached in the factory as a side effect.
					packageFactory.getClassHandler(nsURIOrAlias);
					return packageFactory;
				} catch (ClassNotFoundException e) {
					return null;
				}
			}
		}
	}
	protected ClassHandlerFactory resolveFactoryAlias(String nsURIOrAlias) {
		// Find alias
		String ns = resolveAlias(lookupPackage(nsURIOrAlias), nsURIOrAlias);
		// An alias that resolves to itself was already looked up and failed, so looking it up
		// again is skipped.
		if(ns==null || nsURIOrAlias.equals(ns)){
			// none known, otherwise already failed when looking up uri
			return null;
		}
		try {
			ClassHandler clazz = featureAccessModule.getClassHandler(ns);
			return clazz.getClassHandlerFactory();
		} catch (ClassNotFoundException e1) {
			return null;
		}
	}
	// Hook for locating the EPackage containing an alias
	protected EPackage lookupPackage(String nsURIOrAlias) {
		return null;
	}
	// Hook for converting an alias into the classname that it could be referring to.
	protected String resolveAlias(EPackage lookupPackage, String factoryTypeAlias) {
		return null;
	}
	protected abstract EPackage loadPackage(String typeOrClassName);
	@Override
	public ClassHandlerFactory getClassHandlerFactory(Object clazz) {
			if(clazz instanceof EEnumLiteral){
				return getClassHandlerFactoryForType(((EEnumLiteral)clazz).getEEnum());
			} else if(clazz instanceof EObject){
				EObject o = (EObject)clazz;
				EClass c = o.eClass();
				EPackage ep = c.getEPackage();
				// A proxy package needs a context to resolve, because resolvePackageProxy throws
				// without one.
				if(ep.eIsProxy()){
					// use the corresponding resource for resolution, if the object is a proxy itself.
					Object context=o;
					if(o.eIsProxy()){
						// A proxy object cannot resolve anything itself, so its resource is used
						// instead.
						context = o.eResource();
					}
					return getOrCreatePackageHandler(ep,context);
				}
				return getOrCreatePackageHandler(ep,null);
			} else if (clazz instanceof Enumerator){
				// Java enumerators are looked up by their Java class name through the string path.
				return getClassHandlerFactory(clazz.getClass().getName());
			} else {
				return null;
			}
	}
	/**
	 * Returns a PackageHandlerFactory for the given EPackage, reusing the one registered
	 * for its nsURI where possible.
	 *
	 * @param ePackage
	 * @param context object used to resolve the EPackage if it is a proxy
	 */
	protected PackageHandlerFactory getOrCreatePackageHandler(
					EPackage ePackage,
					Object context) {
		// Cases when a factory exists for the nsURI but holds another instance. New proxy: keep
		// the known package, reloading it first if it is also a proxy. Old proxy, new loaded:
		// attach the new resource and replace the factory only if it still differs. Both loaded:
		// replace.
		PackageHandlerFactory packageFactory=handlersByUri.get(ePackage.getNsURI());
		if(packageFactory!=null){
			EPackage oldPackage = packageFactory.getEPackage();
			if(oldPackage!=ePackage){
				if(ePackage.eIsProxy()){
					if(oldPackage.eIsProxy()){
						// It might have been loaded in the meantime, so reload
						//
						packageFactory.loadProxy();
						EPackage newPackage = packageFactory.getEPackage();
						onPackageReplaced(oldPackage, newPackage);
						oldPackage=newPackage;
					}
					onPackageReplaced(ePackage, oldPackage);
					// keep using the instance already known.
					ePackage=oldPackage;
				} else if(oldPackage.eIsProxy()){
					// attach the resource of the loaded package to the proxy-based factory
					packageFactory.attachResource(ePackage.eResource());
					onPackageReplaced(oldPackage, packageFactory.getEPackage());
					if(packageFactory.getEPackage()!=ePackage){
						// Invalidate PackageHandlerFactory so we replace its content
						packageFactory=null;
					}
				} else {
					// Invalidate PackageHandlerFactory so we replace its content
				packageFactory=null;
				}
			}
		}
		// Replacing a factory does not call onPackageReplaced.
		if(packageFactory== null){
			packageFactory = resolvePackageProxy(ePackage, context);
			handlersByUri.put(ePackage.getNsURI(),packageFactory);
		}
		return packageFactory;
	}
	/**
	 * Hook called when one package instance is replaced by another one.
	 * @param oldPackage
	 * @param newPackage
	 */
	protected void onPackageReplaced(EPackage oldPackage, EPackage newPackage) {
	}

	protected PackageHandlerFactory newPackageHandler(EPackage ePackage) {
		// Callers must resolve proxies first, as resolvePackageProxy does.
		if(ePackage.eIsProxy()){
			throw new IllegalStateException();
		}
		return new PackageHandlerFactory(featureAccessModule, ePackage);
	}
	/**
	 * Returns a new packageFactory for the given EPackage. A proxy package is first
	 * resolved against the context, which may be an EObject, a Resource or a ResourceSet.
	 * @param ep
	 * @param context
	 */
	protected PackageHandlerFactory resolvePackageProxy(EPackage ep, Object context) {
		// A proxy without a context throws. A context of another type, or a failed resolution,
		// leaves the proxy in place, and newPackageHandler then throws IllegalStateException.
		if(ep.eIsProxy()){
			if(context==null){
				throw new IllegalStateException();
			}
			if(context instanceof EObject){
				ep=(EPackage)EcoreUtil.resolve(ep, (EObject)context);
			} else if(context instanceof Resource){
				ep=(EPackage)EcoreUtil.resolve(ep, (Resource)context);
			} else if(context instanceof ResourceSet){
				ep=(EPackage)EcoreUtil.resolve(ep, (ResourceSet)context);
			}
		}
		return newPackageHandler(ep);
	}
}
