package com.velmetia.patches;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.mode.CodeGeneratorMode;
import com.velmetia.uml.messages.UmlLabPlugin;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

public class RoundtripAssurerTest {

	@Test
	public void generatesNothingWithoutALicence() throws Exception {
		RoundtripAssurer assurer = new RoundtripAssurer(new RoundtripAssurer.AssureSettings(
				UMLFactory.eINSTANCE.createPackage(), new CodeGeneratorMode(null), true));
		UmlLabPlugin core = new UmlLabPlugin();
		core.start(null);
		try {
			assertThrows(LicenseException.class, () -> assurer.doExecute(new NullProgressMonitor(), null));
		} finally {
			core.stop(null);
		}
	}
}
