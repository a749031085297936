package com.velmetia.codegen.oaw.extensions;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.templates.TemplateRegistry;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.xpand2.XpandExecutionContextImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginResourceManagerTest {

	@TempDir
	Path dir;

	@Test
	void templateThatDoesNotParseIsRefusedWithTheParsersMessage() throws Exception {
		// the generator's resource manager, without the registry of the providers' templates
		PluginResourceManager manager = new PluginResourceManager() {
			@Override
			protected TemplateRegistry createLanguageRegistry() {
				return null;
			}
		};
		// an execution context registers the template parser with its resource manager
		new XpandExecutionContextImpl(manager, null, null, null, null, null, null, null);
		Path template = Files.writeString(dir.resolve("Broken.xpt"), "\u00abDEFINE broken FOR uml::Class\u00bb\u00abFOREACH ownedAttribute AS a\u00bb\u00abENDDEFINE\u00bb");
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> manager.parseResource(template.toUri().toURL(), "java/Broken.xpt", true, "java::Broken.xpt", "java::Broken", "xpt"));
		assertTrue(e.getMessage().contains("mismatched input 'ENDDEFINE' expecting 'ENDFOREACH' on line 1"), e.getMessage());
	}
}
