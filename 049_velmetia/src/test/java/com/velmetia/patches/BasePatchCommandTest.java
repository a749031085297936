package com.velmetia.patches;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.codegen.observed.ChangeTracker;
import com.velmetia.codegen.observed.ElementRange;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.source.ContentSource;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Stack;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * Patches are stored at the model element that code generation wrote into the patched file.
 */
public class BasePatchCommandTest {

	private static <T> T at(java.lang.Class<T> type, IPath path) {
		return type.cast(Proxy.newProxyInstance(BasePatchCommandTest.class.getClassLoader(), new java.lang.Class<?>[] { type },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getFullPath":
						return path;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						return null;
					}
				}));
	}

	@Test
	public void findsTheElementGeneratedIntoTheFile() throws Exception {
		Resource resource = new ResourceImpl(URI.createURI("test.uml"));
		Package pkg = UMLFactory.eINSTANCE.createPackage();
		pkg.setName("p");
		Class generated = pkg.createOwnedClass("C", false);
		resource.getContents().add(pkg);
		Stack<ElementRange> ranges = new Stack<ElementRange>();
		ranges.push(new ElementRange(0, 20, generated));

		CodegenPlugin codegen = new CodegenPlugin();
		codegen.start(null);
		try {
			new ChangeTracker(true).track(at(IFile.class, new Path("/project/src/p/C.java")), ranges);

			UnapplyPatches command = new UnapplyPatches(new UnapplyPatches.UnapplyPatchesSettings(pkg,
					Collections.<ContentSource> emptyList()));
			assertSame(generated, command.findRootElement(resource, at(ContentSource.class, new Path("/project/src/p/C.java"))));
			assertNull(command.findRootElement(resource, at(ContentSource.class, new Path("/project/src/p/D.java"))));
		} finally {
			codegen.stop(null);
		}
	}
}
