package com.velmetia.obf.roundtrip;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.Test;

/**
 * The check by which adding files and reverse engineering tell a model file from a source file.
 */
class ModelRoundTripOperationTest {

	@Test
	void aFileOfNoKnownContentTypeIsNoModelFile() throws Exception {
		// the workspace gives no content description for a name no content type claims
		IFile makefile = (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getName" -> "Makefile";
				case "hashCode" -> System.identityHashCode(proxy);
				case "equals" -> proxy == args[0];
				default -> null;
				});

		assertFalse(ModelRoundTripOperation.isUmlModelFile(makefile));
	}
}
