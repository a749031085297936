package com.velmetia.obf.compare2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.codegen.util.ResourceChangeSet.ChangeKind;
import com.velmetia.obf.diff.DifferenceManager;
import com.velmetia.obf.mode.CodeGeneratorMode;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.Test;

/**
 * A file that code generation would delete is compared as a deletion, any other as a change.
 */
public class OverwriteCompareHandlerTest {

	private static IFile file() {
		return (IFile) Proxy.newProxyInstance(OverwriteCompareHandlerTest.class.getClassLoader(),
				new Class<?>[] { IFile.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						return null;
					}
				});
	}

	@Test
	public void deletedFilesAreComparedAsDeletions() {
		DifferenceManager changes = new DifferenceManager(new CodeGeneratorMode(null), null);
		IFile deleted = file();
		IFile changed = file();
		changes.addDifference(deleted, "old", null);
		changes.addDifference(changed, "old", "new");
		OverwriteCompareHandler handler = new OverwriteCompareHandler(changes);

		assertEquals(ChangeKind.REMOVED_RESOURCES, handler.getCompareType(null, deleted));
		assertEquals(ChangeKind.CHANGED_RESOURCES, handler.getCompareType(null, changed));
		assertEquals(ChangeKind.CHANGED_RESOURCES, handler.getCompareType(null, file()));
	}
}
