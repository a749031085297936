/*
 * Property tester for UML packages: isEnabled compares whether the package is an Ecore model, and
 * hasGenModel whether it has a genmodel path, each against the expected value.
 */
package com.velmetia.ecore.ui.handlers;

import com.velmetia.ecore.export.UmlGenModelExporter;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.uml2.uml.Package;

public class EcorePropertyTester extends org.eclipse.core.expressions.PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if ("isEnabled".equals(property)) {
			if (receiver instanceof Package) {
				final Package pkg = (Package) receiver;
				final boolean ecoreModel = UmlGenModelExporter.isEcoreModel(pkg);
				if (asBoolean(expectedValue) == ecoreModel) {
					return true;
				}
			}
		} else if ("hasGenModel".equals(property)) {
			if (receiver instanceof Package) {
				final Package pkg = (Package) receiver;
				final Object genModelPath = UmlGenModelExporter.getGenModelPath(pkg);
				if (asBoolean(expectedValue) == (genModelPath != null)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A null expected value counts as true. Non-Boolean values are parsed from their string form,
	 * so "TRUE" is true and anything else is false.
	 */
	private boolean asBoolean(Object obj) {
		boolean expected = true;
		if (obj != null) {
			if (obj instanceof Boolean) {
				expected = ((Boolean) obj).booleanValue();
			} else {
				expected = Boolean.parseBoolean(obj.toString());
			}
		}
		return expected;
	}

}
