/*
 * Builds an association as the parent does, then turns it into a shared aggregation or a
 * composition by comparing the command's element type with the aggregation and composition icons.
 * The command label appends one of two messages, depending on whether the type is the aggregation
 * icon.
 */
package com.velmetia.obf.modelcommands;

import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.ElementKind;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;

public class CreateAggregationCommand extends AssociationCommand<Association>
{
	public CreateAggregationCommand(final DiagramEditor ed, final ElementKind type)
	{
		super(Messages.CreateAggregationCommand_0 + (type==ElementTypeIcons.aggregationIcon ? Messages.CreateAggregationCommand_1 : Messages.CreateAggregationCommand_2), ed, type);
	}

	@Override
	protected Property createSourceEnd(final Classifier parent, final Classifier src, final Association assoc)
	{
		final Property p1 = super.createSourceEnd(parent, src, assoc);
		// The end typed by the source is capped at an upper bound of 1. For composition it becomes
		// 1..1, while aggregation keeps the lower bound from the defaults.
		p1.setUpper(1);
		if (getNewObjectType() == ElementTypeIcons.compositionIcon)
		{
			p1.setLower(1);
		}
		
		return p1;
	}
	
	@Override
	protected Property createTargetEnd(final Classifier parent, final Classifier tgt, final Association assoc)
	{
		final Property p2 = super.createTargetEnd(parent, tgt, assoc);
		
		// The aggregation kind is set on the target end, which is typed by tgt. Any other element
		// type leaves the kind unchanged.
		if (getNewObjectType() == ElementTypeIcons.compositionIcon)
		{
			p2.setAggregation(AggregationKind.COMPOSITE_LITERAL);
		}
		else if (getNewObjectType() == ElementTypeIcons.aggregationIcon)
		{
			p2.setAggregation(AggregationKind.SHARED_LITERAL);
		}
		
		return p2;
	}
}
