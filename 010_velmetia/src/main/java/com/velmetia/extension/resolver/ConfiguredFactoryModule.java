/*
 * Builds a FactoryModule from configuration and forwards the FactoryModule and
 * ExtendedFactoryModule calls to the resolved module. resolve creates the module from the
 * factoryModuleClass attribute or as a ClassHandlerFactoryRegistry, gives it the owner's access
 * module, then installs a default factory and per-package factories. Factory elements come, in
 * this order, from this element's children, from each connected element returned by getElements,
 * and from the extra lists filled by callers. Each element becomes a ConfiguredClassHandlerFactory
 * that creates its real factory only when resolved.
 */
package com.velmetia.extension.resolver;

import com.velmetia.features.ClassHandlerFactoryRegistry;
import com.velmetia.features.eclipse.registry.FeatureAccessible;
import com.velmetia.features.eclipse.registry.PackageClassHandlerFactory;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.ExtendedFactoryModule;
import com.velmetia.features.FactoryModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class ConfiguredFactoryModule extends AbstractExtensionConfig<Object> implements ExtendedFactoryModule, FeatureAccessible {
	public static final String ID_ATTRIBUTE = "id";
	public static final String FACTORY_MODULE_CLASS_ATTRIBUTE = "factoryModuleClass";
	public static final String DEFAULT_FACTORY_ELEMENT = "defaultFactory";
	public static final String FACTORY_ELEMENT = "factory";
	public static final String BEFORE_ELEMENT = "before";
	public static final String AFTER_ELEMENT = "after";

	/** Owner of this object */
	protected final ExtensionFactoryConfig owner;
	
	/**
	 * Created on demand by the getExtra methods and read only when createFactoryModule collects
	 * elements, so entries added after that are not read by it.
	 */
	private List<IConfigurationElement> extraDefaultFactoryElements;
	private List<IConfigurationElement> extraFactoryElements;

	public ConfiguredFactoryModule(final ExtensionFactoryConfig owner, final IConfigurationElement element) {
		super(element);
		this.owner=owner;
	}

	/**
	 * Feature access is set before the factories are configured. A RuntimeException from
	 * setAccessModule is printed and ignored, and configuration continues.
	 */
	protected FactoryModule createFactoryModule() throws CoreException {
		final FactoryModule module;
		// Only the attribute's presence is tested; resolveFromElements receives the access module
		// and the attribute name to create the class.
		if (getAttributeValue(element,FACTORY_MODULE_CLASS_ATTRIBUTE)!=null) {
			module = (FactoryModule)resolveFromElements(getAccessModule(),FACTORY_MODULE_CLASS_ATTRIBUTE);
		} else {
			module = createDefaultFactoryModule();
		}
		if (module instanceof FeatureAccessible) {
			FeatureAccessible featureAwareModule = (FeatureAccessible)module;
			try {
				featureAwareModule.setAccessModule(getAccessModule());
			} catch (final RuntimeException ex) {
				ex.printStackTrace();
			}
		} 
		// The default factory goes in first, then package factories. Both steps need module to
		// implement ExtendedFactoryModule and otherwise leave it unchanged.
		configureDefaultFactory(module);
		configureFactories(module);
		return module;
	}
	
	protected FactoryModule createDefaultFactoryModule() {
		return new ClassHandlerFactoryRegistry();
	}
	
	/**
	 * Sets the default class handler factory of the given module
	 * from the configured default factory elements.
	 */ 
	protected void configureDefaultFactory(final FactoryModule module) {
		final List<IConfigurationElement> elements = collectDefaultFactoryElements();
		// With no elements, the module keeps whatever default it already has.
		if (elements.isEmpty()) return;
		if (module instanceof ExtendedFactoryModule) {
			final ExtendedFactoryModule extendedModule=(ExtendedFactoryModule)module;
			final CompositeClassHandlerFactory group = new CompositeClassHandlerFactory();
			for(final IConfigurationElement factoryElement:elements) {
				final ConfiguredClassHandlerFactory factory = new ConfiguredClassHandlerFactory(owner,factoryElement);
				group.getFactories().add(factory);
			}
			// A single element is installed as its ConfiguredClassHandlerFactory directly; several
			// are wrapped in a composite that tries them in collected order.
			extendedModule.setDefaultClassHandlerFactory(group.getFactories().size()>1?group:(ClassHandlerFactory)group.getFactories().get(0));
		}
	}
	
	
	/**
	 * Registers the configured factories with the given module,
	 * grouped by the names they export.
	 */
	protected void configureFactories(final FactoryModule module) {
		final List<IConfigurationElement> elements = collectFactoryElements();
		if (elements.isEmpty()) return;
		if (module instanceof ExtendedFactoryModule) {
			final ExtendedFactoryModule extendedModule=(ExtendedFactoryModule)module;
			final List<ConfiguredClassHandlerFactory> factoryList=new ArrayList<ConfiguredClassHandlerFactory>();
			// Maps each package name to every factory listing it, in element order, so the
			// composite for a name tries factories in configuration order.
			final Map<String, CompositeClassHandlerFactory> factoryMap=new LinkedHashMap<String, CompositeClassHandlerFactory>();
			for(final IConfigurationElement factoryElement:elements) {
				final ConfiguredClassHandlerFactory factory = new ConfiguredClassHandlerFactory(owner,factoryElement);
				factoryList.add(factory);
				for(final String name : factory.getPackages()) {
					CompositeClassHandlerFactory group=factoryMap.get(name);
					if (group==null) {
						group = new CompositeClassHandlerFactory();
						factoryMap.put(name, group);
					}
					group.getFactories().add(factory);
				}
			}
			// The second pass registers each name once, at the first factory listing it, because
			// remove empties the entry. Example: F1 lists a and b, F2 lists b; the map holds a to
			// [F1] and b to [F1, F2], so a gets F1 itself and b gets a composite trying F1 then
			// F2.
			for (final ConfiguredClassHandlerFactory factory:factoryList) {
				// getPackages returns the arrays cached during the first pass, so these names
				// match the map keys.
				for(final String name : factory.getPackages()) {
					final CompositeClassHandlerFactory group = factoryMap.remove(name);
					if (group!=null) {
						final List<PackageClassHandlerFactory> groupList=group.getFactories();
						if (groupList.size()>0) {
							extendedModule.setClassHandlerFactory(name,groupList.size()>1?group:(ClassHandlerFactory)groupList.get(0));
						}
					}
				}
			}
		} 
	}
	
	/**
	 * Returns the default factory elements to be added to the factory module.
	 */
	protected List<IConfigurationElement> collectDefaultFactoryElements() {
		final List<IConfigurationElement> list = new ArrayList<IConfigurationElement>();
		if (element!=null) {
			for(final IConfigurationElement child:element.getChildren(DEFAULT_FACTORY_ELEMENT)) {
				list.add(child);
			}
		}
		// Connected elements follow this element's own children and precede the extras, so they
		// come later in a composite and are tried after them.
		for(final IConfigurationElement connected :getElements()) {
			for(final IConfigurationElement factoryElement : connected.getChildren(DEFAULT_FACTORY_ELEMENT)) {
				list.add(factoryElement);
			}
		}
		if (extraDefaultFactoryElements!=null) {
			list.addAll(extraDefaultFactoryElements);
		}
		return list;
	}
	
	/**
	 * Returns the factory elements to be added to the factory module.
	 */
	protected List<IConfigurationElement> collectFactoryElements() {
		final List<IConfigurationElement> list = new ArrayList<IConfigurationElement>();
		if (element!=null) {
			for(final IConfigurationElement child:element.getChildren(FACTORY_ELEMENT)) {
				list.add(child);
			}
		}
		for(final IConfigurationElement connected:getElements()) {
			for(final IConfigurationElement factoryElement:connected.getChildren(FACTORY_ELEMENT)) {
				list.add(factoryElement);
			}
		}
		if (extraFactoryElements!=null) {
			list.addAll(extraFactoryElements);
		}
		return list;
	}
	
	/**
	 * Returns a list of configuration elements
	 * which will be added to the default handler factory.
	 * The returned list is not thread safe.
	 */ 
	public List<IConfigurationElement> getExtraDefaultFactoryElements() {
		if(extraDefaultFactoryElements == null) {
			extraDefaultFactoryElements = new ArrayList<IConfigurationElement>();
		}
		return extraDefaultFactoryElements;
	}
	
	/**
	 * Returns a list of configuration elements
	 * which will be added to the factory module instance.
	 * The returned list is not thread safe.
	 */ 
	public List<IConfigurationElement> getExtraFactoryElements() {
		if(extraFactoryElements == null) {
			extraFactoryElements = new ArrayList<IConfigurationElement>();
		}
		return extraFactoryElements;
	}
	
	public String getId() {
		return trimToNull(element.getAttribute(ID_ATTRIBUTE));
	}
	
	public String getBeforeId() {
		// Only the first before child counts and a missing child gives null; getAfterId follows
		// the same rule for after children.
		final IConfigurationElement[] beforeElements = element.getChildren(BEFORE_ELEMENT);
		if (beforeElements.length>0) {
			return trimToNull(beforeElements[0].getAttribute(ID_ATTRIBUTE));
		} else {
			return null;
		}
	}
	
	public String getAfterId() {
		final IConfigurationElement[] afterElements = element.getChildren(AFTER_ELEMENT);
		if (afterElements.length>0) {
			return trimToNull(afterElements[0].getAttribute(ID_ATTRIBUTE));
		} else {
			return null;
		}
	}
	
	protected ExtendedFactoryModule getExtendedFactoryModule() {
		// Throws UnsupportedOperationException when the resolved module is not an
		// ExtendedFactoryModule, so the three methods built on it fail the same way.
		final FactoryModule module = (FactoryModule)getResolved();
		if (module instanceof ExtendedFactoryModule) {
			return (ExtendedFactoryModule)module;
		} else {
			throw new UnsupportedOperationException();
		}
	}
	
	public ClassHandlerFactory getDefaultClassHandlerFactory() {
		return getExtendedFactoryModule().getDefaultClassHandlerFactory();
	}
	
	/**
	 * Both setters act on the resolved module directly and return its result.
	 */
	public boolean setClassHandlerFactory(final String sourceName,final ClassHandlerFactory factory) {
		return getExtendedFactoryModule().setClassHandlerFactory(sourceName,factory);
	}
	
	public boolean setDefaultClassHandlerFactory(final ClassHandlerFactory factory) {
		return getExtendedFactoryModule().setDefaultClassHandlerFactory(factory);
	}

	public ClassHandlerFactory getClassHandlerFactory(final Object propertyKey) {
		return ((FactoryModule)getResolved()).getClassHandlerFactory(propertyKey);
	}

	public ClassHandlerFactory getClassHandlerFactory(final String sourceName) {
		return ((FactoryModule)getResolved()).getClassHandlerFactory(sourceName);
	}
	
	public ClassHandlerFactory getClassHandlerFactoryForType(final Object propertyKey) {
		return ((FactoryModule)getResolved()).getClassHandlerFactoryForType(propertyKey);
	}
	
	/**
	 * The access module always comes from owner; setAccessModule refuses any change.
	 */
	public DefaultFeatureAccessModule getAccessModule() {
		return owner.getFeatureAccessModule();
	}

	public void setAccessModule(final DefaultFeatureAccessModule featureAccess) {
		throw new UnsupportedOperationException();
	}
	
	public ClassHandlerFactory getDeclaredClassHandlerFactory(final String sourceName) {
		final FactoryModule module = (FactoryModule)getResolved();
		// Registries answer with their declared lookup; other modules fall back to
		// getClassHandlerFactory for the same name.
		if (module instanceof ClassHandlerFactoryRegistry) {
			return ((ClassHandlerFactoryRegistry)module).getDeclaredClassHandlerFactory(sourceName);
		}
		return module.getClassHandlerFactory(sourceName);
	}

	/**
	 * Overrides the LazyExtension hook with createFactoryModule; CoreException passes up
	 * unchanged.
	 */
	@Override
	protected Object resolve() throws CoreException {
		return createFactoryModule();
	}
}
