package com.velmetia.obf.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.codegen.util.Checksums;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ResourceRegistryTest {

	@TempDir
	Path dir;

	/** Serves the files of one directory. */
	private class DirectoryRegistry extends ResourceRegistry {

		void add(String path, String content) throws IOException {
			File file = dir.resolve(path).toFile();
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), content.getBytes());
			register(path);
		}

		void remove(String path) {
			unregister(path);
		}

		@Override
		protected URL findUrl(String path) {
			File file = dir.resolve(path).toFile();
			try {
				return file.exists() ? file.toURI().toURL() : null;
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
		}

		public Class<?> loadClass(String className) {
			return null;
		}

		public String resolvePath(String path) {
			return path;
		}
	}

	@Test
	public void templatesAreIndexedByLanguageAndStyle() throws IOException {
		DirectoryRegistry registry = new DirectoryRegistry();
		registry.add("java/Model.xpt", "model");
		registry.add("java/beans/Attribute.xpt", "bean attribute");
		registry.add("java/fields/Attribute.xpt", "field attribute");
		registry.add("readme.txt", "text");

		assertEquals(Collections.singleton("java"), registry.getLanguages());
		assertEquals(new LinkedHashSet<String>(Arrays.asList("beans", "fields")), registry.getStyles("java"));
		assertEquals(Collections.singletonList("java/Model"), registry.findResources("java/Model.xpt"));
		assertEquals(Arrays.asList("java/beans/Attribute", "java/fields/Attribute"),
				registry.findResources("java/any/Attribute.xpt"));
		assertEquals(Collections.singletonList("readme.txt"), registry.findResources("readme.txt"));
		assertEquals(Collections.singleton("java/beans/Attribute.xpt"), registry.getResourcesIn("java", "beans"));

		ResourceEntry entry = registry.getEntries().get("java/beans/Attribute.xpt");
		assertEquals("java/beans/Attribute.xpt", entry.getPath());
		assertEquals("xpt", entry.getSuffix());
		assertNotNull(registry.getResourceUrl("java/Model.xpt"));
		assertNull(registry.getResourceUrl("java/Other.xpt"));
	}

	@Test
	public void theCombinedChecksumFollowsAddedChangedAndRemovedTemplates() throws IOException {
		DirectoryRegistry registry = new DirectoryRegistry();
		registry.add("java/Model.xpt", "model");
		registry.add("java/Type.xpt", "type");
		long model = Checksums.stringChecksum("model");
		assertEquals(model ^ Checksums.stringChecksum("type"), registry.getCombinedChecksum());

		Files.write(dir.resolve("java/Type.xpt"), "changed".getBytes());
		registry.refresh("java/Type.xpt");
		assertEquals(model ^ Checksums.stringChecksum("changed"), registry.getCombinedChecksum());

		registry.remove("java/Type.xpt");
		assertEquals(model, registry.getCombinedChecksum());
		assertTrue(registry.findResources("java/Type.xpt").isEmpty());
	}
}
