package com.velmetia.diagrams.util2;

import com.velmetia.diagrams.AssociationEnd;
import com.velmetia.diagrams.OperationContainer;
import com.velmetia.diagrams.OperationNode;

/**
 * Utility class for edge ends. 
 */
public class EdgeEndUtil extends VisibilityUtil {
	/**
	 * Inhibits instantiation.
	 */
	protected EdgeEndUtil() {
	}

	/**
	 * Returns the end linked to the given end's operation node. The source
	 * operation is used if present, otherwise the target operation.
	 * @return {@link OperationNode#getTypeLink()} of the source operation, or
	 * {@link OperationNode#getOwnerLink()} of the target operation.
	 */
	public static AssociationEnd getEdgeSource(AssociationEnd e) {
		// The end must have a source or a target operation. When both are null, node stays null
		// and the return line throws NullPointerException.
		boolean source = true;
		OperationNode node = e.getSourceOperation();
		if (node == null) {
			node = e.getTargetOperation();
			source = false;
		}
		return (source) ? node.getTypeLink() : node.getOwnerLink();
	}

	/**
	 * Returns the operation container of the given end's operation node. The
	 * source operation is used if present, otherwise the target operation.
	 * @return {@link OperationNode#getReturnParameters()} of the source
	 * operation, or {@link OperationNode#getParameters()} of the target
	 * operation.
	 */
	public static OperationContainer getEdgeTarget(AssociationEnd e) {
		// This uses the same fallback as getEdgeSource, so for a given end both methods always
		// read the same operation node.
		boolean source = true;
		OperationNode node = e.getSourceOperation();
		if (node == null) {
			node = e.getTargetOperation();
			source = false;
		}
		return (source) ? node.getReturnParameters() : node.getParameters();
	}

	/**
	 * Returns <code>true</code> if the given end has a source operation whose
	 * owner link is the given end itself.
	 */
	public static boolean isAttachedAsSource(AssociationEnd e) {
		// A null source operation yields false. The owner link is compared by identity, not by
		// equals.
		if (e.getSourceOperation() != null
			&& e.getSourceOperation().getOwnerLink() == e) {
			return true;
		}
		return false;
	}
}
