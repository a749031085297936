package com.velmetia.codegen.oaw.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.internal.xpand2.model.XpandResource;
import org.eclipse.internal.xpand2.parser.XpandParseFacade;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.xpand2.XpandExecutionContextImpl;
import org.eclipse.xpand2.output.Outlet;
import org.eclipse.xpand2.output.OutputImpl;
import org.eclipse.xtend.expression.ExceptionRaisingNullEvaluationHandler;
import org.eclipse.xtend.expression.Resource;
import org.eclipse.xtend.expression.ResourceManager;
import org.eclipse.xtend.expression.ResourceParser;
import org.eclipse.xtend.expression.TypeSystemImpl;
import org.eclipse.xtend.expression.Variable;
import org.eclipse.xtend.typesystem.uml2.UML2MetaModel;
import org.eclipse.xtend.typesystem.uml2.profile.ProfileMetaModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExtendedExecutionContextTest {

	private static final String TEMPLATE = "\u00abDEFINE Root FOR uml::Package\u00bb"
			+ "\u00abFILE name + \".txt\"\u00bbpackage \u00abname\u00bb\n"
			+ "\u00abEXPAND Type FOREACH ownedType\u00bb\u00abENDFILE\u00bb\u00abENDDEFINE\u00bb"
			+ "\u00abDEFINE Type FOR uml::Class\u00bbclass \u00abname\u00bb(\u00abEXPAND Attribute FOREACH ownedAttribute SEPARATOR \", \"\u00bb)\n"
			+ "\u00abENDDEFINE\u00bb"
			+ "\u00abDEFINE Attribute FOR uml::Property\u00bb\u00abname\u00bb\u00abENDDEFINE\u00bb";

	@TempDir
	Path outputDir;

	/** Parses the templates from text; related templates are the ones of the same resource. */
	private static class TextTemplates implements ResourceManager, XpandResourceProvider {
		private final Map<String, XpandResource> templates = new LinkedHashMap<String, XpandResource>();

		TextTemplates(String name, String text) {
			XpandResource template = XpandParseFacade.file(new StringReader(text), name + ".xpt");
			template.setFullyQualifiedName(name);
			templates.put(name, template);
		}

		public Resource loadResource(String fqn, String extension) {
			return "xpt".equals(extension) ? templates.get(fqn) : null;
		}

		public void setFileEncoding(String encoding) {
		}

		public void registerParser(String extension, ResourceParser parser) {
		}

		public Set<XpandResource> getRelatedResources(Resource resource) {
			return Collections.singleton((XpandResource) resource);
		}
	}

	private ExtendedExecutionContext createContext(boolean withProfile) {
		TypeSystemImpl typeSystem = new TypeSystemImpl();
		OutputImpl output = new OutputImpl();
		output.addOutlet(new Outlet(outputDir.toString()));
		ExtendedExecutionContext ctx = new ExtendedExecutionContext(new TextTemplates("shop::Model", TEMPLATE), null,
				typeSystem, null, new LinkedHashMap<String, Variable>(), output, null, null, null, null,
				new ExceptionRaisingNullEvaluationHandler(), null, null, null, null, null, null, null, true);
		ctx.registerMetaModel(new UML2MetaModel());
		if (withProfile) {
			Profile profile = UMLFactory.eINSTANCE.createProfile();
			profile.setName("UMLLabProfile");
			profile.createOwnedStereotype("StyledElement", true);
			ctx.registerMetaModel(new ProfileMetaModel(profile));
		}
		return ctx;
	}

	private static Package createModel() {
		Package pkg = UMLFactory.eINSTANCE.createPackage();
		pkg.setName("shop");
		Class order = pkg.createOwnedClass("Order", false);
		order.createOwnedAttribute("id", null);
		order.createOwnedAttribute("total", null);
		pkg.createOwnedClass("Customer", false);
		return pkg;
	}

	private static void generate(ExtendedExecutionContext ctx, Package pkg) {
		XpandResource template = ctx.findTemplate("shop::Model");
		XpandExecutionContextImpl local = (XpandExecutionContextImpl) ctx.cloneWithVariable(new Variable("this", pkg));
		template.getDefinitionsByName("Root")[0].evaluate(local, pkg, new Object[0]);
	}

	@Test
	public void expandsATemplateForAModelIntoAFile() throws Exception {
		ExtendedExecutionContext ctx = createContext(true);

		generate(ctx, createModel());

		String text = new String(Files.readAllBytes(outputDir.resolve("shop.txt")));
		assertEquals("package shop\nclass Order(id, total)\nclass Customer()\n", text);
		assertTrue(ctx.cloneContext() instanceof ExtendedExecutionContext);
		assertEquals(ctx.findTemplate("shop::Model"), ctx.findTemplate("shop::Model"));
	}

	@Test
	public void definitionLookupNeedsTheUmlLabProfile() {
		ExtendedExecutionContext ctx = createContext(false);

		assertThrows(RuntimeException.class, () -> generate(ctx, createModel()));
	}
}
