package com.velmetia.extension.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FactoryModule;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.junit.jupiter.api.Test;

/**
 * Feature access modules built by an extension's configuration.
 */
class ExtensionFactoryConfigTest {

	@Test
	void factoryModulesAreOrderedByTheirBeforeAndAfterIds() throws Exception {
		IConfigurationElement root = element("featureAccessModule", Collections.<String, String> emptyMap(),
				element("factoryModule", Collections.singletonMap("id", "a")),
				element("factoryModule", Collections.singletonMap("id", "b"),
						element("before", Collections.singletonMap("id", "c"))),
				element("factoryModule", Collections.singletonMap("id", "c")),
				element("factoryModule", Collections.singletonMap("id", "d"),
						element("before", Collections.singletonMap("id", "first"))),
				element("factoryModule", Collections.singletonMap("id", "e"),
						element("after", Collections.singletonMap("id", "a"))));

		ExtensionFactoryConfig config = new ExtensionFactoryConfig(root);
		DefaultFeatureAccessModule module = config.getFeatureAccessModule();
		assertSame(module, config.getFeatureAccessModule());
		assertEquals(Arrays.asList("d", "a", "e", "b", "c"), ids(module));

		DefaultFeatureAccessModule copy = config.buildCopy(false);
		assertNotSame(module, copy);
		assertEquals(ids(module), ids(copy));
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

		List<FactoryModule> modules = new ExtensionFactoryConfig(root).getFeatureAccessModule().getFactoryModules();
		List<String> ids = new ArrayList<String>();
		for (FactoryModule factoryModule : modules) {
			ids.add(((ConfiguredFactoryModule) factoryModule).getId());
		}
		assertEquals(java.util.Arrays.asList("b", "c", "a", "x", "x", "q", "p", "r", "t"), ids);
		assertNotSame(modules.get(3), modules.get(4));
	}

	private static List<String> ids(DefaultFeatureAccessModule module) {
		List<String> ids = new ArrayList<String>();
		for (FactoryModule factoryModule : module.getFactoryModules()) {
			ids.add(((ConfiguredFactoryModule) factoryModule).getId());
		}
		return ids;
	}

	/**
	 * Configuration element with the given name, attributes and children.
	 */
	private static IConfigurationElement element(String name, Map<String, String> attributes, IConfigurationElement... children) {
		Map<String, String> attrs = new LinkedHashMap<String, String>(attributes);
		return (IConfigurationElement) Proxy.newProxyInstance(ExtensionFactoryConfigTest.class.getClassLoader(),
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
