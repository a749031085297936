/*
 * Builds and caches class handlers for the classifiers of one EPackage: EClasses get
 * EClassHandler, EEnums get EnumClassHandler, and other data types get none. Handlers are indexed
 * three ways: by Java instance class name, by alias (type name and classifier URI), and by
 * classifier. They are looked up by type, by name or from an instance. When the package is a
 * proxy, resolve and loadResource swap in the real package, push its resource to every handler and
 * rebuild the index. An adapter triggers the same replacement when the package reports a change.
 */
package com.velmetia.obf.ecore;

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
import org.eclipse.emf.common.util.EList;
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

public class PackageClassHandlerFactory implements ClassHandlerFactory, ProxyResolver.ProxyHolder
{
	private ResourceSet resourceSet;
	private Resource resource;
	private EPackage ePackage;
	/**
	 * Keyed by instance class name, and also by whatever name getClassHandler(String) was asked
	 * for when it created a handler lazily.
	 */
	private Map<String, EcoreClassHandler> classesByName = new LinkedHashMap<String, EcoreClassHandler>();
	private Map<String, EcoreClassHandler> classesByAlias = new LinkedHashMap<String, EcoreClassHandler>();
	/**
	 * The authoritative set of handlers; indexClassifiers uses it to skip classifiers that already
	 * have one.
	 */
	private Map<EClassifier, EcoreClassHandler> handlersByType = new LinkedHashMap<EClassifier, EcoreClassHandler>();
	private DefaultFeatureAccessModule featureAccess;

	/**
	 * resource and resourceSet stay null for a package outside any resource, and then no
	 * replacement adapter is attached.
	 */
	public PackageClassHandlerFactory(DefaultFeatureAccessModule featureAccess, EPackage ePackage)
	{
		this.featureAccess = featureAccess;
		this.ePackage = ePackage;
		this.resource = ePackage.eResource();
		this.resourceSet = (resource == null) ? null : resource.getResourceSet();

		if (resourceSet != null)
		{
			// A non-touch notification from the adapted object with feature ID 0 makes this
			// factory replace its package.
			new PackageAdapterFactory(resourceSet).adaptPackage(ePackage, PackageAdapter.class).eAdapters().add(new PackageReplacementAdapter());
		}
		indexClassifiers();
	}
	public EPackage getPackage()
	{
		resolve();
		return ePackage;
	}
	public EObject getProxyObject()
	{
		return ePackage;
	}
	/**
	 * Classifiers already in handlersByType are skipped, so after rebuildIndex this adds handlers
	 * only for new classifiers. A classifier without an instance class name is indexed by alias
	 * and type only.
	 */
	private void indexClassifiers()
	{
		EList<EClassifier> eClassifiers = ePackage.getEClassifiers();
		for (Iterator<EClassifier> i = eClassifiers.iterator(); i.hasNext();) 
		{
			EClassifier eClassifier = i.next();
			boolean registered = handlersByType.get(eClassifier) != null;

			if (registered)
				continue;

			String className = eClassifier.getInstanceClassName();
			EcoreClassHandler handler = createClassHandler(eClassifier);
			if (handler != null)
			{
				if (className != null)
					classesByName.put(className, handler);
				classesByAlias.put(EcoreClassHandler.getTypeName(eClassifier), handler);
				classesByAlias.put(EcoreClassHandler.getClassifierUri(eClassifier), handler);
				handlersByType.put(eClassifier, handler);
			}
		}
	}
	/**
	 * Returns null for any classifier that is neither an EClass nor an EEnum, and callers then
	 * leave it unindexed.
	 */
	protected EcoreClassHandler createClassHandler(EClassifier eClassifier)
	{
		EcoreClassHandler classHandler = null;
		
		if (eClassifier instanceof EClass)
		{
			EClass eClass = (EClass) eClassifier;
			classHandler = new EClassHandler(eClass, featureAccess, this);
		}
		else if (eClassifier instanceof EEnum)
		{
			EEnum eEnum = (EEnum) eClassifier;
			classHandler = new EnumClassHandler(eEnum, featureAccess, this);
		}
		
		return classHandler;
	}
	public ClassHandler getClassHandlerForType(Object type) throws ClassNotFoundException
	{
		// Accepts EClasses and EEnums only. Other data types and non-classifiers, except Java
		// Classes, end in ClassNotFoundException.
		if (type instanceof EClassifier && (!(type instanceof EDataType) || type instanceof EEnum))
		{
			this.resolve();
			EClassifier eType = (EClassifier)type;
			// A resolved classifier from another package is refused. A proxy passes this check
			// because its package is not yet known.
			if (!eType.eIsProxy() && eType.getEPackage() != ePackage)
				throw new ClassNotFoundException(String.valueOf(type));
			EcoreClassHandler classHandler = handlersByType.get(eType);
			if (classHandler == null)
			{
				// A proxy with no entry is resolved against this package and looked up again. A
				// non-proxy with no entry is simply unknown.
				if (!eType.eIsProxy())
					throw new ClassNotFoundException(String.valueOf(type));
				EClassifier resolvedType = (EClassifier) EcoreUtil.resolve(eType, ePackage);
				classHandler = handlersByType.get(resolvedType);
				if (classHandler == null)
					throw new ClassNotFoundException(String.valueOf(type));
			}
			return classHandler;
		}
		else if (type instanceof Class)
		{
			return getClassHandler(((Class) type).getName());
		}
		throw new ClassNotFoundException(String.valueOf(type));
	}
	/**
	 * Checks the name map, then the alias map, and then scans the classifiers for a matching type
	 * name or URI, creating and caching a handler on the first hit. If the matching classifier
	 * yields no handler, the scan stops and the method throws.
	 */
	public ClassHandler getClassHandler(String className) throws ClassNotFoundException
	{
		EcoreClassHandler ecoreClassHandler = classesByName.get(className);
		if (ecoreClassHandler != null)
			return ecoreClassHandler;
		ecoreClassHandler = classesByAlias.get(className);
		if (ecoreClassHandler != null)
			return ecoreClassHandler;
		for (Iterator<EClassifier> i = ePackage.getEClassifiers().iterator(); i.hasNext();)
		{
			EClassifier eClassifier = i.next();
			String name = EcoreClassHandler.getTypeName(eClassifier);
			String uri = EcoreClassHandler.getClassifierUri(eClassifier);
			if ((className.equals(name)) || (className.equals(uri)))
			{
				EcoreClassHandler handler = createClassHandler(eClassifier);
				if (handler == null)
					break;
				classesByName.put(className, handler);
				classesByAlias.put(name, handler);
				classesByAlias.put(uri, handler);
				handlersByType.put(eClassifier, handler);
				return handler;
			}
		}
		throw new ClassNotFoundException("Class not found (Note: inner classes not supported): " + className);
	}
	/**
	 * Enum literals map to their EEnum, EObjects to their EClass, and Java enums to their class
	 * name.
	 */
	public ClassHandler getClassHandler(Object classDomain) throws ClassNotFoundException
	{
		if (classDomain instanceof EEnumLiteral)
			return getClassHandlerForType(((EEnumLiteral)classDomain).getEEnum());
		else if (classDomain instanceof EObject)
			return getClassHandlerForType(((EObject)classDomain).eClass());
		else if (classDomain instanceof Enum)
			return getClassHandler(classDomain.getClass().getName());
		throw new ClassNotFoundException("Class not found (Note: inner classes not supported): " + classDomain.getClass().getName());
	}
	
	/**
	 * Returns the map's live view in insertion order; it changes as handlers are added or the
	 * index is rebuilt.
	 */
	public Collection<? extends EcoreClassHandler> getAllClassHandlers()
	{
		return handlersByType.values();
	}
	public Set<String> getClassNames()
	{
		return classesByName.keySet();
	}
	protected DefaultFeatureAccessModule getFeatureAccess()
	{
		return featureAccess;
	}
	public ResourceSet getResourceSet()
	{
		return resourceSet;
	}
	private class PackageReplacementAdapter extends AdapterImpl
	{
		public void notifyChanged(Notification notification)
		{
			if ((notification.getFeatureID(null) == 0) && 
					(!notification.isTouch()))
				replacePackage((EPackage)notification.getNewValue());
		}
	}
	/**
	 * Does nothing unless the package is a proxy. If resolution against the resource set still
	 * yields a proxy, the state is left unchanged.
	 */
	public void resolve()
	{
		if (ePackage.eIsProxy())
		{
			EPackage newPackage = (EPackage) EcoreUtil.resolve(ePackage, resourceSet);
			if (!newPackage.eIsProxy())
			{
				new PackageAdapterFactory(resourceSet).adaptPackage(newPackage, PackageAdapter.class).eAdapters().add(new PackageReplacementAdapter());
				replacePackage(newPackage);
			}
		}
	}
	/**
	 * Finds the package in the given resource by the fragment of the current package's proxy URI;
	 * nothing changes if it is absent.
	 */
	public void loadResource(Resource resource)
	{
		EPackage pkg = (EPackage)resource.getEObject(((InternalEObject)ePackage).eProxyURI().fragment());
		if (pkg != null)
		{
			new PackageAdapterFactory(resourceSet).adaptPackage(pkg, PackageAdapter.class).eAdapters().add(new PackageReplacementAdapter());
			replacePackage(pkg);
		}
	}
	/**
	 * The handlers are copied out first because the map is cleared, then re-keyed by each
	 * handler's current EClass. The name and alias maps keep their entries.
	 */
	private void rebuildIndex()
	{
		EcoreClassHandler[] handlers = handlersByType.values().toArray(new EcoreClassHandler[handlersByType.size()]);
		handlersByType.clear();
		for (EcoreClassHandler handler : handlers)
		{
			EClassifier eClass = handler.getEClass();
			handlersByType.put(eClass, handler);
		}
		indexClassifiers();
	}
	/**
	 * The resource is pushed to every handler before rebuildIndex asks them for their EClass.
	 * Proxies are ignored.
	 */
	void replacePackage(EPackage pkg)
	{
		if (pkg.eIsProxy())
			return;
		Resource newResource = pkg.eResource();
		this.resource = newResource;
		this.ePackage = pkg;
		propagateResource(newResource);
		rebuildIndex();
	}
	private void propagateResource(Resource resource)
	{
		for (EcoreClassHandler classHandler : getAllClassHandlers())
			classHandler.loadResource(resource);
	}
}
