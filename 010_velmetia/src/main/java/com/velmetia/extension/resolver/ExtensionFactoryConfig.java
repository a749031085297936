/*
 * Builds a DefaultFeatureAccessModule from extension configuration elements. The module class
 * comes from the first element that has featureAccessModuleClass; otherwise a plain
 * DefaultFeatureAccessModule is used. The module is recorded as resolved and given a fallback
 * default entry made from defaultFactoryModule, defaultFactory and factory children. It then gets
 * one ConfiguredFactoryModule per factoryModule child, ordered by before/after ids, and each
 * handler child is registered by class name. Each element list is the children of getAllElements()
 * plus anything added through the public list getters. Copies get their own lists, so buildCopy
 * can build without changing this instance.
 */
package com.velmetia.extension.resolver;

import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.ClassHandlerFactoryRegistry;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.ExtendedFactoryModule;
import com.velmetia.features.FactoryModule;
import com.velmetia.features.FeatureAccessModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class ExtensionFactoryConfig extends AbstractExtensionConfig<Object> {

	public static final String ID_ATTR = "id";
	public static final String FEATURE_ACCESS_MODULE_CLASS_ATTR = "featureAccessModuleClass";

	public static final String HANDLER_ATTR = "handler";
	public static final String FACTORY_MODULE_ATTR = "factoryModule";
	public static final String DEFAULT_FACTORY_MODULE_ATTR = "defaultFactoryModule";

	/**
	 * Extra elements held outside getAllElements(); null until the matching getter creates them,
	 * and each get*Elements method appends them after the matching children.
	 */
	private List<IConfigurationElement> defaultFactoryList;
	private List<IConfigurationElement> factoryList;
	private List<IConfigurationElement> defaultFactoryModuleList;
	private List<IConfigurationElement> factoryModuleList;
	private List<IConfigurationElement> handlerList;

	public ExtensionFactoryConfig(IConfigurationElement element) {
		super(element);
	}

	protected DefaultFeatureAccessModule createFeatureAccessModule() throws CoreException {
		return buildFeatureAccessModule(false);
	}

	/**
	 * With useExtFactory set, the default entry is replaced by its extended module and each
	 * configured module by its resolved module. The result is the same object that is stored as
	 * resolved.
	 */
	protected DefaultFeatureAccessModule buildFeatureAccessModule(boolean useExtFactory) throws CoreException {
		ConfiguredFactoryModule defaultEntry;
		DefaultFeatureAccessModule accessModule = null;
		// Only the first element carrying the attribute is used; later ones are ignored.
		IConfigurationElement found = findFirstWithAttribute(getAllElements(), FEATURE_ACCESS_MODULE_CLASS_ATTR);
		if (found != null) {
			accessModule = (DefaultFeatureAccessModule) found.createExecutableExtension(FEATURE_ACCESS_MODULE_CLASS_ATTR);
		} else {
			accessModule = new DefaultFeatureAccessModule();
		}
				
		// Must precede createDefaultEntry, because DefaultFallbackEntry.createDefaultFactoryModule
		// reads owner.getResolved() to reach this access module.
		setResolved(accessModule);
		// Null when there are no defaultFactoryModule, defaultFactory or factory children; the
		// access module's default is then left as it was.
		defaultEntry = createDefaultEntry(accessModule);
		if (defaultEntry != null) {
			if (useExtFactory) {
				accessModule.setDefaultFactoryModule(defaultEntry.getExtendedFactoryModule());
			} else {
				accessModule.setDefaultFactoryModule(defaultEntry);
			}
		}

		List<IConfigurationElement> fmlist = getFactoryModuleElements();
		Map<String, ConfiguredFactoryModule> fmMap = new LinkedHashMap<>();
		List<FactoryModule> modules = accessModule.getFactoryModules();
		for (IConfigurationElement  element: fmlist) {
			ConfiguredFactoryModule entry = new ConfiguredFactoryModule(this, element);
			String id = entry.getId();
			if (id != null) {
				if (fmMap.get(id) == null) {
					fmMap.put(id, entry);
				}
			}
			// Added whatever its id, so elements with null or repeated ids still become modules.
			modules.add(entry);
		}
		
		// Reorders by before/after ids and drops any module that is not a ConfiguredFactoryModule.
		sortFactoryModules(modules);
		
		if (useExtFactory) {
			// replace configured modules by their resolved factory modules.
			ListIterator<FactoryModule> modIt = modules.listIterator();
			while(modIt.hasNext()) {
				FactoryModule module = modIt.next();
				if (module instanceof ConfiguredFactoryModule) {
					// Position is kept; only the entry at it is swapped for the resolved module.
					FactoryModule mod = (FactoryModule) ((ConfiguredFactoryModule)module).getResolved();
					modIt.set(mod);
				}
			}
		}

		// Contributed handlers are registered under their class names.
		for (IConfigurationElement handlerElement : getHandlerElements()) {
			ConfiguredClassHandler handler = new ConfiguredClassHandler(accessModule, handlerElement);
			accessModule.setClassHandler(handler.getClassName(), null, handler);
		}
		return accessModule;
	}
	
	/**
	 * Orders modules by their before/after ids. "first" inserts at the front, "last" appends, and
	 * before wins when both are set. A target that is already placed fixes the position. A target
	 * that is a known id but not yet placed defers the module until that target is placed. An
	 * unknown target appends the module. A module whose target is never placed, such as two
	 * modules naming each other, drops out of the result.
	 */
	private void sortFactoryModules(List<FactoryModule> factoryModules) {
		Map<String,FactoryModule> idToModuleMap = new HashMap<>();
		List<ConfiguredFactoryModule> moduleList = new ArrayList<>();
		Map<String,List<ConfiguredFactoryModule>> dependentMap1 = new HashMap<>();
		Map<String,List<ConfiguredFactoryModule>> dependentMap2 = new HashMap<>();
		for (FactoryModule fmodule : factoryModules) {
			if (fmodule instanceof ConfiguredFactoryModule) {
				ConfiguredFactoryModule module = (ConfiguredFactoryModule)fmodule;
				idToModuleMap.put(module.getId(), fmodule);
				dependentMap1.put(module.getId(), new ArrayList<>());
				dependentMap2.put(module.getId(), new ArrayList<>());
			}
		}
		// Example: A has after=B and B has no constraint, in that order. A is seen first, B is not
		// placed yet, so A waits in dependentMap2 under B. B is then appended, and
		// insertDependentModules puts A right after it, giving [B, A].
		for (FactoryModule fmodule : factoryModules) {
			if (fmodule instanceof ConfiguredFactoryModule) {
				ConfiguredFactoryModule module = (ConfiguredFactoryModule)fmodule; 
				String beforeId = module.getBeforeId();
				String afterId = module.getAfterId();
				String moduleId = module.getId();
				if (beforeId != null) {
					if ("first".equals(beforeId)) {
						// Each "first" module goes to index 0, so with X then Y both marked
						// "first" the result starts [Y, X].
						moduleList.add(0, module);
					} else {
						int index = indexOfId(moduleList, beforeId);
						if (index == -1) {
							if (idToModuleMap.containsKey(moduleId)) {
								List<ConfiguredFactoryModule> beforeList = dependentMap1.get(beforeId);
								if (beforeList != null) {
									beforeList.add(module);
								} else {
									moduleList.add(module);
								}
							}
						} else {
							// Inserting at the target's index pushes the target one place right,
							// so the module lands just before it.
							moduleList.add(index, module);
						}
					}
				} else {
					if (afterId != null) {
						if ("last".equals(afterId)) {
							moduleList.add(module);
						} else {
							int index = indexOfId(moduleList, afterId);
							if (index == -1) {
								if (idToModuleMap.containsKey(moduleId)) {
									List<ConfiguredFactoryModule> afterList = dependentMap2.get(afterId);
									if (afterList != null) {
										afterList.add(module);
									} else {
										moduleList.add(module);
									}
								}
							} else {
								// Inserting at index+1 puts the module directly after its target,
								// ahead of earlier after-modules: C then D, both after B, gives
								// [B, D, C].
								moduleList.add(index+1, module);
							}
						}
					} else {
						// neither before nor after, so just add the module to the list.
						moduleList.add(module);
					}
				}
				// Runs after every placement so that modules waiting on this id are placed now. If
				// this module is itself still waiting, the call returns without doing anything.
				insertDependentModules(moduleList, dependentMap1, dependentMap2, module );
			}
		}
		// The list is rebuilt from the sorted modules, so modules that are not ConfiguredFactoryModule
		// are not put back.
		factoryModules.clear();
		factoryModules.addAll(moduleList);
	}

	/**
	 * Linear scan by id. Callers pass a non-null id, and a module whose id is null never matches.
	 */
	private static int indexOfId(List<ConfiguredFactoryModule> moduleList, String id) {
		for (int i = 0; i < moduleList.size(); i++) {
			if (id.equals(moduleList.get(i).getId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Places the modules waiting on the given module's id: before-dependents go just ahead of it,
	 * after-dependents just behind it. Each placed dependent is handled recursively, so chains
	 * such as A after B after C all resolve once C is placed.
	 */
	private void insertDependentModules(List<ConfiguredFactoryModule> moduleList,
			Map<String, List<ConfiguredFactoryModule>> dependentMap1,
			Map<String, List<ConfiguredFactoryModule>> dependentMap2,
			ConfiguredFactoryModule module) {
		String moduleId = module.getId();
		int insertAt = moduleList.indexOf(module);
		if (insertAt == -1) {
			return;
		}
		if (!dependentMap1.get(moduleId).isEmpty()) {
			List<ConfiguredFactoryModule> dependents = dependentMap1.get(moduleId);
			for (ConfiguredFactoryModule cfmodule : dependents) {
				moduleList.add(insertAt,cfmodule);
				insertDependentModules(moduleList, dependentMap1, dependentMap2, cfmodule);
				insertAt = moduleList.indexOf(module);
			}
			// Emptied so that a later call for the same id, as with two modules sharing an id,
			// cannot insert these dependents a second time.
			dependents.clear();
		}
		if (!dependentMap2.get(moduleId).isEmpty()) {
			List<ConfiguredFactoryModule> dependents = dependentMap2.get(moduleId);
			for (ConfiguredFactoryModule cfmodule : dependents) {
				// insertAt is not moved forward, so each after-dependent lands directly behind the
				// module: R then S gives M, S, R.
				moduleList.add(insertAt+1,cfmodule);
				insertDependentModules(moduleList, dependentMap1, dependentMap2, cfmodule);
			}
			dependents.clear();
		}
	}

	/**
	 * The first defaultFactoryModule element becomes the entry's own element and the rest go to
	 * getElements(). If there are only factory or defaultFactory children, the entry has a null
	 * element.
	 */
	private ConfiguredFactoryModule createDefaultEntry(FeatureAccessModule fam) {
		List<IConfigurationElement> fmlist =  getDefaultFactoryModuleElements();
		List<IConfigurationElement> daflist =  getDefaultFactoryElements();
		List<IConfigurationElement> aflist = getFactoryElements();
		ConfiguredFactoryModule result = null;
		if (!fmlist.isEmpty() || !daflist.isEmpty() || !aflist.isEmpty()) {
			result = new DefaultFallbackEntry(this, fmlist.isEmpty() ? null : fmlist.remove(0));
			result.getElements().addAll(fmlist);
			result.getExtraDefaultFactoryElements().addAll(daflist);
			result.getExtraFactoryElements().addAll(aflist);
		}
		return result;
	}

	public DefaultFeatureAccessModule getFeatureAccessModule() {
		return (DefaultFeatureAccessModule) getResolved();
	}
	
	/**
	 * The copy is built and marked resolved, so this instance's resolved value and lists are left
	 * as they were.
	 */
	public DefaultFeatureAccessModule buildCopy(boolean appFactory) throws CoreException {
		ExtensionFactoryConfig copy = copyWithOwnLists();
		return copy.buildFeatureAccessModule(appFactory);
	}

	/**
	 * Collects a fresh list on each call, so createDefaultEntry can remove from it. The getters
	 * below follow the same pattern for their child names.
	 */
	protected List<IConfigurationElement> getDefaultFactoryModuleElements() {
		List<IConfigurationElement> result = new ArrayList<>();
		for (IConfigurationElement element : getAllElements()) {
			IConfigurationElement[] children = element.getChildren(DEFAULT_FACTORY_MODULE_ATTR);
			for (IConfigurationElement child : children) {
				result.add(child);
			}
		}
		if (defaultFactoryModuleList != null) {
			result.addAll(defaultFactoryModuleList);
		}
		return result;
	}

	protected List<IConfigurationElement> getFactoryModuleElements() {
		List<IConfigurationElement> result = new ArrayList<>();
		for (IConfigurationElement element : getAllElements()) {
			IConfigurationElement[] children = element.getChildren(FACTORY_MODULE_ATTR);
			for (IConfigurationElement child : children) {
				result.add(child);
			}
		}
		if (factoryModuleList != null) {
			result.addAll(factoryModuleList);
		}
		return result;
	}

	protected List<IConfigurationElement> getDefaultFactoryElements() {
		List<IConfigurationElement> result = new ArrayList<>();
		for (IConfigurationElement element : getAllElements()) {
			IConfigurationElement[] children = element.getChildren("defaultFactory");
			for (IConfigurationElement child : children) {
				result.add(child);
			}
		}
		if (defaultFactoryList != null) {
			result.addAll(defaultFactoryList);
		}
		return result;
	}

	protected List<IConfigurationElement> getFactoryElements() {
		List<IConfigurationElement> result = new ArrayList<>();
		for (IConfigurationElement element : getAllElements()) {
			IConfigurationElement[] children = element.getChildren("factory");
			for (IConfigurationElement child : children) {
				result.add(child);
			}
		}
		if (factoryList != null) {
			result.addAll(factoryList);
		}
		return result;
	}

	protected List<IConfigurationElement> getHandlerElements() {
		List<IConfigurationElement> result = new ArrayList<>();
		for (IConfigurationElement element : getAllElements()) {
			IConfigurationElement[] children = element.getChildren(HANDLER_ATTR);
			for (IConfigurationElement child : children) {
				result.add(child);
			}
		}
		if (handlerList != null) {
			result.addAll(handlerList);
		}
		return result;
	}

	/**
	 * Created on first call; elements added to the returned list are picked up by the next build.
	 */
	public List<IConfigurationElement> getDefaultFactoryList() {
		if (defaultFactoryList == null) {
			defaultFactoryList = new ArrayList<>();
		}
		return defaultFactoryList;
	}

	public List<IConfigurationElement> getFactoryList() {
		if (factoryList == null) {
			factoryList = new ArrayList<>();
		}
		return factoryList;
	}

	public List<IConfigurationElement> getDefaultFactoryModuleList() {
		if (defaultFactoryModuleList == null) {
			defaultFactoryModuleList = new ArrayList<>();
		}
		return defaultFactoryModuleList;
	}

	public List<IConfigurationElement> getFactoryModuleList() {
		if (factoryModuleList == null) {
			factoryModuleList = new ArrayList<>();
		}
		return factoryModuleList;
	}

	public List<IConfigurationElement> getHandlerList() {
		if (handlerList == null) {
			handlerList = new ArrayList<>();
		}
		return handlerList;
	}
	
	/**
	 * Each non-null extra list is copied into a new ArrayList, so adding to a copy's list does not
	 * change this instance. The configuration elements inside are shared.
	 */
	protected ExtensionFactoryConfig copyWithOwnLists() {
		ExtensionFactoryConfig copy = (ExtensionFactoryConfig) super.copy();
		if (handlerList != null) {
			copy.handlerList = new ArrayList<>(handlerList);
		}
		if (factoryList != null) {
			copy.factoryList = new ArrayList<>(factoryList);
		}
		if (defaultFactoryList != null) {
			copy.defaultFactoryList = new ArrayList<>(defaultFactoryList);
		}
		if (factoryModuleList != null) {
			copy.factoryModuleList = new ArrayList<>(factoryModuleList);
		}
		if (defaultFactoryModuleList != null) {
			copy.defaultFactoryModuleList = new ArrayList<>(defaultFactoryModuleList);
		}
		return copy;
	}

	@Override
	protected Object resolve() throws CoreException {
		// Uses the non-extended build.
		return createFeatureAccessModule();
	}

	@Override
	protected AbstractExtensionConfig copy() {
		// Every copy route goes through copyWithOwnLists, so no copy shares list objects with this
		// instance.
		return copyWithOwnLists();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Never throws CloneNotSupportedException, since no Object.clone call is made.
		return copyWithOwnLists();
	}

	@Override
	protected LazyExtension copyLazy() {
		return copyWithOwnLists();
	}

	private static class DefaultFallbackEntry extends ConfiguredFactoryModule {
		protected DefaultFallbackEntry(ExtensionFactoryConfig owner, IConfigurationElement element) {
			super(owner, element);
		}

		@Override
		protected FactoryModule createDefaultFactoryModule() {
			// When the access module's default is this entry, it is cleared and read again, and
			// the superclass's module is used only if this entry still comes back. The default
			// stays cleared afterwards. In every other case the access module's answer is returned
			// unchanged.
			FeatureAccessModule accessModule = (FeatureAccessModule) owner.getResolved();
			Object result = accessModule.getDefaultFactoryModule();
			if (result == this) {
				accessModule.setDefaultFactoryModule(null);
				result = accessModule.getDefaultFactoryModule();
				if (result == this) {
					result = super.createDefaultFactoryModule();
				}
			}
			return (FactoryModule) result;
		}
		
		@Override
		protected FactoryModule createFactoryModule() throws CoreException {
			FactoryModule result = super.createFactoryModule();
			// Non-extended modules are wrapped so their own lookups are tried first, with
			// ClassHandlerFactoryRegistry's lookup as fallback.
			if (!(result instanceof ExtendedFactoryModule))
				result = new ExtendedModuleAdapter(result);
			return result;
		}
	}

	/**
	 * Each lookup takes the delegate's answer unless it is null, then falls back to
	 * ClassHandlerFactoryRegistry.
	 */
	private static class ExtendedModuleAdapter extends ClassHandlerFactoryRegistry {

		/**
		 * The wrapped module, asked first on every lookup.
		 */
		private final FactoryModule delegate;

		protected ExtendedModuleAdapter(FactoryModule delegate) {
			this.delegate = delegate;
		}

		@Override
		public ClassHandlerFactory getClassHandlerFactory(Object cls) {
			ClassHandlerFactory factory = delegate.getClassHandlerFactory(cls);
			if (factory != null) {
				return factory;
			}
			return super.getClassHandlerFactory(cls);
		}

		@Override
		public ClassHandlerFactory getClassHandlerFactoryForType(Object handledType) {
			ClassHandlerFactory factory = delegate.getClassHandlerFactoryForType(handledType);
			if (factory != null) {
				return factory;
			}
			return super.getClassHandlerFactoryForType(handledType);
		}

		@Override
		public ClassHandlerFactory getClassHandlerFactory(String cls) {
			ClassHandlerFactory factory = delegate.getClassHandlerFactory(cls);
			if (factory != null) {
				return factory;
			}
			return super.getClassHandlerFactory(cls);
		}
		
	}
}
