/*
 * Shows the subsetted and redefined properties of one selected UML property as comma-separated
 * names in two read-only text fields, each next to a push button. setInput keeps the first loaded
 * property, and refresh rebuilds both texts from it. Each button's listener offers every Property
 * owned under the element returned by ClassifierUtil.getRootElement in a FeatureEditorDialog. On
 * OK, the chosen properties replace the current list through a REPLACE-mode command passed to
 * executeCommandFor. While the property field is null, meaning setInput has not yet run, both
 * listeners log and return and refresh returns early.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.umllab.operation.ListChangeCommand;
import com.velmetia.umllab.operation.SetRedefinedPropertiesCommand;
import com.velmetia.umllab.operation.SubsetPropertiesCommand;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.obf.labelprovider.ElementLabelProvider;
import com.velmetia.obf.util.ClassifierUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.edit.ui.celleditor.FeatureEditorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLPackage;

public class PropertySubsetsRedefinesSection extends ElementPropertySection<Property> {
	/**
	 * First element of the current selection, set by setInput; the listeners and refresh check it
	 * for null because it stays null until then.
	 */
	private Property property;
	private CLabel redefinesLabel;
	private CLabel subsetsLabel;
	private Text subsetsText;
	private Text redefinesText;
	private Button subsetsButton;
	private Button redefinesButton;

	/**
	 * Listens to the selection of the redefines button.
	 */
	public class RedefinesListener implements SelectionListener {
		/**
		 * Builds the candidate list from the whole model tree under the root element, then lets
		 * the user pick a new list of redefined properties, starting from the current one.
		 */
		public void widgetSelected(final SelectionEvent e) {
			// A missing property is logged with a new NullPointerException as the cause instead of
			// being thrown, so the click has no effect.
			if (property == null) {
				UmlLabLogger.getInstance().log(Messages.SubsetsRedefinesPropertySection_0,
						new NullPointerException(), new Object[0]);
				return;
			}
			// Collect all properties that may be chosen
			final Collection<Element> allElements = ClassifierUtil.getRootElement(property)
					.allOwnedElements();

			// Only Property instances become candidates: a root owning a class with attributes a
			// and b and one operation yields the candidates a and b.
			final List<Property> properties = new ArrayList<Property>();
			for (Element e2 : allElements) {
				if (e2 instanceof Property) {
					properties.add((Property) e2);
				}
			}
			// Launch the dialog to edit the redefined properties
			final FeatureEditorDialog dialog = new FeatureEditorDialog(
					getPart().getSite().getShell(), new ElementLabelProvider(),
					property, UMLPackage.Literals.PROPERTY,
					property.getRedefinedProperties(),
					Messages.SubsetsRedefinesPropertySection_1, properties,
					false, true);

			// Set the redefinitions to the new ones
			if (dialog.open() == Window.OK) {
				// The dialog result is filtered to Property instances again, so any other object
				// in it is dropped before the command is built.
				Collection<?> result = dialog.getResult();
				// A null result leaves the model unchanged, as does any close other than OK.
				if (result != null) {
					// Collected into a list first so the command can receive an array sized
					// exactly to the number of kept properties.
					final Collection<Property> newRedefinitions = new ArrayList<Property>();
					for (Object o : result) {
						if (o instanceof Property)
							newRedefinitions.add((Property) o);
					}
					// Set the redefined properties to the new set
					executeCommandFor(new SetRedefinedPropertiesCommand.Arguments(
							ListChangeCommand.Mode.REPLACE,
							property.getRedefinedProperties(),
							newRedefinitions.toArray(new Property[newRedefinitions
									.size()])));
				}
			}
		}

		/**
		 * Default-selection events are ignored, so only the normal selection event opens the
		 * dialog.
		 */
		public void widgetDefaultSelected(final SelectionEvent e) {
		}
	}

	/**
	 * Listens to the selection of the subsets button.
	 */
	public class SubsetsListener implements SelectionListener {
		/**
		 * Follows the same steps as the redefines listener, but the dialog starts from the
		 * subsetted properties, and the command is given the property itself as its target instead
		 * of its current redefined list.
		 */
		public void widgetSelected(final SelectionEvent e) {
			if (property == null) {
				UmlLabLogger.getInstance().log(Messages.SubsetsRedefinesPropertySection_2,
						new NullPointerException(), new Object[0]);
				return;
			}

			// Collect all properties that may be chosen
			final Collection<Element> allElements = ClassifierUtil.getRootElement(property)
					.allOwnedElements();

			final List<Property> properties = new ArrayList<Property>();
			for (Element e2 : allElements) {
				if (e2 instanceof Property) {
					properties.add((Property) e2);
				}
			}

			// Launch the dialog to edit the subsetted properties
			final FeatureEditorDialog dialog = new FeatureEditorDialog(
					getPart().getSite().getShell(), new ElementLabelProvider(),
					property, UMLPackage.Literals.PROPERTY,
					property.getSubsettedProperties(),
					Messages.SubsetsRedefinesPropertySection_3, properties,
					false, true);

			// Set the subsets to the new ones
			if (dialog.open() == Window.OK) {
				Collection<?> result = dialog.getResult();
				if (result != null) {
					// Non-Property entries in the dialog result are dropped here, before the
					// REPLACE command receives the array.
					final Collection<Property> newSubsettings = new ArrayList<Property>();
					for (Object o : result) {
						if (o instanceof Property)
							newSubsettings.add((Property) o);
					}
					// Set the subsetted properties to the new set
					executeCommandFor(new SubsetPropertiesCommand.Arguments(
							property,
							ListChangeCommand.Mode.REPLACE,
							newSubsettings.toArray(new Property[newSubsettings
									.size()])));
				}
			}
		}

		public void widgetDefaultSelected(final SelectionEvent e) {
		}
	}

	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		// First of all, we need an area to hang things off:
		final Composite composite = getWidgetFactory()
				.createFlatFormComposite(parent);
		// A new FormData is assigned for each control below, because each SWT control needs its
		// own layout data object.
		FormData data;

		// Create the subsets label and button
		subsetsLabel = getWidgetFactory().createCLabel(composite,
				Messages.SubsetsRedefinesPropertySection_4 + ":");
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(0, 4);
		subsetsLabel.setLayoutData(data);

		subsetsButton = getWidgetFactory().createButton(composite,
				Messages.SubsetsRedefinesPropertySection_5,
				SWT.PUSH);
		data = new FormData();
		// Both buttons start 85 pixels from the left, so the two rows line up whatever the width
		// of the label text.
		data.left = new FormAttachment(0, 85);
		// Centred vertically on the label, so the label, button and text form one row.
		data.top = new FormAttachment(subsetsLabel, 0, SWT.CENTER);
		subsetsButton.setLayoutData(data);
		subsetsButton.addSelectionListener(new SubsetsListener());

		subsetsText = getWidgetFactory().createText(composite, ""); //$NON-NLS-1$
		// Read-only, because the list changes only through the button's dialog and refresh writes
		// the names.
		subsetsText.setEditable(false);
		data = new FormData();
		// The text runs from 5 pixels right of the button to the right edge of the composite.
		data.left = new FormAttachment(subsetsButton, 5);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(subsetsLabel, 0, SWT.CENTER);
		subsetsText.setLayoutData(data);

		// Create the redefines label and button
		redefinesLabel = getWidgetFactory().createCLabel(composite,
				Messages.SubsetsRedefinesPropertySection_7 + ":");
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		// Placed 4 pixels below the subsets label, which starts the second row.
		data.top = new FormAttachment(subsetsLabel, 4);
		redefinesLabel.setLayoutData(data);

		redefinesButton = getWidgetFactory().createButton(composite,
				Messages.SubsetsRedefinesPropertySection_9,
				SWT.PUSH);
		data = new FormData();
		data.left = new FormAttachment(0, 85);
		data.top = new FormAttachment(redefinesLabel, 0, SWT.CENTER);
		redefinesButton.setLayoutData(data);
		redefinesButton.addSelectionListener(new RedefinesListener());

		redefinesText = getWidgetFactory().createText(composite, ""); //$NON-NLS-1$
		redefinesText.setEditable(false);
		data = new FormData();
		data.left = new FormAttachment(redefinesButton, 5);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(redefinesLabel, 0, SWT.CENTER);
		redefinesText.setLayoutData(data);
	}

	@Override
	public void setInput(final IWorkbenchPart part, final ISelection selection) {
		super.setInput(part, selection);
		loadElements(selection, Property.class, Element.class);
		// Requires at least one loaded element; with a multi-selection, only the first property is
		// shown and edited.
		Assert.isTrue(!elements.isEmpty());
		property = elements.get(0);
	}

	/**
	 * Changes labels to reflect the current states.
	 */
	@Override
	public void refresh() {
		if (property == null) {
			// Nothing to update
			return;
		}
		// Names are joined with ", ": subsetted properties x and y give "x, y", and none give an
		// empty string. The flag skips the separator before the first name.
		final StringBuffer subsets = new StringBuffer();
		boolean requiresDelimiter = false;
		for (final Property p : property.getSubsettedProperties()) {
			if (requiresDelimiter) {
				subsets.append(", "); //$NON-NLS-1$
			}
			requiresDelimiter = true;
			// A property with a null name is appended by StringBuffer as the text null.
			subsets.append(p.getName());
		}
		subsetsText.setText(subsets.toString());

		final StringBuffer redefines = new StringBuffer();
		requiresDelimiter = false;
		// Redefined properties are joined the same way, with the flag reset so no separator comes
		// first.
		for (final Property p : property.getRedefinedProperties()) {
			if (requiresDelimiter) {
				redefines.append(", "); //$NON-NLS-1$
			}
			requiresDelimiter = true;
			redefines.append(p.getName());
		}
		redefinesText.setText(redefines.toString());
	}
}
