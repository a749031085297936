/*
 * Maps Java class names and Java package names to EPackages so that Ecore types can be found by
 * dotted names. packagesByName is the shared cache; it is filled from the global EPackage registry
 * when that changes, from the package tree of each package passed to createPackageHandler or
 * registerNsPackage, and by loading package classes by name through the class loader. Names
 * containing '/' or "::" bypass the cache and go to the superclass's findPackageByName, while
 * other names go through findCachedPackage. registerPackageTree binds each Java package to one
 * EPackage and drops or rejects conflicting bindings.
 */
package com.velmetia.obf.ecore;

import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.FactoryModule;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.error.AlreadyUpperCaseException;
import com.velmetia.lookup.TypeNames;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public class EcorePackageModule extends PackageRegistryResolver implements FactoryModule{
	/**
	 * Keys are qualified class names and package names; several keys can point to one EPackage.
	 */
	private final Map<String, EPackage> packagesByName = new LinkedHashMap<String, EPackage>();
	protected ClassLoader loader;
	/**
	 * Size and hash codes of the global registry seen at the last refresh; an empty registry
	 * matches the zero start values, so nothing is scanned then.
	 */
	private int registryKeyHash = 0;
	private int registryValueHash = 0;
	private int registrySize = 0;
	
	public EcorePackageModule(DefaultFeatureAccessModule fields, ClassLoader classLoader) {
		this(fields, null, classLoader);
	}

	public EcorePackageModule(DefaultFeatureAccessModule fields, EPackage.Registry registry, ClassLoader classLoader) {
		super(fields, registry);
		// With no loader given, the thread's context loader is used unless it is null or the
		// system loader; otherwise the loader of this class.
		if(classLoader == null)	{
			Thread currentThread = Thread.currentThread();
			ClassLoader threadLoader = currentThread.getContextClassLoader();
			ClassLoader sysLoader = ClassLoader.getSystemClassLoader();
			ClassLoader thisLoader = getClass().getClassLoader();
			classLoader = threadLoader != null && threadLoader != sysLoader ? threadLoader : thisLoader;
		}
		this.loader = classLoader;
	}

	public EcorePackageModule(DefaultFeatureAccessModule fields) {
		this(fields, null, null);
	}


	@Override
	protected ClassHandlerFactory createFallbackFactory(Object object) {
		ClassHandlerFactory fallback = null;
		// A Class is looked up by the name from TypeNames, an EClassifier by the handler of its
		// Java instance class; other objects, classifiers without instance class and failed loads
		// give null.
		if(object instanceof Class<?>)	{
			String canonicalName = TypeNames.classNameOf((Class<?>)object);
			fallback = getClassHandlerFactory(canonicalName);
		}else if(object instanceof EClassifier)	{
			EClassifier eClassifier = (EClassifier)object;
			Class<?> instanceClass = eClassifier.getInstanceClass();
			if(instanceClass!=null)	{
				try {
					fallback = featureAccess.getClassHandlerForType(instanceClass).getClassHandlerFactory();
				} catch (ClassNotFoundException e) {
					fallback = null;
				}
			}
		}
		return fallback;
	}

	@Override
	protected EPackage lookupPackage(String name) {
		// Names with '/' or "::" are left to findPackageByName, which sends exactly those to the
		// superclass.
		boolean invalid = name.indexOf('/') != -1 || name.indexOf("::") != -1;
		if(invalid)	{
			return null;
		}
		return findCachedPackage(name);
	}

	@Override
	protected String resolvePackageName(EPackage source, String name) {
		// Returns the canonical type name only when the source has a classifier with this instance
		// class name and the two names differ, registering the source package as a side effect;
		// otherwise null.
		if(source!=null)	{
			EClassifier classifier = findClassifierByInstanceName(source, name);
			if(classifier!=null)	{
				String canonicalBeanName = EcoreClassHandler.getTypeName(classifier);
				if(!name.equals(canonicalBeanName)) {
					registerNsPackage(source);
					return canonicalBeanName;
				}
			}
		}
		return null;
	}

	@Override
	protected EPackage findPackageByName(String name) {
		boolean invalid = name.indexOf('/') != -1 || name.indexOf("::") != -1;
		if(invalid)	{
			return super.findPackageByName(name);
		}
		return null;
	}

	private static EClassifier findClassifierByInstanceName(EPackage source, String name) {
		for(Iterator<EClassifier> it = source.getEClassifiers().iterator(); it.hasNext();)	{
			EClassifier classifier = it.next();
			if(name.equals(classifier.getInstanceClassName()))	{
				return classifier;
			}
		}
		return null;
	}
	/**
	 * Order: cache, cache after a registry refresh, enclosing package names, then the name as an
	 * EObject class. Example: a.b.Book tries package a.b, then a; if neither loads, a.b.Book is
	 * loaded as a class.
	 */
	protected EPackage findCachedPackage(String name) {
		EPackage ePackage = packagesByName.get(name);
		if(ePackage != null)	{
			return ePackage;
		}
		refreshRegistry();
		ePackage = packagesByName.get(name);
		if(ePackage != null)	{
			return ePackage;
		}
		// try the enclosing package names
		String packageName = name;
		// Stops at the first hit, which tryLoadPackage caches under the package name, not under
		// the requested name.
		while(ePackage == null && packageName.lastIndexOf('.')>=0)	{
			packageName = packageName.substring(0, packageName.lastIndexOf('.'));
			ePackage = tryLoadPackage(packageName);
		}
		if(ePackage==null)	{
			// try loading the name as an EObject class
			ePackage = loadPackageClass(name);
			if(ePackage!=null)	{
				packagesByName.put(name, ePackage);
			}
		}
		return ePackage;
	}
	/**
	 * Reads the global EPackage.Registry.INSTANCE, not the registry given to the constructor; a
	 * rescan happens only when size, key-set hash or entry-set hash differ from the stored values.
	 */
	private void refreshRegistry() {
		boolean refresh = false;
		final EPackage.Registry registry = EPackage.Registry.INSTANCE;
		//check whether the size changed
		if(registry.size() != registrySize)	{
			registrySize = registry.size();
			refresh = true;
		}
		//check whether keys or values changed
		final int keyCode = registry.keySet().hashCode();
		if(keyCode != registryKeyHash)	{
			registryKeyHash = keyCode;
			refresh = true;
		}
		final int valueCode = registry.entrySet().hashCode();
		if(valueCode != registryValueHash)	{
			registryValueHash = valueCode;
			refresh = true;
		}
		if(!refresh) return;
		// The loop walks a copy of the keys, not the live key set, while getEPackage loads
		// packages; a failing entry is logged through OawPlugin and skipped.
		String[] nsUris = registry.keySet().toArray(new String[registry.size()]);
		for (String nsUri : nsUris) {
			try {
				EPackage ePackage = registry.getEPackage(nsUri);
				if(ePackage != null)	{
					registerPackageTree(ePackage);
				}
			} catch (Exception e) {
				StringBuffer msg = new StringBuffer("Error accessing ePackage: '");
				msg.append(nsUri).append("': ").append(e.getMessage());
				Status status = new Status(Status.ERROR, "com.velmetia.features.oaw", msg.toString(), e);
				OawPlugin.getInstance().getLog().log(status);
			}
		}
	}

	private EPackage loadPackageClass(String fullPackageClassName)	{
		try {
			Class<?> pkgClass = loader.loadClass(fullPackageClassName);
			// Only EObject classes count; one is created with the no-arg constructor and its
			// EClass's package is returned, and load or instantiation failures give null.
			if(EObject.class.isAssignableFrom(pkgClass))	{
				EObject obj = (EObject) pkgClass.newInstance();
				return obj.eClass().getEPackage();
			}
		} catch (ClassNotFoundException e) {
			// ignore
		} catch (InstantiationException e) {
			// ignore
		} catch (IllegalAccessException e) {
			// ignore
		}
		return null;
	}
	private EPackage tryLoadPackage(String packageName) {
		// Names already in supportedNames are skipped, and a name reaching the end without a
		// package is added there, so it is not tried again.
		if(supportedNames.contains(packageName))	{
			return null;
		}
		EPackage epackage = packagesByName.get(packageName);
		if(epackage!=null)	{
			return epackage;
		}
		String simpleName;
		int index = packageName.lastIndexOf('.');
		if(index >= 0)	{
			simpleName = packageName.substring(index+1, packageName.length());
		}else{
			simpleName = packageName;
		}
		try {
			Class<?> pkgClass;
			try{
				// Candidates are packageName + "." + capitalizeFirstStrict(simple name) + "Package", then
				// the all-uppercase form. Example: simple name library gives LIBRARYPackage on the
				// second try.
				String eName = DefaultFeatureAccessModule.capitalizeFirstStrict(simpleName, false);
				pkgClass = loader.loadClass(packageName + "."+eName+"Package");
			}
			catch (ClassNotFoundException e1) {
				pkgClass = loader.loadClass(packageName + "."+simpleName.toUpperCase()+"Package");
			} catch (NoClassDefFoundError e1) {
				pkgClass = loader.loadClass(packageName + "."+simpleName.toUpperCase()+"Package");
            }
			// The static eINSTANCE field is read; a value that is not an EPackage counts as not
			// found.
			Field eINSTANCEfield = pkgClass.getDeclaredField("eINSTANCE");
			Object instance = eINSTANCEfield.get(null);
			if(instance  instanceof EPackage)	{
				EPackage ePackage = (EPackage) instance;
				packagesByName.put(packageName, ePackage);
				return ePackage;
			}
		} catch (ClassNotFoundException e) {
			// ignore; that is fine, nothing found
		} catch (NoSuchFieldException e) {
			// ignore; that is fine, nothing found
		} catch (IllegalAccessException e) {
			// ignore; that is fine, nothing found
		} catch (AlreadyUpperCaseException e) {
            throw new RuntimeException("should not happen", e);
        }
		supportedNames.add(packageName);
		return null;
	}


	@Override
	protected PackageClassHandlerFactory createPackageHandler(final EPackage result) {
		PackageClassHandlerFactory ret = super.createPackageHandler(result);
		registerNsPackage(result);
		return ret;
	}

	@Override
	protected void registerNsPackage(EPackage ePackage) {
		super.registerNsPackage(ePackage);
		registerPackageTree(ePackage);
	}

	private void registerPackageTree(EPackage source) {
		// registers the package-class package and the interface package by name
		final String packageName = registerClassPackage(source, source.getClass());
		if(packageName==null)	{
			return;
		}
		final Iterator<EClassifier> classifiers = source.getEClassifiers().iterator();
		String current = null;
		while(classifiers.hasNext())	{
			EClassifier classifier = classifiers.next();
			// Classes and enums are registered; other data types and instance classes under
			// java.util or java.lang are skipped.
			if((classifier instanceof EDataType))	{
				if(!(classifier instanceof EEnum))  {
					continue;
				}
			}
			String instance = classifier.getInstanceClassName();
			if(instance!=null)	{
				if(instance.startsWith("java.util.") || instance.startsWith("java.lang."))	{
					continue;
				}
				String clsPkgName = packageOf(instance);
				if(clsPkgName!=null) {
					// The Java package is checked only when it differs from the previous
					// classifier's, so a run of classifiers in one package is handled once.
					if(!clsPkgName.equals(current))
					{
						current = clsPkgName;
						EPackage previous = packagesByName.get(current);
						if(previous!=null)	{
							// Against another EPackage: the source's own package throws; a package
							// under it is taken over unless it also lies under the other's base
							// name, which throws; otherwise a package not under the other's base
							// name is unmapped, one under it keeps the old entry. Example:
							// packageName a.b, current a.b.x, previous base c.d maps a.b.x to
							// source.
							if(previous != source)	{
								if(current.equals(packageName))	{
									throw new IllegalArgumentException("Duplicate package. Package registry problems?");
								}
								String prevPackageName = packageBaseName(previous);
								if(current.startsWith(packageName))	{
									if(current.startsWith(prevPackageName))	{
										throw new IllegalArgumentException("Duplicate package. Package registry problems?");
									}
									packagesByName.put(current, source);
								}
								else if(!current.startsWith(prevPackageName))	{
									packagesByName.remove(current);
								}
							}
						}else{
							packagesByName.put(current, source);
						}
					}
				}
				packagesByName.put(instance, source);
			}
		}
		Iterator<EPackage> subPackages = source.getESubpackages().iterator();
		while(subPackages.hasNext())	{
			EPackage subPackage = subPackages.next();
			registerPackageTree(subPackage);
		}
	}

	/**
	 * Example: a.b.impl.LibPackageImpl whose public eINSTANCE is declared in a.b.LibPackage maps
	 * both classes, a.b.impl and a.b to source and returns a.b; null if a name is already mapped
	 * to source.
	 */
	private String registerClassPackage(EPackage source, Class<?> clazz) {
		String name = clazz.getName();
		if(name==null || EPackageImpl.class.getName().equals(name) || EPackage.class.getName().equals(name))	{
			return null;
		}
		EPackage prev = packagesByName.get(name);
		if(prev == source)	{
			return null;
		}
		packagesByName.put(name, source);
		name = name.substring(0, name.lastIndexOf("."));
		prev = packagesByName.get(name);
		if(prev == source)	{
			return null;
		}
		packagesByName.put(name, source);
		try {
			// follow the class declaring the eINSTANCE field
			Field eINSTANCEfield = clazz.getField("eINSTANCE");
			Class<?> declaringClass = eINSTANCEfield.getDeclaringClass();
			if(declaringClass != clazz)	{
				return registerClassPackage(source, declaringClass);
			}
		} catch (Exception e) {
			// ignore; it's fine
		}
		return name;
	}
	/**
	 * Package of the class declaring eINSTANCE; without that field, the class's own package minus
	 * a trailing .impl, so a.b.impl.XImpl gives a.b.
	 */
	private String packageBaseName(EPackage resolvedPackage) {
		Class<? extends EPackage> clazz = resolvedPackage.getClass();
		boolean isImpl = false;
		Field eINSTANCEfield;
		try {
			eINSTANCEfield = clazz.getField("eINSTANCE");
			Class<?> declaringClass = eINSTANCEfield.getDeclaringClass();
			if(declaringClass != clazz)	{
				clazz = (Class<? extends EPackage>) declaringClass;
			}
			isImpl = true;
		} catch (Exception e) {
			isImpl = false;
		}
		String name = clazz.getName();
		name = name.substring(0, name.lastIndexOf("."));
		if(!isImpl)	{ 
			if(name.endsWith(".impl"))	{
				name = name.substring(0, name.length()-5);
			}
		}
		return name;
	}

	/**
	 * a.b.C gives a.b; null or a name without a dot gives null.
	 */
	private static String packageOf(String name) {
		if(name!=null){
			int index = name.lastIndexOf('.');
			if(index!=-1)	{
				return name.substring(0, index);
			}
		}
		return null;
	}

	@Override
	protected void onPackageReplaced(EPackage oldPackage, EPackage newPackage) {
		// A replacement that is still a proxy is not registered.
		if(!newPackage.eIsProxy())	{
			registerPackageTree(newPackage);
		}
	}


}
