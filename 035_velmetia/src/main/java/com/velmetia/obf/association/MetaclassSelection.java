package com.velmetia.obf.association;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.umlcommands.AddMetaclassReferenceCommand;
import com.velmetia.obf.delete.DeleteMetaclassCommand;
import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.obf.items.ListItems;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.uml.dialog.ElementSelectionDialog.ElementSource;
import com.velmetia.obf.selection.SelectionDialog;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.obf.viewers.ObjectLabelProvider;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Profile;

/** ElementSource Dialog used to reference Metaclass */
public class MetaclassSelection extends SelectionDialog<Classifier> {


	/** construct */
	public MetaclassSelection(Shell parentShell, ClassDiagramEditor context, Point point) {
		super(parentShell, context, point);
	}

	@Override
	public List<UmlCommand> buildItems() {
		List<UmlCommand> result = super.buildItems();
		// The cast needs root to resolve to a Profile; any other root throws ClassCastException.
		Profile profile = (Profile)ClassifierUtil.resolve(
				root
				);

		// Referenced items that are no longer available each get a delete command. Entries that
		// are not Classifiers are skipped.
		Set<Object> metaclasses = new LinkedHashSet<Object>();
		metaclasses.addAll(getReferencedItems());
		metaclasses.removeAll(getSelectionModel().getAvailable());
		for (Object object : metaclasses) {
			if (!(object instanceof Classifier)) continue;
			Classifier metaclass = (Classifier)object;

			DeleteMetaclassCommand command = new DeleteMetaclassCommand(
					context, profile, metaclass);
			result.add(new ListItems.CommandItem(command));
		}

		// Available metaclasses that are not yet referenced each get an add command. All deletes
		// are queued before any add.
		Set<Classifier> toAdd = new LinkedHashSet<Classifier>();
		toAdd.addAll(getSelectionModel().getAvailable());
		toAdd.removeAll(getReferencedItems());
		for (Classifier metaclass : toAdd) {

			AddMetaclassReferenceCommand command = new AddMetaclassReferenceCommand(
					context, profile, metaclass);
			result.add(new ListItems.CommandItem(command));
		}
		return result;
	}

	@Override
	protected String getRemoveOneLabel() {
		return "Remove reference to Metaclass";
	}

	@Override
	protected String getRemoveAllLabel() {
		return "Remove references to all Metaclasses";
	}

	@Override
	protected String getAvailableLabel() {
		return "Available Metaclasses";
	}

	@Override
	protected String getReferencedLabel() {
		return "Referenced Metaclasses";
	}

	@Override
	protected ObjectLabelProvider createLabelProvider() {
		return null;
	}

	@Override
	protected ElementSource<Classifier> createSourceModel() {
		return new ClassifierSelection(context);
	}

	@Override
	protected String getAddOneLabel() {
		return "Add reference to Metaclass";
	}

	@Override
	protected String getAddAllLabel() {
		return "Add references to all Metaclasses";
	}

	@Override
	protected String getConfigureTitle() {
		return "Import Metaclasses";
	}

	@Override
	protected String getConfigureDescription() {
		return Messages.AddRemoveMetaclassCommand_0;
	}


}
