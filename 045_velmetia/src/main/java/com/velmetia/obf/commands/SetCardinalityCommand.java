package com.velmetia.obf.commands;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.command.EditorCommand;
import com.velmetia.logging.UmlLabLogger;

import org.eclipse.uml2.uml.Property;

/**
 * Command for setting the cardinality of a property.
 *
 */
public class SetCardinalityCommand extends EditorCommand {

	/**
	 * Set only by the DiagramObject constructor and used only to report a failed lookup.
	 */
	private DiagramObject editPart;

	private Property property;

	private final int lower;

	private final int upper;

	/**
	 * @param property {@link Property} whos cardinality is
	 *            to be changed
	 * @param lower Lower bound of cardinality constraint
	 * @param upper Upper bound of cardinality constraint
	 */
	public SetCardinalityCommand(DiagramEditor context, Property property, int lower, int upper) {
		super(Messages.SetCardinalityCommand_0, context);
		this.property = property;
		this.lower = lower;
		this.upper = upper;
	}

	/**
	 * @param editPart The diagram element representing the {@link Property} whos cardinality is to be changed
	 * @param lower Lower bound of cardinality constraint
	 * @param upper Upper bound of cardinality constraint
	 */
	public SetCardinalityCommand(DiagramEditor context, DiagramObject editPart, int lower, int upper) {
		super(Messages.SetCardinalityCommand_0, context);
		this.editPart = editPart;
		// The property is looked up once at construction; a null result is logged when execute
		// runs instead of failing here.
		this.property = (Property) getContext().getElementFor(this.editPart);
		this.lower = lower;
		this.upper = upper;
	}

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	public void execute() {
		// With a property, both bounds are set. Otherwise the failed lookup is logged, or, when
		// neither a property nor an edit part was given, an argument error is logged.
		if (property != null) {
			property.setLower(lower);
			property.setUpper(upper);
		} else if (editPart != null) {
			UmlLabLogger.getInstance().log(Messages.SetCardinalityCommand_2, new RuntimeException(), new Object[]{editPart});
		} else {
			UmlLabLogger.getInstance().log(Messages.SetCardinalityCommand_3, new IllegalArgumentException(), new Object[0]);
		}
	}
}
