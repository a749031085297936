/*
 * Maps EMF types, names and instances to PackageClassHandlerFactory instances, keeping one per
 * package namespace URI. Subclasses must supply findPackageByName and may override lookupPackage,
 * resolvePackageName, createFallbackFactory and onPackageReplaced, whose defaults here return null
 * or do nothing. getPackageHandler reconciles proxy and loaded copies of the same package under
 * one URI before it creates a new factory. The feature-access module can be set at most once.
 */
package com.velmetia.obf.ecore;

import com.velmetia.features.eclipse.registry.FeatureAccessible;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.FactoryModule;
import com.velmetia.features.DefaultFeatureAccessModule;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.Enumerator;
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

public abstract class PackageFactoryModule implements FeatureAccessible
{
	protected static final EPackage templatePackage = EcoreFactory.eINSTANCE
			.createEPackage();
	protected DefaultFeatureAccessModule featureAccess;

	public PackageFactoryModule(DefaultFeatureAccessModule featureAccess)
	{
		this.featureAccess = featureAccess;
	}
	public DefaultFeatureAccessModule getAccessModule()
	{
		return featureAccess;
	}
	/**
	 * Null is rejected, and passing the current module is a no-op. A different module is accepted
	 * only while none is set; otherwise IllegalStateException.
	 */
	public void setAccessModule(DefaultFeatureAccessModule featureAccess)
	{
		if (featureAccess == null)
			throw new NullPointerException();

		if (this.featureAccess != featureAccess) {
			if (this.featureAccess != null)
				throw new IllegalStateException();

			this.featureAccess = featureAccess;
		}
	}

	protected final Set<String> supportedNames = new LinkedHashSet<String>();
	/**
	 * One factory per nsURI, so a proxy and a loaded package with the same URI share an entry.
	 */
	private final Map<String,PackageClassHandlerFactory> packageHandlers = new LinkedHashMap<String,PackageClassHandlerFactory>();

	/**
	 * Data types other than enums, classifiers without a package, and non-classifiers all go to
	 * createFallbackFactory, which returns null unless overridden.
	 */
	public ClassHandlerFactory getClassHandlerFactoryForType (Object type)
	{
		if (type instanceof EClassifier) {
			EClassifier eType = (EClassifier)type;

			if (!(eType instanceof EDataType) || eType instanceof EEnum) {
				EPackage epackage = eType.getEPackage();

				if (epackage != null)
					return getPackageHandler(epackage, null);
			}
		}

		return createFallbackFactory(type);
	}

	protected ClassHandlerFactory createFallbackFactory (Object classDomain)
	{
		return null;
	}

	/**
	 * The package's factory is returned only if it can actually load the named class; otherwise
	 * null. If no package matches the name, the alias hooks are tried.
	 */
	public ClassHandlerFactory getClassHandlerFactory (String name)
	{
		if (name == null)
			return null;

		EPackage epackage = findPackageByName(name);
		if (epackage != null) {
			ClassHandlerFactory factory = getPackageHandler(epackage, null);

			try {
				factory.getClassHandler(name);
			}
			catch (ClassNotFoundException e) {
				return null;
			}

			return factory;
		}
		else
			return getFactoryByAlias(name);
	}
	/**
	 * Only a resolved name different from the original is looked up. With the default hooks,
	 * resolvedName is null, so this returns null.
	 */
	protected ClassHandlerFactory getFactoryByAlias (String name)
	{
		EPackage pkg = lookupPackage(name);
		String resolvedName = resolvePackageName(pkg, name);
		if (resolvedName != null && !name.equals(resolvedName)) {
			try {
				return featureAccess.getClassHandler(resolvedName).getClassHandlerFactory();
			}
			catch (ClassNotFoundException e) {
				return null;
			}
		}
		return null;
	}
	protected EPackage lookupPackage (String name)
	{
		return null;
	}
	protected String resolvePackageName (EPackage epackage, String name)
	{
		return null;
	}
	protected abstract EPackage findPackageByName (String name);

	/**
	 * For an EObject whose package is a proxy, the object itself is the resolution context, or its
	 * resource if the object is also a proxy. Enumerators are looked up by Java class name, and
	 * anything else yields null.
	 */
	public ClassHandlerFactory getClassHandlerFactory (Object classDomain)
	{
		if (classDomain instanceof EEnumLiteral) {
			return getClassHandlerFactoryForType(((EEnumLiteral)classDomain).getEEnum());
		}
		else if (classDomain instanceof EObject) {
			EObject eobj = (EObject)classDomain;

			EPackage epackage = eobj.eClass().getEPackage();

			if (epackage.eIsProxy()) {
				Object resource = eobj;

				if (eobj.eIsProxy())
					resource = eobj.eResource();

				return getPackageHandler(epackage, resource);
			}
			else
				return getPackageHandler(epackage, null);
		}
		else if (classDomain instanceof Enumerator) {
			return getClassHandlerFactory(classDomain.getClass().getName());
		}

		return null;
	}

	/**
	 * If the stored factory holds the same package, it is reused. If the incoming package is a
	 * proxy, the stored package is resolved if needed and reused. If the incoming package is
	 * loaded and the stored one is a proxy, the factory loads the incoming package's resource and
	 * is kept only if it then holds that exact package. Two different loaded packages always lead
	 * to a new factory.
	 */
	protected PackageClassHandlerFactory getPackageHandler (EPackage epackage, Object resource)
	{
		PackageClassHandlerFactory handler = packageHandlers.get(epackage.getNsURI());

		if (handler != null) {
			EPackage oldPackage = handler.getPackage();

			if (oldPackage != epackage) {
				if (epackage.eIsProxy()) {
					// update oldPackage if necessary
					if (oldPackage.eIsProxy()) {
						handler.resolve();
						EPackage resolvedPackage = handler.getPackage();
						onPackageReplaced(oldPackage, resolvedPackage);
						oldPackage = resolvedPackage;
					}

					// normalize epackage
					onPackageReplaced(epackage, oldPackage);
					epackage = oldPackage;
				}
				else {
					if (oldPackage.eIsProxy()) {
						handler.loadResource(epackage.eResource());
						onPackageReplaced(oldPackage, handler.getPackage());

						if (handler.getPackage() != epackage)
							handler = null;
					}
					else {
						handler = null;
					}
				}
			}
		}

		// put overwrites any earlier factory registered for the same URI.
		if (handler == null) {
			handler = resolvePackageHandler(epackage, resource);
			packageHandlers.put((epackage.getNsURI()), handler);
		}

		return handler;
	}

	protected void onPackageReplaced (EPackage oldPackage, 
			EPackage newPackage)
	{
	}
	protected PackageClassHandlerFactory createPackageHandler (EPackage epackage)
	{
		if (epackage.eIsProxy())
			throw new IllegalStateException();

		return new PackageClassHandlerFactory(featureAccess, epackage);
	}
	/**
	 * A proxy needs an EObject, Resource or ResourceSet to resolve against. Any other context, or
	 * a resolution that still yields a proxy, ends in IllegalStateException from
	 * createPackageHandler.
	 */
	protected PackageClassHandlerFactory resolvePackageHandler (EPackage epackage, 
			Object resource)
	{
		if (epackage.eIsProxy()) {
			if (resource == null)
				throw new IllegalStateException(); // need resource

			if (resource instanceof EObject)
				epackage = (EPackage)EcoreUtil
				.resolve(epackage, (EObject) resource);
			else if (resource instanceof Resource)
				epackage = (EPackage)EcoreUtil
				.resolve(epackage, (Resource) resource);
			else if (resource instanceof ResourceSet)
				epackage = (EPackage)EcoreUtil
				.resolve(epackage, (ResourceSet) resource);
		}

		return createPackageHandler(epackage);
	}
}
