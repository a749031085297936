package com.velmetia.obf.association;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.umlcommands.AddMetaclassReferenceCommand;
import com.velmetia.obf.delete.DeleteMetaclassCommand;
import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.commands.AddElementsCommand;
import com.velmetia.commands.CommandOperation;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.uml.dialog.ElementSelectionDialog.ElementSource;
import com.velmetia.uml.dialog.DiagramSelectionDialog;
import com.velmetia.diagrams.filter.ControlledViewerFilter;
import com.velmetia.obf.util.ClassifierUtil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Profile;

/** ElementSource Dialog used to reference Metaclass */
public class MetaclassSelection extends DiagramSelectionDialog<Classifier> {


	/** construct */
	public MetaclassSelection(Shell parentShell, ClassDiagramEditor context, Point point) {
		super(parentShell, context, point);
	}

	@Override
	public List<UmlCommand.UmlCommandArguments> createCommands() {
		List<UmlCommand.UmlCommandArguments> result = super.createCommands();
		// The cast needs root to resolve to a Profile; any other root throws ClassCastException.
		Profile profile = (Profile)ClassifierUtil.resolve(
				element
				);

		// Referenced metaclasses moved out of the referenced list each get a delete command (the
		// selection model's available set is the referenced one, so the dialog's removed elements
		// are those). Entries that are not Classifiers are skipped.
		Set<Object> metaclasses = new LinkedHashSet<Object>();
		metaclasses.addAll(getRemovedElements());
		for (Object object : metaclasses) {
			if (!(object instanceof Classifier)) continue;
			Classifier metaclass = (Classifier)object;

			DeleteMetaclassCommand command = new DeleteMetaclassCommand(
					editor, profile, metaclass);
			result.add(new CommandOperation.Parameters(command));
		}

		// Metaclasses moved into the referenced list each get an add command (the dialog's added
		// elements). All deletes are queued before any add.
		Set<Classifier> toAdd = new LinkedHashSet<Classifier>();
		toAdd.addAll(getAddedElements());
		for (Classifier metaclass : toAdd) {

			AddMetaclassReferenceCommand command = new AddMetaclassReferenceCommand(
					editor, profile, metaclass);
			result.add(new CommandOperation.Parameters(command));
		}
		// The metaclasses now referenced are drawn where the chooser was opened, as a drop draws them.
		if (!toAdd.isEmpty()) {
			result.add(new AddElementsCommand.AddElementsParameters(editor, toAdd, location, false, true));
		}
		return result;
	}

	@Override
	protected String getRemoveTooltip() {
		return "Remove reference to Metaclass";
	}

	@Override
	protected String getRemoveAllTooltip() {
		return "Remove references to all Metaclasses";
	}

	@Override
	protected String getAvailableLabel() {
		return "Available Metaclasses";
	}

	@Override
	protected String getSelectedLabel() {
		return "Referenced Metaclasses";
	}

	@Override
	protected ControlledViewerFilter createContributor() {
		return null;
	}

	@Override
	protected ElementSource<Classifier> createSource() {
		return new ClassifierSelection(editor);
	}

	@Override
	protected String getAddTooltip() {
		return "Add reference to Metaclass";
	}

	@Override
	protected String getAddAllTooltip() {
		return "Add references to all Metaclasses";
	}

	@Override
	protected String getDialogTitle() {
		return "Import Metaclasses";
	}

	@Override
	protected String getDialogMessage() {
		return Messages.AddRemoveMetaclassCommand_0;
	}


}
