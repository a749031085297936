package com.velmetia.layout.factory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.diagrams.layout.LayoutProvider;
import com.velmetia.diagrams.layout.ProviderDescriptor;
import com.velmetia.diagrams.layout.ProviderRegistry;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.layout.AbstractGraphLayouter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;

import org.eclipse.core.internal.registry.RegistryProviderFactory;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The layout plug-in declares the provider extension point and this plug-in contributes its
 * layouters to it: each provider the registry finds lays out a small graph without overlaps.
 */
class LayoutProvidersTest {

	@BeforeAll
	static void fillRegistry() throws Exception {
		RegistryProviderFactory.releaseDefault();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, null, null);
		contribute(registry, "com.velmetia.diagrams.layout", "056_velmetia/plugin/plugin.xml");
		contribute(registry, "com.velmetia.diagrams.layout.gef.yFiles", "017_velmetia/plugin/plugin.xml");
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
	}

	@AfterAll
	static void releaseRegistry() {
		RegistryProviderFactory.releaseDefault();
	}

	private static void contribute(IExtensionRegistry registry, String bundle, String file) throws Exception {
		try (InputStream xml = Files.newInputStream(Paths.get(file))) {
			assertTrue(registry.addContribution(xml, ContributorFactorySimple.createContributor(bundle), false, bundle,
					null, null));
		}
	}

	@Test
	void everyRegisteredLayouterLaysOutWithoutOverlaps() {
		Collection<ProviderDescriptor> descriptors = new ProviderRegistry().getDescriptors();
		assertFalse(descriptors.isEmpty());
		for (ProviderDescriptor descriptor : descriptors) {
			LayoutProvider<?> provider = descriptor.createProvider();
			assertInstanceOf(AbstractGraphLayouter.class, provider, descriptor.getId());

			MappedGraph g = new MappedGraph();
			Node[] n = new Node[5];
			for (int i = 0; i < n.length; i++) {
				n[i] = g.createNode();
				g.setNodeSize(n[i], 80, 40);
			}
			g.createEdge(n[0], n[1]);
			g.createEdge(n[0], n[2]);
			g.createEdge(n[1], n[3]);
			g.createEdge(n[2], n[3]);
			g.createEdge(n[3], n[4]);
			g.createEdge(n[4], n[0]);

			((AbstractGraphLayouter<?>) provider).getLayouter().doLayout(g);

			for (int i = 0; i < n.length; i++) {
				for (int j = i + 1; j < n.length; j++) {
					assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])),
							descriptor.getId() + ": " + i + " overlaps " + j);
				}
			}
		}
	}
}
