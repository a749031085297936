/*
 * Reverses the reading direction of an association by reordering its member ends in place; a null
 * association is a no-op. Factory and Input follow the same pattern as the other UML commands.
 */
package com.velmetia.obf.commands;


import com.velmetia.umllab.operation.UmlCommand;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Property;

public class SwapReadingDirectionCommand extends UmlCommand<SwapReadingDirectionCommand.Input>
{

	public SwapReadingDirectionCommand(Input input)
	{
		super("Swap reading direction", input);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
	{
		Association element = getData().association;
		if (element != null)
		{
			EList<Property> ends = element.getMemberEnds();
			// EList.move puts the last end at index 0, so ends [a, b] become [b, a]; with more
			// ends, the last one is rotated to the front.
			ends.move(0, ends.get(ends.size() - 1));
		}
		return Status.OK_STATUS;
	}

	public static final class Factory extends UmlCommandFactory<SwapReadingDirectionCommand, Input>
	{

		@Override
		public SwapReadingDirectionCommand create(Input input)
		{
			return new SwapReadingDirectionCommand(input);
		}
		
	}

	public static final class Input extends UmlCommand.UmlCommandArguments
	{
		public final Association association;

		public Input(Association a)
		{
			this.association = a;
		}
		
	}
}
