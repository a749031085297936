package com.velmetia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FactoryModule;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.eclipse.registry.PackageClassHandlerFactory;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.junit.jupiter.api.Test;

/**
 * Feature access modules built from contributed configuration elements, and the composite factory
 * that several contributions for one package share.
 */
class FeatureAccessLoaderTest {

	@Test
	void factoryModulesAreOrderedByTheirBeforeAndAfterIds() {
		IConfigurationElement root = element("featureAccessModule", Collections.<String, String> emptyMap(),
				element("factoryModule", Collections.singletonMap("id", "a")),
				element("factoryModule", Collections.singletonMap("id", "b"),
						element("before", Collections.singletonMap("id", "c"))),
				element("factoryModule", Collections.singletonMap("id", "c")),
				element("factoryModule", Collections.singletonMap("id", "d"),
						element("before", Collections.singletonMap("id", "first"))),
				element("factoryModule", Collections.singletonMap("id", "e"),
						element("after", Collections.singletonMap("id", "a"))));

		FeatureAccessLoader loader = new FeatureAccessLoader(root);
		DefaultFeatureAccessModule module = loader.getFeatureAccessModule();
		assertSame(module, loader.getFeatureAccessModule());
		List<String> ids = new ArrayList<String>();
		for (FactoryModule factoryModule : module.getFactoryModules()) {
			ids.add(((ConfiguredFactoryModule) factoryModule).getId());
		}
		assertEquals(java.util.Arrays.asList("d", "a", "e", "b", "c"), ids);
	}

	@Test
	void waitersOfADeferredModuleAndModulesSharingAnIdAreAllPlaced() throws Exception {
		IConfigurationElement root = element("featureAccessModule", Collections.<String, String> emptyMap(),
				element("factoryModule", Collections.singletonMap("id", "c"),
						element("before", Collections.singletonMap("id", "a"))),
				element("factoryModule", Collections.singletonMap("id", "a"),
						element("after", Collections.singletonMap("id", "b"))),
				element("factoryModule", Collections.singletonMap("id", "b")),
				element("factoryModule", Collections.singletonMap("id", "x")),
				element("factoryModule", Collections.singletonMap("id", "x")),
				element("factoryModule", Collections.singletonMap("id", "q"),
						element("before", Collections.singletonMap("id", "p"))),
				element("factoryModule", Collections.singletonMap("id", "p"),
						element("before", Collections.singletonMap("id", "t"))),
				element("factoryModule", Collections.singletonMap("id", "r"),
						element("before", Collections.singletonMap("id", "t"))),
				element("factoryModule", Collections.singletonMap("id", "t")));

		List<FactoryModule> modules = new FeatureAccessLoader(root).getFeatureAccessModule().getFactoryModules();
		List<String> ids = new ArrayList<String>();
		for (FactoryModule factoryModule : modules) {
			ids.add(((ConfiguredFactoryModule) factoryModule).getId());
		}
		assertEquals(java.util.Arrays.asList("b", "c", "a", "x", "x", "q", "p", "r", "t"), ids);
		assertNotSame(modules.get(3), modules.get(4));
	}

	@Test
	void compositeAsksTheFactoriesThatDoNotExcludeTheClass() throws Exception {
		CompositeClassHandlerFactory composite = new CompositeClassHandlerFactory();
		Factory first = new Factory("a.b");
		Factory second = new Factory();
		composite.getFactories().add(first);
		composite.getFactories().add(second);

		assertSame(second.handler, composite.getClassHandler("a.b.C"));
		assertSame(first.handler, composite.getClassHandler("a.c.C"));
		first.known = false;
		assertSame(second.handler, composite.getClassHandler("a.c.C"));
		second.known = false;
		assertThrows(ClassNotFoundException.class, () -> composite.getClassHandler("a.c.C"));

		composite.getFactories().remove(second);
		assertNull(composite.getClassHandler("a.b.C"));
	}

	/**
	 * Factory answering with one handler, or with ClassNotFoundException once it is told it knows
	 * no class.
	 */
	private static class Factory implements PackageClassHandlerFactory {
		final ClassHandler handler = (ClassHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ClassHandler.class }, (proxy, method, args) -> null);
		final String[] excluded;
		boolean known = true;

		Factory(String... excluded) {
			this.excluded = excluded;
		}

		public ClassHandler getClassHandler(String className) throws ClassNotFoundException {
			if (!known)
				throw new ClassNotFoundException(className);
			return handler;
		}

		public ClassHandler getClassHandler(Object object) throws ClassNotFoundException {
			return getClassHandler(object.getClass().getName());
		}

		public ClassHandler getClassHandlerForType(Object type) throws ClassNotFoundException {
			return getClassHandler(type.toString());
		}

		public FeatureAccessModule getFeatureAccessModule() {
			return null;
		}

		public void setAccessModule(DefaultFeatureAccessModule accessModule) {
		}

		public String[] getPackages() {
			return new String[0];
		}

		public String[] getDefaultPackages() {
			return excluded;
		}
	}

	/**
	 * Configuration element with the given name, attributes and children.
	 */
	static IConfigurationElement element(String name, Map<String, String> attributes, IConfigurationElement... children) {
		Map<String, String> attrs = new LinkedHashMap<String, String>(attributes);
		return (IConfigurationElement) Proxy.newProxyInstance(FeatureAccessLoaderTest.class.getClassLoader(),
				new Class<?>[] { IConfigurationElement.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getName":
						return name;
					case "getAttribute":
						return attrs.get(args[0]);
					case "getChildren":
						List<IConfigurationElement> result = new ArrayList<IConfigurationElement>();
						for (IConfigurationElement child : children) {
							if (args == null || child.getName().equals(args[0]))
								result.add(child);
						}
						return result.toArray(new IConfigurationElement[result.size()]);
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						return null;
					}
				});
	}
}
