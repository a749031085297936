/*
 * Provides a class handler factory described by a configuration element, created lazily, and
 * reports which packages it covers. resolve builds either the class named by factoryClass, giving
 * it the owner's access module when it is an AbstractClassHandlerFactory without one, or an
 * ExportedPackageResolver initialized from the element. Lookups cast getResolved() and forward.
 * The included and excluded package lists are read from child elements on first request and cached
 * together.
 */
package com.velmetia.extension.resolver;

import com.velmetia.features.eclipse.registry.ExportedPackageResolver;
import com.velmetia.features.eclipse.registry.PackageClassHandlerFactory;
import com.velmetia.obf.handlers.AbstractClassHandlerFactory;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FeatureAccessModule;

import java.util.Collections;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class ConfiguredClassHandlerFactory extends LazyExtension implements PackageClassHandlerFactory {
	private static final String FACTORY_CLASS_ATTRIBUTE = "factoryClass";
	private static final String EXCLUDE_ELEMENT = "exclude";
	private static final String INCLUDE_ELEMENT = "include";
	private static final String PACKAGE_ATTRIBUTE = "package";
	private static final String[] NO_PACKAGES=new String[0];

	/**
	 * transient, so after deserialization both arrays are null and the getters read them again
	 * from element.
	 */
	private transient String[] includedPackages;
	private transient String[] excludedPackages;
	private final ExtensionFactoryConfig owner;
	
	public ConfiguredClassHandlerFactory(final ExtensionFactoryConfig owner,final IConfigurationElement element) {
		super(element);
		this.owner=owner;
	}

	/**
	 * The access module comes from owner, so setting one here is always refused.
	 */
	public void setAccessModule(DefaultFeatureAccessModule module) {
		throw new IllegalStateException();
	}
	
	public FeatureAccessModule getFeatureAccessModule() {
		return (FeatureAccessModule)owner.getResolved();
	}
	
	protected ClassHandlerFactory createFactory() throws CoreException {
		// Only the attribute's presence is tested here; createInstance reads the class from the
		// same attribute.
		final boolean hasFactoryClass=getAttributeValue(element,FACTORY_CLASS_ATTRIBUTE)!=null;
		final DefaultFeatureAccessModule featureAccess=(DefaultFeatureAccessModule)owner.getResolved();
		if (hasFactoryClass) {
			final ClassHandlerFactory factory=(ClassHandlerFactory)createInstance(featureAccess,element,FACTORY_CLASS_ATTRIBUTE);
			if (factory instanceof AbstractClassHandlerFactory) {
				final AbstractClassHandlerFactory contextFactory=(AbstractClassHandlerFactory)factory;
				// An access module the factory already holds is kept; only a null one is replaced
				// with the owner's.
				if (contextFactory.getAccessModule()==null) {
					contextFactory.setAccessModule(featureAccess);
				}
			}
			return factory;			
		} else {
			final ExportedPackageResolver factory=new ExportedPackageResolver(featureAccess);
			// Without a factoryClass attribute, the resolver gets the element, the attribute name
			// and an empty data map.
			factory.setInitializationData(element,FACTORY_CLASS_ATTRIBUTE,Collections.<Object, Object>emptyMap());
			return factory;
		}
	}
	
	public String[] getPackages() {
		if (includedPackages==null) {
			loadPackageLists();
		}
		return includedPackages;
	}
	
	/**
	 * Returns the excluded packages; CompositeClassHandlerFactory skips this factory for any name
	 * starting with one of them.
	 */
	public String[] getDefaultPackages() {
		if (excludedPackages==null) {
			loadPackageLists();
		}
		return excludedPackages;
	}
	
	private void loadPackageLists() {
		try {
			// Both lists load together, so either getter fills the other's cache. On CoreException
			// both become the shared empty array and the error is only printed.
			includedPackages=readIncludedPackages(element);
			excludedPackages=readExcludedPackages(element);
		} catch (final CoreException ex) {
			includedPackages=NO_PACKAGES;
			excludedPackages=NO_PACKAGES;
			ex.printStackTrace();
		}
	}
	
	protected static String[] readExcludedPackages(IConfigurationElement configElement) throws CoreException {
		final IConfigurationElement[] elements=configElement.getChildren(EXCLUDE_ELEMENT);
		if (elements.length==0) {
			return NO_PACKAGES;
		}
		final String[] packages=new String[elements.length];
		for (int i=0;i<elements.length;i++) {
			packages[i]=elements[i].getAttribute(PACKAGE_ATTRIBUTE);
		}
		return packages;
	}
	
	protected static String[] readIncludedPackages(IConfigurationElement configElement) throws CoreException {
		final IConfigurationElement[] elements=configElement.getChildren(INCLUDE_ELEMENT);
		// Include children take precedence: with two include children the element's own package
		// attribute is ignored; with none, package="org.x" yields {"org.x"} and no attribute
		// yields an empty array.
		if (elements.length>0) {
			final String[] packages=new String[elements.length];
			for (int i=0;i<elements.length;i++) {
				packages[i]=elements[i].getAttribute(PACKAGE_ATTRIBUTE);
			}
			return packages;
			
		} else {
			final String pack=configElement.getAttribute(PACKAGE_ATTRIBUTE);
			if (pack!=null) {
				return new String[]{pack};
			} else {
				return NO_PACKAGES;
			}
		}
	}
	
	/**
	 * Construction creates nothing; every lookup casts getResolved() to ClassHandlerFactory, whose
	 * value resolve builds through createFactory.
	 */
	public ClassHandler getClassHandler(final String className) throws ClassNotFoundException {
		return ((ClassHandlerFactory)getResolved()).getClassHandler(className);
	}
	
	public ClassHandler getClassHandler(final Object instance) throws ClassNotFoundException {
		return ((ClassHandlerFactory)getResolved()).getClassHandler(instance);
	}
	
	public ClassHandler getClassHandlerForType(final Object hint) throws ClassNotFoundException {
		return ((ClassHandlerFactory)getResolved()).getClassHandlerForType(hint);
	}

	@Override
	protected Object resolve() throws CoreException {
		return createFactory();
	}

}
