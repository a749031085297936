package com.velmetia.obf.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.Reference;
import com.velmetia.language.TargetLanguage;
import com.velmetia.obf.resources.ResourceListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The reverse template set as the generator's registry tells it of entry templates, in the
 * listener's order: the template's qualified name first, its language second.
 */
class TemplateRegistryTest {

	/** Adds an entry template as the translator's set does: named, for its language. */
	private static final class EntrySet extends TemplateRegistry {
		@Override
		protected void addTemplate(String language, String name) {
			Template template = new Template(name);
			template.setTargetLanguage(new TargetLanguage(language, null, null, null, true, true,
					Collections.emptyList(), Collections.emptyList()));
			registerTemplate(template);
		}
	}

	@Test
	void anEntryTemplateIsAddedForItsLanguageAndReplacedByTheNextOne() {
		EntrySet set = new EntrySet();
		ResourceListener listener = set;
		listener.onRegistered("java/Model/start", "java");
		Template start = set.getTemplates().get(0);
		assertEquals("java/Model/start", start.getName());
		assertEquals("java", start.getTargetLanguage().getName());

		// the language's active entry changes: its template is renamed and loses its translation
		start.setLayout(new Reference());
		listener.onRegistered("java/Main/start", "java");
		assertEquals(1, set.getTemplates().size());
		assertEquals("java/Main/start", start.getName());
		assertNull(start.getLayout());
	}

	@Test
	void aTemplateThatCallsItselfStaysAnEntryTemplateAndTheOneItCallsIsNone() {
		EntrySet set = new EntrySet();
		Template start = new Template("start");
		Template type = new Template("type");
		start.setLayout(new Reference());
		type.setLayout(new Reference());
		set.registerTemplate(start);
		set.registerTemplate(type);
		// start calls type and itself (for the nested packages)
		for (Template callee : List.of(type, start)) {
			MacroInvocation call = new MacroInvocation();
			start.getLayout().addChild(call);
			call.setExpansion(callee);
		}
		assertEquals(List.of(start), set.getEntryTemplates());
	}

	@Test
	void aSavedTemplateIsLoadedInPlaceOfTheRegisteredOneForItsLanguage() throws Exception {
		TemplateRegistry set = new TemplateRegistry() {
			@Override
			protected void addDefaultBundle(BundleObjectInputStream ois) {
			}
		};
		Template template = new Template("TemplateRegistryTest-saved");
		TargetLanguage java = new TargetLanguage("java", null, null, null, true, true,
				Collections.emptyList(), Collections.emptyList());
		template.setTargetLanguage(java);
		template.setPriority(3);
		set.registerTemplate(template);
		try {
			set.saveTemplates();
			template.setPriority(0);
			set.loadTemplates();
		} finally {
			Files.deleteIfExists(Path.of("TemplateRegistryTest-saved.ser"));
		}
		Template loaded = set.getTemplates().get(0);
		assertEquals(3, loaded.getPriority());
		assertSame(java, loaded.getTargetLanguage());
	}
}
