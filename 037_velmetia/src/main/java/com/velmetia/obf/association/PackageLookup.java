package com.velmetia.obf.association;

import com.velmetia.diagrams.util2.VisibilityUtil;
import com.velmetia.uml.diagrams.classifier.Operation2;
import com.velmetia.uml.diagrams.classifier.Parameter2;
import com.velmetia.uml.diagrams.classifier.Type2;

/**
 * Helper for looking up a package through the raised exceptions of an operation.
 */
public class PackageLookup extends VisibilityUtil {


	/**
	 * PackageLookup constructor.
	 */
	protected PackageLookup() {

		super();
	}


	/**
	 * Find the package of the given operation's raised exceptions.
	 *
	 * @param operation The operation to inspect
	 * @return the last non-null package found, or <code>null</code>
	 */

	public static Type2 findPackage(Operation2 operation) {

		// Stays null when there are no raised exceptions or every one has a null type.
		Type2 containingPackage = null;

		for (Parameter2 next : operation.getRaisedExceptions()) {
			Type2 packageFound = next.getType();
			// TODO this will reflect the last package hit
			if (packageFound != null) {
				containingPackage = packageFound;
			}
		}

		return containingPackage;
	}
}
