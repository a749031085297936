/*
 * Builds a slot for an instance specification. Its defining feature and each of its values are set
 * through nested commands run by the shared OperationExecutor. Only then is the slot added to the
 * instance's slots, either at the end or at a given position. The new slot becomes the command
 * result.
 */
package com.velmetia.uml.packages;

import com.velmetia.umllab.operation.ResultCommand;
import com.velmetia.umllab.operation.SetDefiningFeatureCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandFactory;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.AddSlotValueOperation;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.UMLFactory;

/**
 * Create, configure and set a slot
 */
public class CreateSlotCommand extends ResultCommand<CreateSlotCommand.Config, Slot> {
	public static class Factory extends UmlCommandFactory<CreateSlotCommand,CreateSlotCommand.Config > {
		@Override
		public CreateSlotCommand create(final CreateSlotCommand.Config config) {
			return new CreateSlotCommand( config);
		}
	};

	public CreateSlotCommand(CreateSlotCommand.Config config) {
		super( "Create Slot",config);
	}
	/**
	 * Holds the parameters for {@link CreateSlotCommand} operation
	 *
	 */
	public static class Config extends UmlCommandArguments {
		/**
		 * Marker index meaning "append"; any other value is an insert position passed to
		 * List.add(int, E).
		 */
		public final static int APPEND_INDEX = -1;
		public final InstanceSpecification instance;
		public final Property property;
		/**
		 * Fixed-size list view over the varargs array, in the given order; each entry is added to
		 * the slot as one value.
		 */
		public final List<Object> values;
		public final int index;
		
		/**
		 * Appending form. The instance must be non-null, while a null property leaves the slot
		 * without a defining feature.
		 */
		public Config(final InstanceSpecification instance, final Property property, final Object ... values ) {
				this(instance,property, APPEND_INDEX, values);
		}
		/**
		 * index must be APPEND_INDEX or lie between 0 and the current number of slots, as
		 * List.add(int, E) requires.
		 */
		public Config(final InstanceSpecification instance, final Property property, final int index, final Object ... values ) {
			this.instance = instance;
			this.property = property;
			this.index = index;
			this.values = Arrays.asList(values);
		}
		
	}
	
	@Override
	protected IStatus doExecute(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException, CoreException {
		// Three units are allotted; the defining feature and each value take one child unit each.
		final SubMonitor convert = SubMonitor.convert(monitor,3);
		final Slot slot = UMLFactory.eINSTANCE.createSlot();
		if (getData().property != null) {
			OperationExecutor.getInstance().executeOperation(
					new SetDefiningFeatureCommand.Arguments(slot, getData().property),
					convert.newChild(1));
		}
		// Values are added in array order while the slot is still detached from the instance.
		for (final Object slotValue : getData().values) {
			OperationExecutor.getInstance().executeOperation(
					new AddSlotValueOperation.SlotValueData(slot, slotValue),
					convert.newChild(1));
		}
		// For example, index 0 places the slot first among the instance's slots, while -1 appends
		// it after the existing ones.
		if (getData().index == Config.APPEND_INDEX){
			getData().instance.getSlots().add(slot);
		} else {
			getData().instance.getSlots().add(getData().index, slot);
		}
		setResult(slot);
		return Status.OK_STATUS;
	}
}
