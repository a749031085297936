/*
 * Makes an association end navigable or non-navigable by moving the property between the
 * association's owned ends and navigable owned ends. When no override is given, the property may
 * instead go into the owned attributes of the opposite end's type. Arguments checks the flags up
 * front, doExecute chooses the lists and insertion points, and findInsertIndex keeps insertions in
 * the same relative order as the member ends. After the edits, the property is moved back to its
 * original member-end position.
 */
package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.StructuredClassifier;

import com.velmetia.emf.util.UmlLabUtil;

public class SetNavigableCommand extends UmlCommand<SetNavigableCommand.Arguments> {

	public static class Factory extends UmlCommandFactory<SetNavigableCommand, Arguments> {
		@Override
		public SetNavigableCommand create(Arguments arguments) {
			return new SetNavigableCommand(arguments);
		}
	}

	public SetNavigableCommand(Arguments arguments) {
		super("Set navigable", arguments);
	}

	public static class Arguments extends UmlCommand.UmlCommandArguments {

		public final Property property;
		public final boolean navigable;
		/**
		 * This is read only when navigable is true. Null lets the association direction decide,
		 * false keeps the property out of the navigable owned ends, and true forces it in.
		 */
		public final Boolean navigableOverride;

		public Arguments(Property property, boolean navigable, Boolean navigableOverride) {
			if (property == null)
				throw new NullPointerException();
			// A null property fails at once with NullPointerException, and navigable false
			// combined with an override of false is rejected.
			if (!navigable && navigableOverride != null && !navigableOverride.booleanValue())
				throw new IllegalArgumentException();
			this.property = property;
			this.navigable = navigable;
			this.navigableOverride = navigableOverride;
		}
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		final SetNavigableCommand.Arguments oper = getData();
		final Property property = oper.property;
		// Returning early avoids reinserting an end that is already in the wanted state.
		if (property.isNavigable() == oper.navigable) {
			// This is already the state we want to achive
			return Status.OK_STATUS;
		}
		final Association association = property.getAssociation();
		if (association == null) {
			// Navigability can be changed here only for ends of an association.
			throw new IllegalStateException();
		}
		final EList<Property> memberEnds = association.getMemberEnds();
		final EList<Property> ownedEnds = association.getOwnedEnds();
		final EList<Property> navigableEnds = association.getNavigableOwnedEnds();
		// The index is recorded before any list edit so that the member-end order can be restored
		// at the end.
		final int originalIndex = memberEnds.indexOf(property);
		if (oper.navigable) {
			Boolean navigableOverride = oper.navigableOverride;
			// Without an override, and only for a binary association, the direction between the
			// other end's type and this end's type decides. NONE or LEFT_TO_RIGHT makes the
			// property an owned attribute of the other end's type, when that type can own
			// attributes, and not a navigable owned end.
			if (navigableOverride == null) {
				final Classifier type = (Classifier) property.getType();
				Property otherEnd = null;
				if (memberEnds.size() == 2) {
					if (memberEnds.get(0) == property) {
						otherEnd = memberEnds.get(1);
					} else {
						otherEnd = memberEnds.get(0);
					}
				}
				final Classifier boundingType = otherEnd != null ? (Classifier) otherEnd.getType() : null;
				if (boundingType != null) {
					UmlLabUtil.Direction direction = UmlLabUtil.getInstance().getDirection(association, boundingType, type);
					if (direction == UmlLabUtil.Direction.NONE || direction == UmlLabUtil.Direction.LEFT_TO_RIGHT) {
						// The override becomes false only if the type could actually own the
						// attribute. Otherwise the property still becomes a navigable owned end.
						if (addOwnedAttribute(boundingType, property)) {
							navigableOverride = false;
						}
					}
				}
			}
			// For example, member ends [a, b, c] with navigable owned ends [c] and property a give
			// insert index 0, so a is placed before c.
			if (!Boolean.FALSE.equals(navigableOverride)) {
				final int i = findInsertIndex(property, memberEnds, navigableEnds);
				if (i != -1) {
					navigableEnds.add(i, property);
				} else {
					navigableEnds.add(property);
				}
			}
		} else {
			// The insert position is computed before the removal, and only when the property is
			// not yet an owned end. Otherwise -1 leads to a plain append.
			final int insertIndex = ownedEnds.indexOf(property) == -1 ? findInsertIndex(property, memberEnds, ownedEnds) : -1;
			navigableEnds.remove(property);
			if (insertIndex != -1) {
				ownedEnds.add(insertIndex, property);
			} else {
				ownedEnds.add(property);
			}
		}
		final int index = memberEnds.indexOf(property);
		// EList.move takes the new position first, so this moves the property from its current
		// index back to originalIndex. Nothing moves if it was not a member end at the start.
		if (originalIndex != -1 && index != originalIndex) {
			memberEnds.move(originalIndex, index);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Returns false for types that are not structured classifiers, interfaces or data types, and
	 * adds the property nowhere.
	 */
	private boolean addOwnedAttribute(Classifier owner, Property property) {
		if (owner instanceof StructuredClassifier) {
			((StructuredClassifier) owner).getOwnedAttributes().add(property);
		} else if (owner instanceof Interface) {
			((Interface) owner).getOwnedAttributes().add(property);
		} else if (owner instanceof DataType) {
			((DataType) owner).getOwnedAttributes().add(property);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Scans the member ends that follow end and returns the index, in the target list, of the
	 * first one found there, so inserting at that index places end just before it. Returns -1 when
	 * end is the last member end, is not in memberEnds, or no later end is in the target list;
	 * callers then append.
	 */
	private int findInsertIndex(Property end, EList<Property> memberEnds, EList<Property> navigableEnds) {
		int index = -1;
		boolean enabled = false;
		for (Property e2 : memberEnds) {
			if (!enabled) {
				if (e2 == end) {
					enabled = true;
				}
				continue;
			} else {
				index = navigableEnds.indexOf(e2);
				if (index != -1) {
					break;
				}
			}
		}
		return index;
	}
}
