/*
 * Shows and edits the UML visibility of the selected named elements through four radio buttons.
 * createControls builds a label and the buttons once, and gives each button a listener bound to
 * one VisibilityKind. setInput hands the selection to loadElements. refresh and the listeners both
 * read the inherited elements list: refresh marks the button for a visibility all elements share,
 * and a newly selected button builds one SetVisibilityCommand argument per element and runs them
 * through executeCommands.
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
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.VisibilityKind;

public class VisibilityPropertySection extends
		ElementPropertySection<NamedElement> {

	private CLabel visibilityLabel;

	private Button publicButton;
	private Button privateButton;
	private Button protectedButton;
	private Button packageButton;

	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite composite = getWidgetFactory().createFlatFormComposite(parent);

		visibilityLabel = getWidgetFactory().createCLabel(composite,
				Messages.VisibilityPropertySection_1+":", SWT.NONE);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		// The 4-pixel top offset moves the label down from the composite's top edge.
		data.top = new FormAttachment(0, 4);
		visibilityLabel.setLayoutData(data);

		publicButton = getWidgetFactory().createButton(composite, Messages.VisibilityPropertySection_2, SWT.RADIO | SWT.LEFT);
		FormData publicTextData = new FormData();
		// The public button starts 85 pixels from the left, which leaves room for the label. Each
		// later button attaches 15 pixels to the right of its neighbour, so adding, removing or
		// reordering a button means changing the next button's attachment.
		publicTextData.left = new FormAttachment(0, 85);
		// Every button is centred vertically on the label, so the row stays aligned whatever the
		// label's height.
		publicTextData.top = new FormAttachment(visibilityLabel,
				0, SWT.CENTER);
		publicButton.setLayoutData(publicTextData);
		// Each listener keeps its own kind, so one listener class serves all four buttons without
		// checking which widget fired.
		publicButton.addSelectionListener(new VisibilityButtonListener(VisibilityKind.PUBLIC_LITERAL));

		privateButton = getWidgetFactory().createButton(composite, Messages.VisibilityPropertySection_3, SWT.RADIO | SWT.LEFT);
		FormData privateTextData = new FormData();
		privateTextData.left = new FormAttachment(publicButton, 15);
		privateTextData.top = new FormAttachment(visibilityLabel,
				0, SWT.CENTER);
		privateButton.setLayoutData(privateTextData);
		privateButton.addSelectionListener(new VisibilityButtonListener(VisibilityKind.PRIVATE_LITERAL));

		protectedButton = getWidgetFactory().createButton(composite, Messages.VisibilityPropertySection_4, SWT.RADIO | SWT.LEFT);
		FormData protectedTextData = new FormData();
		protectedTextData.left = new FormAttachment(privateButton, 15);
		protectedTextData.top = new FormAttachment(visibilityLabel,
				0, SWT.CENTER);
		protectedButton.setLayoutData(protectedTextData);
		protectedButton.addSelectionListener(new VisibilityButtonListener(VisibilityKind.PROTECTED_LITERAL));

		packageButton = getWidgetFactory().createButton(composite, Messages.VisibilityPropertySection_5, SWT.RADIO | SWT.LEFT);
		FormData packageTextData = new FormData();
		packageTextData.left = new FormAttachment(protectedButton, 15);
		packageTextData.top = new FormAttachment(visibilityLabel,
				0, SWT.CENTER);
		packageButton.setLayoutData(packageTextData);
		packageButton.addSelectionListener(new VisibilityButtonListener(VisibilityKind.PACKAGE_LITERAL));
	}
	
	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		loadElements(selection, NamedElement.class,
				Element.class);
		
	}

	@Override
	public void refresh() {
		// With nothing loaded, the buttons keep whatever state they last showed.
		if (elements.isEmpty())
			return;

		// All four are cleared first, so a mixed selection ends with no button selected.
		publicButton.setSelection(false);
		privateButton.setSelection(false);
		protectedButton.setSelection(false);
		packageButton.setSelection(false);
		// a button is only selected when all elements share the same visibility
		VisibilityKind visibility = null;
		for (NamedElement e : elements) {
			VisibilityKind kind = e.getVisibility();
			if (visibility == null) {
				visibility = kind;
			} else if (!kind.equals(visibility)) {
				visibility = null;
				break;
			}
		}

		if(visibility != null) {
			switch(visibility) {
				case PUBLIC_LITERAL:
					publicButton.setSelection(true);
					break;
				case PRIVATE_LITERAL:
					privateButton.setSelection(true);
					break;
				case PROTECTED_LITERAL:
					protectedButton.setSelection(true);
					break;
				case PACKAGE_LITERAL:
					packageButton.setSelection(true);
					break;
			}
		}
	}
	
	private final class VisibilityButtonListener implements SelectionListener {
		private VisibilityKind kind;
		
		private VisibilityButtonListener(VisibilityKind kind) {
			this.kind = kind;
		}

		public void widgetSelected(SelectionEvent e) {
			// An SWT radio group fires widgetSelected on the button losing selection as well as
			// the one gaining it. The getSelection check keeps only the newly selected button, so
			// each click sends the commands once.
			if(e.widget instanceof Button && ((Button)e.widget).getSelection()) {
				List<UmlCommandArguments> changes = new ArrayList<UmlCommandArguments>();
				for(NamedElement element : elements) {
					changes.add(new SetVisibilityCommand.Arguments(element, kind));
				}
				// The changes for all elements go to executeCommands in one call under a single
				// label.
				executeCommands(Messages.VisibilityPropertySection_0, changes);
			}
		}

		/**
		 * Default selection, such as pressing Enter, changes nothing.
		 */
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

}
