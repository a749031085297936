package com.velmetia.obf.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.Test;

/**
 * The bug report attachment of a differing file frames its current and its generated contents.
 */
public class AffectedFileDiffStreamTest {

	@Test
	public void missingFileIsReportedWithTheGeneratedContents() throws Exception {
		IFile file = (IFile) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IFile.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getName":
						return "A.java";
					case "exists":
						return false;
					default:
						return null;
					}
				});
		AffectedFileDiffStream stream = new AffectedFileDiffStream(file, "class A {}\n");

		assertEquals("A.java.diff", stream.getName());
		try (InputStream in = stream.getContents()) {
			assertEquals("==== Affected File Start ====\nNo input file given."
					+ "==== Affected File End ====\n==== Contents after generation Start ====\n"
					+ "class A {}\n==== Contents after generation End ====\n", new String(in.readAllBytes()));
		}
	}
}
