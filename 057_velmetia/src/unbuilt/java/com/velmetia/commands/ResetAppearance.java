package com.velmetia.commands;

import com.velmetia.diagrams.ChildModel;
import com.velmetia.diagrams.DiagramStyle;
import com.velmetia.diagrams.editpart.Messages;
import com.velmetia.obf.logging.Logger;
import com.velmetia.obf.operations.Commands;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Property;

/**
 * Operation that resets the appearance of diagram nodes and all nodes
 * contained in them.
 */
public class ResetAppearance extends Commands<ResetAppearance.Parameters> {
	/**
	 * Static factory implementation for {@link ResetAppearance}.
	 */
	public static final class Factory extends Commands.Factory<ResetAppearance, Parameters> {
		@Override
		public ResetAppearance create(Parameters parameters) {
			return new ResetAppearance(parameters);
		}
	}

	/**
	 * Parameters for the {@link ResetAppearance}.
	 */
	public static final class Parameters extends Commands.BaseParameters {
		/**
		 * Built from a List this array is never null; the varargs constructor stores the given
		 * array as is.
		 */
		private final ChildModel[] nodes;

		/**
		 * Initializes me with the nodes whose appearance is to be reset.
		 * 
		 * @param nodes
		 *            nodes whose appearance is to be reset
		 */
		public Parameters(ChildModel... nodes) {
			this.nodes = nodes;
		}

		/**
		 * Initializes me with the nodes whose appearance is to be reset.
		 * 
		 * @param nodes
		 *            nodes whose appearance is to be reset
		 */
		public Parameters(List<ChildModel> nodes) {
			// A null list is logged and replaced by an empty array, so execution then does
			// nothing.
			if (nodes != null) {
				this.nodes = nodes.toArray(new ChildModel[nodes.size()]);
			} else {
				Logger.getLogger().log(Messages.ResetAppearanceOperation_0, new IllegalArgumentException(),
						new Object[0]);
				this.nodes = new ChildModel[0];
			}
		}
	}

	/**
	 * Initializes me with my parameters.
	 * 
	 * @param parameters
	 *            my parameters
	 */
	public ResetAppearance(Parameters parameters) {
		super(Messages.ResetAppearanceOperation_1, parameters);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		for (ChildModel node : getParameters().nodes) {
			resetAppearance(node);
		}

		return Status.OK_STATUS;
	}

	private void resetAppearance(ChildModel node) {
		// A node without a style keeps nothing to reset, but its children are still visited.
		DiagramStyle style = node.getStyle();
		if (style != null) {
			// Every style attribute below is cleared to null.
			style.setForeground(null);
			style.setBackground(null);
			style.setBold(null);
			style.setBorderColor(null);
			style.setFontName(null);
			style.setLineWidth(null);
			style.setFilled(null);
			style.setFontColor(null);
			style.setLineStyle(null);
			style.setOpacity(null);

			// Visibility is only ever switched on: a node whose element is a Property belonging to
			// an association keeps its current visibility, and every other node is made visible.
			boolean visible = true;
			if (node.getElement() instanceof Property) {
				visible = ((Property) node.getElement()).getAssociation() == null;
			}

			if (visible) {
				style.setVisible(visible);
			}
		}

		// Recurses depth-first into contained ChildModels; other contained objects are ignored.
		for (EObject next : node.eContents()) {
			if (next instanceof ChildModel) {
				resetAppearance((ChildModel) next);
			}
		}
	}
}
