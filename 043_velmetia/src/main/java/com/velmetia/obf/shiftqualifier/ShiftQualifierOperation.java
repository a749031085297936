/*
 * Moves one qualifier of a UML property to a new place in that property's ordered qualifier list,
 * shifted by a signed offset and clamped to the list's ends.
 */
package com.velmetia.obf.shiftqualifier;

import com.velmetia.umllab.operation.UmlCommand;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Property;

public class ShiftQualifierOperation extends UmlCommand<ShiftQualifierOperation.ShiftQualifierData> {

	public static class ShiftQualifierData extends UmlCommand.UmlCommandArguments {

		public final Property property;
		public final Property qualifier;
		public int offset;

		public ShiftQualifierData(Property property, Property qualifier, int offset) {
			this.property = property;
			this.qualifier = qualifier;
			this.offset = offset;
		}
	}

	public static class ShiftQualifierFactory extends UmlCommand.UmlCommandFactory<ShiftQualifierOperation, ShiftQualifierData> {

		@Override
		public ShiftQualifierOperation create(ShiftQualifierData inputData) {
			return new ShiftQualifierOperation(inputData);
		}
	}

	public ShiftQualifierOperation(ShiftQualifierData data) {
		super("Shift Qualifier", data);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		
		Property property = getData().property;
		Property qualifier = getData().qualifier;
		
		// Missing input is a no-op that still reports success.
		if(property == null || qualifier == null) {
			return Status.OK_STATUS;
		}
		
		List<Property> qualifiers = property.getQualifiers();
		
		// The target index is computed before removal; e.g. qualifiers a, b, c, d with b and
		// offset 1 give 2, and after removing b, inserting at 2 yields a, c, b, d.
		int newPos = qualifiers.indexOf(qualifier) + getData().offset;
		// Any offset reaching the start or beyond puts the qualifier first.
		if(newPos <= 0) {
			qualifiers.remove(qualifier);
			qualifiers.add(0,qualifier);
		}
		else if(newPos >= qualifiers.size()) {
			// Any offset reaching past the last index puts the qualifier last.
			qualifiers.remove(qualifier);
			qualifiers.add(qualifier);			
		}
		else {			
			qualifiers.remove(qualifier);
			qualifiers.add(newPos,qualifier);
		}
		
		return Status.OK_STATUS;
	}

}
