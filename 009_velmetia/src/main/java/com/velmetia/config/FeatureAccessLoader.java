/*
 * Builds a feature access module from extension configuration elements, together with extra
 * elements added in code. Loading picks the registry class and registers it as the delegate. It
 * merges the default-module elements into one configured module and wraps every factoryModule
 * child as a ConfiguredFactoryModule. These are sorted by their before/after ids, and each handler
 * child is then registered. Every element query joins the matching children of all configuration
 * elements with the matching extras list, so extras must be added before loading to take effect.
 * Copies carry their own extras lists, so a copy can be loaded, resolved or not, without touching
 * the original.
 */
package com.velmetia.config;

import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.ExtendedFactoryModule;
import com.velmetia.features.FactoryModule;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.ClassHandlerFactoryRegistry;
import com.velmetia.features.DefaultFeatureAccessModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Builds a DefaultFeatureAccessModule from its configuration elements on first use and orders the configured
 * factory modules by their before/after ids.
 */
public class FeatureAccessLoader extends LazyElementDelegate {
	public static final String ID_ATTRIBUTE = "id"; //$NON-NLS-1$
	public static final String CLASS_ATTRIBUTE = "featureAccessModuleClass"; //$NON-NLS-1$
	public static final String HANDLER_CHILD = "handler"; //$NON-NLS-1$
	public static final String FACTORY_MODULE_CHILD = "factoryModule";
	public static final String DEFAULT_FACTORY_MODULE_CHILD = "defaultFactoryModule";

	/**
	 * Each extras list stays null until its getExtra method first asks for it; the element getters
	 * skip a null list.
	 */
	private List<IConfigurationElement> extraDefaultFactories;
	private List<IConfigurationElement> extraFactories;
	private List<IConfigurationElement> extraDefaultFactoryModules;
	private List<IConfigurationElement> extraFactoryModules;
	private List<IConfigurationElement> extraHandlers;

	public FeatureAccessLoader(IConfigurationElement element) {
		super(element);
	}

	/**
	 * @throws CoreException
	 *             if a problem occurs during instantiation
	 */
	protected DefaultFeatureAccessModule createFeatureAccessModule() throws CoreException {
		return loadFeatureAccessModule(false);
	}

	/**
	 * Creates the feature access module; if {@code resolve} is set, all
	 * configured factory modules are instantiated right away.
	 */
	protected DefaultFeatureAccessModule loadFeatureAccessModule(boolean resolve) throws CoreException {
		DefaultFeatureAccessModule modules = null;
		// A configured class attribute replaces the plain DefaultFeatureAccessModule; without one a plain
		// DefaultFeatureAccessModule is used.
		IConfigurationElement element = findConfigurationElement(getAllElements(), CLASS_ATTRIBUTE);
		if (element != null) {
			modules = (DefaultFeatureAccessModule) element.createExecutableExtension(CLASS_ATTRIBUTE);
		} else {
			modules = new DefaultFeatureAccessModule();
		}
		// The delegate is set before any factory module is built, ahead of the owner.resolve()
		// call made by DefaultAwareFactoryModule.
		setDelegate(modules);

		// Create the default factory module.
		ConfiguredFactoryModule defaultModule = buildDefaultFactoryModule(modules);
		// Null when there are no defaultFactoryModule, defaultFactory or factory elements; the
		// registry's default is then left as it was.
		if (defaultModule != null) {
			// Unresolved, the configured module itself becomes the default, a case
			// DefaultAwareFactoryModule checks for when it is asked for a default.
			modules.setDefaultFactoryModule(resolve ? defaultModule.getExtendedModule() : defaultModule);
		}

		List moduleElements = getFactoryModuleElements();
		Map modulesById = new LinkedHashMap(); // Id's do not need to be unique.
		// The registry's own list is filled and sorted in place, so any entries it already held
		// take part in the sort.
		List factoryModules = modules.getFactoryModules();
		for (Iterator i = moduleElements.iterator(); i.hasNext();) {

			IConfigurationElement moduleElement = (IConfigurationElement) i.next();

			ConfiguredFactoryModule factoryModule = new ConfiguredFactoryModule(this, moduleElement);

			String id = factoryModule.getId();
			if (id != null && modulesById.get(id) == null)
				modulesById.put(id, factoryModule);

			// Every element is added, including ones whose id is null or repeated.
			factoryModules.add(factoryModule);
		}

		sortFactoryModules(factoryModules);

		//
		// If requested, replace every configured module in the list
		// by its resolved instance.
		//
		if (resolve) {
			for (ListIterator i = factoryModules.listIterator(); i.hasNext();) {

				FactoryModule module = (FactoryModule) i.next();

				if (module instanceof ConfiguredFactoryModule) {
					// ListIterator.set swaps the entry in place without disturbing the iteration.
					i.set(((ConfiguredFactoryModule) module).resolve());
				}
			}
		}

		// Contributed handlers are registered under their class names.
		for (IConfigurationElement handlerElement : getHandlerElements()) {
			// Handlers are set in element order, configuration children first and extras after
			// them.
			LazyClassHandler handler = new LazyClassHandler(modules, handlerElement);
			modules.setClassHandler(handler.getClassName(), null, handler);
		}
		return modules;
	}

	/**
	 * Rebuilds the list as an ordering of the configured modules. A module that names "first" goes
	 * to the front, and "last" appends it to what is placed so far. A placed target gets the
	 * module directly before or after it, while a known target not yet placed defers the module
	 * until orderDependentModules places that target. An id no module declares just appends it.
	 * Example: A after B, then B with no rule: A waits under B, B is appended, and A is inserted
	 * at B's index plus one, giving B, A.
	 */
	private void sortFactoryModules(List<FactoryModule> modules) {

		Map modulesById = new HashMap();
		List order = new ArrayList();

		Map pendingBefore = new HashMap();
		Map pendingAfter = new HashMap();

		for (Iterator i = modules.iterator(); i.hasNext();) {

			FactoryModule module = (FactoryModule) i.next();
			if (module instanceof ConfiguredFactoryModule) {
				// A repeated id maps to its last module and gets fresh pending lists; a null id is
				// stored as a HashMap null key.
				modulesById.put(((ConfiguredFactoryModule) module).getId(), module);
				pendingBefore.put(((ConfiguredFactoryModule) module).getId(), new ArrayList());
				pendingAfter.put(((ConfiguredFactoryModule) module).getId(), new ArrayList());
			}
		}
		for (Iterator i = modules.iterator(); i.hasNext();) {

			FactoryModule module = (FactoryModule) i.next();
			if (module instanceof ConfiguredFactoryModule) {
				ConfiguredFactoryModule factoryModule = (ConfiguredFactoryModule) module;
				String beforeId = factoryModule.getBeforeId();
				String afterId = factoryModule.getAfterId();
				String id = factoryModule.getId();
				// A beforeId wins, and afterId is read only when beforeId is null.
				if (beforeId != null) {
					if ("first".equals(beforeId)) { //$NON-NLS-1$
						order.add(0, factoryModule);
					} else {
						int index = indexOfId(order, beforeId);
						if (index == -1) {
							// Always true here, because the first loop stored the id of every
							// configured module, a null id included.
							if (modulesById.containsKey(id)) {
								// defer (the module we are supposed to be before has to come later)
								List pending = (List) pendingBefore.get(beforeId);
								if (pending != null)
									pending.add(factoryModule);
								else {
									// Unknown before id: append at the end.
									order.add(factoryModule);
								}
							}
						} else {
							order.add(index, factoryModule);
						}
					}
				} else if (afterId != null) {
					// "last" is relative to the modules placed so far, so modules handled later
					// can still be appended behind this one.
					if ("last".equals(afterId)) { //$NON-NLS-1$
						order.add(factoryModule);
					} else {
						int index = indexOfId(order, afterId);
						if (index == -1) {
							if (modulesById.containsKey(id)) {
								// defer (the module we are supposed to be after has to come later)
								List pending = (List) pendingAfter.get(afterId);
								if (pending != null)
									pending.add(factoryModule);
								else {
									// Unknown after id: append at the end.
									order.add(factoryModule);
								}
							}
						} else {
							// index + 1 puts the module directly after its target.
							order.add(index + 1, factoryModule);
						}
					}
				} else {
					order.add(factoryModule);

				}
				// Once placed, this module releases the modules waiting on its id; if it was
				// deferred itself, the call returns at once and they keep waiting.
				orderDependentModules(order, pendingBefore, pendingAfter, factoryModule);
			}
		}
		// The list is refilled from the sorted order; entries that are not ConfiguredFactoryModule are
		// not added back.
		modules.clear();

		for (Iterator i = order.iterator(); i.hasNext();) {
			FactoryModule module = (FactoryModule) i.next();
			modules.add(module);
		}
	}

	/**
	 * Linear search for the first position whose id equals the given one, or -1; callers pass only
	 * non-null ids, since they check the before and after ids first.
	 */
	private static int indexOfId(List order, String id) {
		for (int i = 0; i < order.size(); i++) {
			if (id.equals(((ConfiguredFactoryModule) order.get(i)).getId()))
				return i;
		}
		return -1;
	}

	/**
	 * Inserts the modules deferred on this module's id around it and recurses so that their own
	 * waiting modules are placed too. It then clears both lists so that none of them is inserted
	 * twice.
	 */
	private void orderDependentModules(List<ConfiguredFactoryModule> order, Map<String, List<ConfiguredFactoryModule>> pendingBefore, Map<String, List<ConfiguredFactoryModule>> pendingAfter, ConfiguredFactoryModule factoryModule) {
		String id = factoryModule.getId();
		int index = order.indexOf(factoryModule);
		// A module that is still deferred has no position yet, so its waiters stay pending until
		// it is placed.
		if (index == -1)
			return;
		// sortFactoryModules created both lists for every configured id, so these gets do not
		// return null.
		if (!((List) pendingBefore.get(id)).isEmpty()) {
			for (Iterator iter = ((List) pendingBefore.get(id)).iterator(); iter.hasNext();) {
				ConfiguredFactoryModule m = (ConfiguredFactoryModule) iter.next();
				// Taking the target's new position keeps deferred "before" modules in their
				// registration order, all ahead of the target.
				order.add(index, m);
				orderDependentModules(order, pendingBefore, pendingAfter, m);
				// Example: T at 2 with pending [A, B]: A goes to 2 and pushes T to 3, B then goes
				// to 3, giving A, B, T.
				index = order.indexOf(factoryModule);
			}
			pendingBefore.get(id).clear();
		}
		if (!((List) pendingAfter.get(id)).isEmpty()) {
			for (Iterator iter = ((List) pendingAfter.get(id)).iterator(); iter.hasNext();) {
				ConfiguredFactoryModule m = (ConfiguredFactoryModule) iter.next();
				// Each entry goes directly after the target, so pending [A, B] yields T, B, A.
				// index needs no refresh here, because the recursion only inserts behind the
				// target.
				order.add(index + 1, m);
				orderDependentModules(order, pendingBefore, pendingAfter, m);
			}
			pendingAfter.get(id).clear();
		}
	}

	/**
	 * Merges all default-related elements into one DefaultAwareFactoryModule. The first
	 * defaultFactoryModule child becomes its element, or null if there is none, and the rest
	 * become fallback elements. Every defaultFactory and factory element is attached as an extra.
	 */
	private ConfiguredFactoryModule buildDefaultFactoryModule(FeatureAccessModule modules) {
		List defaultModuleElements = getDefaultFactoryModuleElements();
		List defaultFactoryElements = getDefaultFactoryElements();
		List factoryElements = getFactoryElements();
		if (defaultModuleElements.isEmpty() && defaultFactoryElements.isEmpty() && factoryElements.isEmpty()) {
			return null;
		}
		// remove(0) works on the fresh list the getter returned, so the stored extras stay
		// unchanged.
		ConfiguredFactoryModule defaultModule = new DefaultAwareFactoryModule(this, defaultModuleElements.isEmpty() ? null : (IConfigurationElement) defaultModuleElements.remove(0));
		defaultModule.getFallbackElements().addAll(defaultModuleElements);
		defaultModule.getExtraDefaultFactoryElements().addAll(defaultFactoryElements);
		defaultModule.getExtraFactoryElements().addAll(factoryElements);
		return defaultModule;
	}

	/**
	 * Returns the lazily produced module, whereas createCopyFeatureAccessModule builds a new one
	 * on each call.
	 */
	public DefaultFeatureAccessModule getFeatureAccessModule() {
		return (DefaultFeatureAccessModule) resolve();
	}

	/**
	 * @throws CoreException
	 *             if a problem occurs during instantiation
	 */
	public DefaultFeatureAccessModule createCopyFeatureAccessModule(boolean resolve) throws CoreException {
		// Loading on a duplicate keeps the new module and its resolved modules off this loader's
		// delegate.
		return duplicate().loadFeatureAccessModule(resolve);
	}

	/**
	 * Each element getter builds a new list: the named children of each element from
	 * getAllElements, in that order, followed by the extras.
	 */
	protected List<IConfigurationElement> getDefaultFactoryModuleElements() {
		List result = new ArrayList();
		for (Iterator i = getAllElements().iterator(); i.hasNext();) {
			IConfigurationElement element = (IConfigurationElement) i.next();
			IConfigurationElement[] children = element.getChildren(DEFAULT_FACTORY_MODULE_CHILD);
			for (int j = 0; j < children.length; j++) {
				result.add(children[j]);
			}
		}
		if (extraDefaultFactoryModules != null) {
			result.addAll(extraDefaultFactoryModules);
		}
		return result;
	}

	protected List<IConfigurationElement> getFactoryModuleElements() {
		List result = new ArrayList();
		for (Iterator i = getAllElements().iterator(); i.hasNext();) {
			IConfigurationElement element = (IConfigurationElement) i.next();
			IConfigurationElement[] children = element.getChildren(FACTORY_MODULE_CHILD);
			for (int j = 0; j < children.length; j++) {
				result.add(children[j]);
			}
		}
		if (extraFactoryModules != null) {
			result.addAll(extraFactoryModules);
		}
		return result;
	}

	protected List<IConfigurationElement> getDefaultFactoryElements() {
		List result = new ArrayList();
		for (Iterator i = getAllElements().iterator(); i.hasNext();) {
			IConfigurationElement element = (IConfigurationElement) i.next();
			// defaultFactory and factory children are matched by literal names, not by a constant.
			IConfigurationElement[] children = element.getChildren("defaultFactory");
			for (int j = 0; j < children.length; j++) {
				result.add(children[j]);
			}
		}
		if (extraDefaultFactories != null) {
			result.addAll(extraDefaultFactories);
		}
		return result;
	}

	protected List<IConfigurationElement> getFactoryElements() {
		List result = new ArrayList();
		for (Iterator i = getAllElements().iterator(); i.hasNext();) {
			IConfigurationElement element = (IConfigurationElement) i.next();
			IConfigurationElement[] children = element.getChildren("factory");
			for (int j = 0; j < children.length; j++) {
				result.add(children[j]);
			}
		}
		if (extraFactories != null) {
			result.addAll(extraFactories);
		}
		return result;
	}

	protected List<IConfigurationElement> getHandlerElements() {
		List result = new ArrayList();
		for (Iterator i = getAllElements().iterator(); i.hasNext();) {
			IConfigurationElement element = (IConfigurationElement) i.next();
			IConfigurationElement[] children = element.getChildren(HANDLER_CHILD);
			for (int j = 0; j < children.length; j++) {
				result.add(children[j]);
			}
		}
		if (extraHandlers != null) {
			result.addAll(extraHandlers);
		}
		return result;
	}

	/**
	 * Returns the live list, creating it on demand; elements added here are read by the next load,
	 * not by a module already built.
	 */
	public List<IConfigurationElement> getExtraDefaultFactories() {
		if (extraDefaultFactories == null) {
			extraDefaultFactories = new ArrayList();
		}
		return extraDefaultFactories;
	}

	public List<IConfigurationElement> getExtraFactories() {
		if (extraFactories == null)
			extraFactories = new ArrayList();
		return extraFactories;
	}

	public List<IConfigurationElement> getExtraDefaultFactoryModules() {
		if (extraDefaultFactoryModules == null)
			extraDefaultFactoryModules = new ArrayList();
		return extraDefaultFactoryModules;
	}

	public List<IConfigurationElement> getExtraFactoryModules() {
		if (extraFactoryModules == null)
			extraFactoryModules = new ArrayList();
		return extraFactoryModules;
	}

	public List<IConfigurationElement> getExtraHandlers() {
		if (extraHandlers == null)
			extraHandlers = new ArrayList();
		return extraHandlers;
	}

	protected FeatureAccessLoader duplicate() {
		// super.copyWithElements is called explicitly to reach the inherited copy, because this
		// class's override of it calls back into duplicate.
		FeatureAccessLoader copy = (FeatureAccessLoader) super.copyWithElements();
		// Each non-null extras list is copied into a new ArrayList so later additions on either
		// loader stay apart; the elements themselves are shared.
		if (this.extraHandlers != null) {
			copy.extraHandlers = new ArrayList(this.extraHandlers);
		}
		if (this.extraFactories != null) {
			copy.extraFactories = new ArrayList(this.extraFactories);
		}
		if (this.extraDefaultFactories != null) {
			copy.extraDefaultFactories = new ArrayList(this.extraDefaultFactories);
		}
		if (this.extraFactoryModules != null) {
			copy.extraFactoryModules = new ArrayList(this.extraFactoryModules);
		}
		if (this.extraDefaultFactoryModules != null) {
			copy.extraDefaultFactoryModules = new ArrayList(this.extraDefaultFactoryModules);
		}
		return copy;
	}

	@Override
	protected LazyElementDelegate copyWithElements() {
		// Sends every copy through duplicate so that the extras lists are copied as well.
		return duplicate();
	}

	@Override
	protected Object parse() throws CoreException {
		// Builds without resolving, so the factory modules stay ConfiguredFactoryModule entries.
		return createFeatureAccessModule();
	}

	//
	// Default factory module that never hands itself out as the registry's
	// default module, and wraps plain factory modules into extended ones.
	//
	private static class DefaultAwareFactoryModule extends ConfiguredFactoryModule {
		protected DefaultAwareFactoryModule(FeatureAccessLoader owner, IConfigurationElement element) {
			super(owner, element);
		}

		@Override
		protected FactoryModule createDefaultFactoryModule() {
			// The owning loader's resolve() result serves as the registry.
			FeatureAccessModule registry = (FeatureAccessModule) owner.resolve();
			Object result = registry.getDefaultFactoryModule();
			// When the registry's default is this module, the default is cleared and asked for
			// again, so the module does not hand back itself. If the registry still reports this
			// module, the inherited creation is used. Clearing leaves the registry's default
			// changed.
			if (result == this) {
				registry.setDefaultFactoryModule(null);
				result = registry.getDefaultFactoryModule();
				if (result == this) {
					result = super.createDefaultFactoryModule();
				}
			}
			return (FactoryModule) result;
		}

		@Override
		protected FactoryModule createFactoryModule() throws CoreException {
			FactoryModule orig = super.createFactoryModule();
			// Plain modules are wrapped in FactoryModuleWrapper, whose lookups fall back to
			// ClassHandlerFactoryRegistry.
			if (!(orig instanceof ExtendedFactoryModule)) {
				orig = new FactoryModuleWrapper(orig);
			}
			return orig;
		}
	}

	/**
	 * Each lookup asks the wrapped module first and falls back to ClassHandlerFactoryRegistry only on
	 * null.
	 */
	private static class FactoryModuleWrapper extends ClassHandlerFactoryRegistry {
		private final FactoryModule wrapped;

		protected FactoryModuleWrapper(FactoryModule wrapped) {
			this.wrapped = wrapped;
		}

		@Override
		public ClassHandlerFactory getClassHandlerFactory(Object element) {
			ClassHandlerFactory result = this.wrapped.getClassHandlerFactory(element);
			if (result != null) {
				return result;
			}
			return super.getClassHandlerFactory(element);
		}

		@Override
		public ClassHandlerFactory getClassHandlerFactoryForType(Object type) {
			ClassHandlerFactory result = this.wrapped.getClassHandlerFactoryForType(type);
			if (result != null) {
				return result;
			}
			return super.getClassHandlerFactoryForType(type);
		}

		@Override
		public ClassHandlerFactory getClassHandlerFactory(String id) {
			ClassHandlerFactory result = this.wrapped.getClassHandlerFactory(id);
			if (result != null) {
				return result;
			}
			return super.getClassHandlerFactory(id);
		}
	}

}
