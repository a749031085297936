/*
 * Answers the isEnabled property for UML elements. It finds the element's owning package and
 * checks whether the code generator configured there has GENERATOR_ID, then compares that answer
 * with the expected value. Any other property, a non-element receiver or an element without a
 * package yields false.
 */
package com.velmetia.codegen.ui.editors;

import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.codegen.CodeGenSettings;
import com.velmetia.obf.codegen.CodeGeneratorDescriptor;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.uml2.uml.Element;

/**
 * Property Tester to check for the code generator property of packages.
 *
 */
public class CodeGeneratorPropertyTester extends PropertyTester {

	/**
	 * Descriptor id that counts as enabled; it is compared with the id of the generator found for
	 * the package.
	 */
	private static final String GENERATOR_ID = "com.velmetia.codegen.oaw.codeGenerator"; //$NON-NLS-1$
	
	/**
	 * Default constructor.
	 */
	public CodeGeneratorPropertyTester() {
	}

	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if ("isEnabled".equals(property)) { //$NON-NLS-1$
			org.eclipse.uml2.uml.Package p = null;
			if (receiver instanceof Element) {
				p = UmlLabUtil.getPackageOf((Element) receiver);
			}
			if (p != null) {
				// With expected value true, the test passes when this generator is set; with
				// false, it passes when another generator or none is set.
				return (asBoolean(expectedValue) == hasCodeGenerator(p));
			}
		}
		return false;
	}

	/**
	 * @return true if the generator set for the package is {@link #GENERATOR_ID}.
	 */
	private boolean hasCodeGenerator(org.eclipse.uml2.uml.Package p) {
		CodeGeneratorDescriptor setting = CodeGenSettings.findCodeGenerator(
				p);
		// A package with no generator configured counts as not having this one.
		return setting != null ? GENERATOR_ID.equals(setting.getId()) : false;
	}
	
	private boolean asBoolean(Object expectedValue) {
		// A missing expected value means true, so a plain test checks that the generator is set.
		boolean enabled = true;
		if (expectedValue != null) {
			if (expectedValue instanceof Boolean) {
				enabled = (Boolean) expectedValue;
			} else {
				// Other values are parsed from their string form: only "true", ignoring case,
				// gives true, so "yes" gives false.
				enabled = Boolean.parseBoolean(expectedValue.toString());
			}
		}
		return enabled;
	}
}
