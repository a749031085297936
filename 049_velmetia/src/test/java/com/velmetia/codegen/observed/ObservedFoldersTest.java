package com.velmetia.codegen.observed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * The observed folders are kept in the package of the model.
 */
public class ObservedFoldersTest {

	@Test
	public void foldersAreStoredAtThePackage() {
		Package pkg = UMLFactory.eINSTANCE.createPackage();
		Class element = pkg.createOwnedClass("C", false);

		ObservedFolders.addObservedFolder("P/src", element);
		ObservedFolders.addObservedFolder("Q", pkg);
		ObservedFolders.addObservedFolder("P/src", pkg);
		assertEquals(List.of("P/src", "Q"), ObservedFolders.getObservedFolders(element));

		ObservedFolders.removeObservedFolder("P/src", element);
		assertEquals(List.of("Q"), ObservedFolders.getObservedFolders(pkg));
	}

	/**
	 * The element of a file offset is the one whose generated range holds it; code after the last
	 * range belongs to none.
	 */
	@Test
	public void anOffsetAfterTheLastRangeHasNoElement() {
		ElementRange first = new ElementRange(0, 5, "first"), last = new ElementRange(5, 9, "last");
		ChangeIndex index = new ChangeIndex();
		index.putChanges(null, List.of(first, last));
		assertSame(last, index.findChangeAt(null, 5));
		assertNull(index.findChangeAt(null, 9));
	}
}
