package com.velmetia.obf.elements;

import com.velmetia.obf.codegen.CodeGenSettings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.uml2.uml.Package;

/**
 * Finds the places in the workspace that belong to model elements.
 */
public class ElementResolver {

	/**
	 * Returns the workspace paths of the code directories configured for the given package and
	 * its nested packages, each once, the package's own first. A package without a configured
	 * directory adds nothing.
	 */
	public static List<String> getSourcePaths(final Package pkg) {
		final List<String> result = new ArrayList<String>();
		collectSourcePaths(pkg, result);
		return result;
	}

	private static void collectSourcePaths(final Package pkg, final List<String> result) {
		final String directory = CodeGenSettings.getCodegenDirectory(pkg, false);
		if (directory != null && !result.contains(directory)) {
			result.add(directory);
		}
		for (final Package nested : pkg.getNestedPackages()) {
			collectSourcePaths(nested, result);
		}
	}
}
