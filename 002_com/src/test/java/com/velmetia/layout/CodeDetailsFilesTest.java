package com.velmetia.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

class CodeDetailsFilesTest {

	@Test
	void codeDetailsFileSitsBesideTheModelFile() {
		assertEquals(new Path("/p/a.b.codeDetails"), CodeDetailsFiles.toCodeDetailsPath(new Path("/p/a.b.uml")));
	}

	@Test
	void copyFlagIsStoredOnThePackageAndReadFromTheOldNamespace() {
		Package written = UMLFactory.eINSTANCE.createPackage();
		assertFalse(CodeDetailsFiles.isCopyCodeDetailsEnabled(written));
		CodeDetailsFiles.setCopyCodeDetails(written, true);
		assertTrue(CodeDetailsFiles.isCopyCodeDetailsEnabled(written));

		Package legacy = UMLFactory.eINSTANCE.createPackage();
		EAnnotation annotation = EcoreFactory.eINSTANCE.createEAnnotation();
		annotation.setSource("http://www.ixveza-solutions.com/umllab/codegen/copyCodeDetails");
		annotation.getDetails().put("copyCodeDetails", "true");
		legacy.getEAnnotations().add(annotation);
		assertTrue(CodeDetailsFiles.isCopyCodeDetailsEnabled(legacy));
	}
}
