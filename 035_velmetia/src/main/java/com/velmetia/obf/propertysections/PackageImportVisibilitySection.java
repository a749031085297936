/*
 * Edits the visibility of the selected package imports with a public and a private radio button.
 * refresh selects the button that matches the visibility every selected import shares. A mix of
 * visibilities, or one with no button, leaves both buttons clear. Selecting a button builds one
 * SetVisibilityCommand argument per selected import and runs them together under a single command
 * label. Each button's listener carries the VisibilityKind it applies.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.umllab.operation.SetVisibilityCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.properties.ElementPropertySection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.VisibilityKind;

public class PackageImportVisibilitySection extends ElementPropertySection<PackageImport> {

	private Button privateButton;
	private Button publicButton;
	private CLabel label;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite composite = getWidgetFactory().createFlatFormComposite(parent);

		label = getWidgetFactory().createCLabel(composite,
				Messages.PackageImportPropertySection_1 + ":", SWT.NONE);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(0, 4);
		label.setLayoutData(data);

		publicButton = getWidgetFactory().createButton(composite,
				Messages.PackageImportPropertySection_2, SWT.RADIO | SWT.LEFT);
		data = new FormData();
		// Public sits at a fixed offset from the left edge so it lines up past the label. Private
		// is placed relative to it.
		data.left = new FormAttachment(0, 85);
		data.top = new FormAttachment(label, 0, SWT.CENTER);
		publicButton.setLayoutData(data);
		publicButton.addSelectionListener(new VisibilityButtonListener(
				VisibilityKind.PUBLIC_LITERAL));

		privateButton = getWidgetFactory().createButton(composite,
				Messages.PackageImportPropertySection_3, SWT.RADIO | SWT.LEFT);
		data = new FormData();
		data.left = new FormAttachment(publicButton, 15);
		data.top = new FormAttachment(label, 0, SWT.CENTER);
		privateButton.setLayoutData(data);
		privateButton.addSelectionListener(new VisibilityButtonListener(
				VisibilityKind.PRIVATE_LITERAL));
	}

	/* (non-Javadoc)
	 * @see com.velmetia.properties.ElementPropertySection#setInput(org.eclipse.ui.IWorkbenchPart, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		loadElements(selection, PackageImport.class, Element.class);
	}
	
	@Override
	public void refresh() {
		// Both buttons are cleared first, so a mixed selection or another visibility ends with
		// neither selected.
		publicButton.setSelection(false);
		privateButton.setSelection(false);
		VisibilityKind visibility = null;

		for (PackageImport element : (List<PackageImport>) (List) elements) {
			// The first import sets the candidate value, and any later import that differs resets
			// it and stops the loop.
			if (visibility == null) {
				visibility = element.getVisibility();
			} else if (!visibility.equals(element.getVisibility())) {
				visibility = null;
				break;
			}
		}
		
		if (visibility != null) {
			switch (visibility) {
				case PUBLIC_LITERAL:
					publicButton.setSelection(true);
					break;
				case PRIVATE_LITERAL:
					privateButton.setSelection(true);
					break;
				// Visibilities other than public and private have no button, so both stay clear.
				default:
					break;
			}
		}
	}
	
	/**
	 * Holds the VisibilityKind that its button applies to every selected import.
	 */
	private final class VisibilityButtonListener implements SelectionListener {
		private VisibilityKind visibility;

		private VisibilityButtonListener(VisibilityKind visibility) {
			this.visibility = visibility;
		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			if (e.widget instanceof Button) {
				Button b = (Button) e.widget;

				// SWT sends a selection event to the radio button that is being cleared as well as
				// to the newly chosen one. Only the newly chosen button acts.
				if (b.getSelection()) {
					List<UmlCommandArguments> cmds = new ArrayList<UmlCommandArguments>();

					for (PackageImport element : (List<PackageImport>) (List) elements) {
						// One argument per import, including imports that already have this
						// visibility.
						cmds.add(new SetVisibilityCommand.Arguments(element, visibility));
					}
					
					executeCommands(Messages.PackageImportPropertySection_0, cmds);
				}
			}
		}
	}
}
