package com.velmetia.obf.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.internal.registry.RegistryProviderFactory;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The code generators come from the extension point that the plug-in declares.
 */
public class CodeGenPluginTest {

	public static class TestGenerator implements CodeGenerator {
		@Override
		public IStatus generate(Package umlPackage, IPath target, boolean confirm, IProgressMonitor monitor, IAdaptable uiInfo) {
			return Status.OK_STATUS;
		}

		@Override
		public boolean canGenerate(IProgressMonitor monitor, IAdaptable uiInfo, Package umlPackage) {
			return true;
		}

		@Override
		public ISchedulingRule getSchedulingRule(Package umlPackage) {
			return null;
		}
	}

	@BeforeAll
	static void fillRegistry() throws Exception {
		RegistryProviderFactory.releaseDefault();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, null, null);
		contribute(registry, CodeGenPlugin.PLUGIN_ID, Files.newInputStream(Paths.get("080_codegen/plugin/plugin.xml")));
		String generator = " class=\"" + TestGenerator.class.getName() + "\"";
		contribute(registry, "test", new ByteArrayInputStream(("<plugin><extension point=\"com.velmetia.codegen.common.codeGenerator\">"
				+ "<codeGenerator id=\"a\" label=\"A\" default=\"true\"" + generator + "/>"
				+ "<codeGenerator id=\"b\" label=\"B\"" + generator + "><enablement>"
				+ "<systemTest property=\"java.specification.name\" value=\"Java Platform API Specification\"/>"
				+ "</enablement></codeGenerator>"
				+ "<codeGenerator id=\"c\" label=\"C\"" + generator + "><usagePolicy>"
				+ "<systemTest property=\"java.specification.name\" value=\"none\"/></usagePolicy></codeGenerator>"
				+ "</extension></plugin>").getBytes(StandardCharsets.UTF_8)));
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
	}

	@AfterAll
	static void releaseRegistry() {
		RegistryProviderFactory.releaseDefault();
	}

	private static void contribute(IExtensionRegistry registry, String contributor, InputStream xml) {
		assertTrue(registry.addContribution(xml, ContributorFactorySimple.createContributor(contributor), false,
				contributor, null, null));
	}

	private static List<String> ids(List<CodeGeneratorDescriptor> descriptors) {
		List<String> result = new ArrayList<String>();
		for (CodeGeneratorDescriptor descriptor : descriptors) {
			result.add(descriptor.getId());
		}
		return result;
	}

	@Test
	public void readsTheContributedCodeGenerators() {
		List<CodeGeneratorDescriptor> generators = new CodeGenPlugin().getCodeGenerators(false);

		assertEquals(List.of("a", "b", "c"), ids(generators));
		assertTrue(generators.get(0).isDefault());
		assertFalse(generators.get(1).isDefault());
		assertEquals("B", generators.get(1).getLabel());
		assertInstanceOf(TestGenerator.class, generators.get(2).getGenerator());
	}

	@Test
	public void enablementAndUsagePolicyDecide() {
		List<CodeGeneratorDescriptor> generators = new CodeGenPlugin().getCodeGenerators(false);

		assertTrue(generators.get(1).isEnabledFor(UMLFactory.eINSTANCE.createModel()));
		// without an enablement a generator is never enabled, only chosen as the default
		assertFalse(generators.get(0).isEnabledFor(UMLFactory.eINSTANCE.createModel()));
		// a usage policy that does not hold hides the generator
		assertEquals(List.of("a", "b"), ids(new CodeGenPlugin().getCodeGenerators(true)));
	}
}
