package com.velmetia.obf.commands;


import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.diagram.editorutil.Messages;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Property;

/**
 * Merges two binary {@link Association}s: the single navigable end of the <code>kept association</code> is moved to
 * the <code>merged association</code>, the single non-navigable end of the <code>merged association</code> is
 * detached, and the <code>kept association</code> is destroyed afterwards.
 * <p>
 * Both associations must have exactly two member ends, otherwise an error status is returned.
 * </p>
 */
public class MergeAssociationsOperation extends UmlCommand<MergeAssociationsOperation.Parameters> {

	public static class Parameters extends UmlCommand.UmlCommandArguments {

		public final Association keptAssociation;
		private final Association mergedAssociation;

		/**
		 * Creates a parameterset
		 * 
		 * @param keptAssociation
		 *            the kept {@link Association}
		 * @param mergedAssociation
		 *            the merged {@link Association}
		 */
		public Parameters(Association keptAssociation, Association mergedAssociation) {
			this.keptAssociation = keptAssociation;
			this.mergedAssociation = mergedAssociation;
		}
	}

	public static class Factory extends UmlCommand.UmlCommandFactory<MergeAssociationsOperation, Parameters> {
		@Override
		public MergeAssociationsOperation create(Parameters parameters) {
			return new MergeAssociationsOperation(parameters);
		}
	}

	public MergeAssociationsOperation(Parameters parameters) {
		super(Messages.MergeAssociationsOperation_0, parameters);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		Association keptAssociation = getData().keptAssociation;
		Association mergedAssociation = getData().mergedAssociation;
		if (keptAssociation == null || mergedAssociation == null)
			return new Status(IStatus.ERROR, "com.velmetia.diagrams.classdiagram.gef",
					Messages.MergeAssociationsOperation_1);
		// Only binary associations are merged. All checks run before any change, so an error
		// status leaves both associations intact.
		if (keptAssociation.getMemberEnds().size() != 2 || mergedAssociation.getMemberEnds().size() != 2)
			return new Status(IStatus.ERROR, "com.velmetia.diagrams.classdiagram.gef",
					Messages.MergeAssociationsOperation_2);

		final Set<Property> keptMemberEnds = selectMemberEnds(keptAssociation, true);
		final Set<Property> mergedMemberEnds = selectMemberEnds(mergedAssociation, false);
		// The kept association needs exactly one navigable end and the merged association exactly
		// one non-navigable end. For example, two navigable ends in the kept association give a
		// size of 2 and an error.
		if (keptMemberEnds.size() != 1 || mergedMemberEnds.size() != 1)
			return new Status(IStatus.ERROR, "com.velmetia.diagrams.classdiagram.gef",
					Messages.MergeAssociationsOperation_3);

		// move the navigable end to the merged association and detach its non-navigable end
		for (Property merged : mergedMemberEnds) {
			// This loop body runs exactly once, since mergedMemberEnds holds one element here.
			Property kept = keptMemberEnds.iterator().next();
			// The navigable end joins the merged association before that association's
			// non-navigable end is detached, so the merged association ends up with two member
			// ends again.
			kept.setAssociation(mergedAssociation);
			merged.setAssociation(null);
		}

		// finally, remove the orphaned association
		keptAssociation.destroy();

		return Status.OK_STATUS;
	}

	/**
	 * Returns the member ends whose navigability equals the flag, in member end order.
	 */
	private Set<Property> selectMemberEnds(Association association, boolean navigable) {
		final Set<Property> memberEnds = new LinkedHashSet<Property>();
		for (Iterator<Property> i = association.getMemberEnds().iterator(); i.hasNext();) {
			Property property = i.next();
			if ((navigable && property.isNavigable()) || (!navigable && !property.isNavigable())) {
				memberEnds.add(property);
			}
		}
		return memberEnds;
	}
}
