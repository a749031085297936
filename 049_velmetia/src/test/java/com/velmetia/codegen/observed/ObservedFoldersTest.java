package com.velmetia.codegen.observed;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
