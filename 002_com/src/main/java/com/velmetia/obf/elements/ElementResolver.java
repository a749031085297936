package com.velmetia.obf.elements;

import com.velmetia.codegen.observed.ElementRange;
import com.velmetia.emf.util.TextFiles;
import com.velmetia.obf.codegen.CodeGenSettings;
import com.velmetia.obf.codegen.core.CodegenPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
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

	/**
	 * The stretch of the file around the offset that the code generation recorded for an element
	 * of the package (the generation registry's element ranges), or null where it recorded none.
	 * Its text is read from the file when asked for (null if the file can't be read).
	 */
	public ParseDetails resolve(final IFile file, final int offset, final Package pkg) {
		final ElementRange range = CodegenPlugin.getDefault().getGenerationRegistry().findChange(file, offset, pkg);
		if (range == null) {
			return null;
		}
		return new ParseDetails() {
			public Object getValue() {
				return range.getElement();
			}

			public int getStart() {
				return range.getStart();
			}

			public int getEnd() {
				return range.getEnd();
			}

			public String getText() {
				try {
					return TextFiles.readText(file).substring(range.getStart(), range.getEnd());
				} catch (final CoreException e) {
					return null;
				}
			}
		};
	}
}
