/*
 * Shows and edits the two member ends of a UML association in a tabbed property sheet, using one
 * panel per end. createControls builds both panels side by side, setInput takes the first selected
 * association and hands its first two member ends to the panels, and refresh copies each end's
 * current values back into the widgets. Each user edit in a panel becomes a command-argument
 * object given to that panel's ChangeHandler, and the section's DelegatingHandler passes it on to
 * executeCommandFor. createControls must run before setInput or refresh, because both use the
 * panels and widgets created there.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.umllab.operation.SetAggregationKindCommand;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.SetDerivedCommand;
import com.velmetia.umllab.operation.SetDerivedUnionCommand;
import com.velmetia.umllab.operation.SetMultiplicityCommand;
import com.velmetia.umllab.operation.SetNavigableCommand;
import com.velmetia.umllab.operation.SetOrderedCommand;
import com.velmetia.umllab.operation.SetReadOnlyCommand;
import com.velmetia.umllab.operation.SetTypeCommand;
import com.velmetia.umllab.operation.SetUniqueCommand;
import com.velmetia.umllab.operation.SetFeatureOperation;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.properties.InputChangeListener;
import com.velmetia.obf.contentassist.ContentAssistUtil;
import com.velmetia.obf.contentassist.ElementProposalProvider;
import com.velmetia.obf.proposals.ElementProposalAdapter;
import com.velmetia.obf.viewers.ViewerFactory;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.emf.util.Cardinality;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.diagram.editorutil.Messages;

import java.text.ParseException;
import java.util.List;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

/**
 * The section is typed to Association; setInput reads the first entry of the inherited elements
 * list that loadElements fills.
 */
public class AssociationPropertySection2 extends ElementPropertySection<Association> {
	/** Inner class to handle changes made to the model */
	static public abstract class ChangeHandler {
		/**
		 * handles changes to the model element
		 * 
		 * @param cmd
		 *            command that changes the model
		 */
		public abstract void handleChange(UmlCommand.UmlCommandArguments cmd);
	}

	/** Implementation that passes the commands on to the section */
	private class DelegatingHandler extends ChangeHandler {
		/**
		 * handles changes to the model element
		 * 
		 * @param cmd
		 *            command that changes the model
		 */
		@Override
		public void handleChange(UmlCommand.UmlCommandArguments cmd) {
			// This call to the enclosing section's executeCommandFor is the only path by which a
			// panel's edits reach the model.
			executeCommandFor(cmd);
		}
	}

	/** Anything that doesn't use the ChangeHandler. Placeholder class */
	static public class NoOpHandler extends ChangeHandler {
		/**
		 * handles changes to the model element
		 * 
		 * @param cmd
		 *            command that changes the model
		 */
		@Override
		public void handleChange(UmlCommand.UmlCommandArguments cmd) {
		}
	}

	/** Provide panels for each of the two ends of the association */
	private EndPropertyPanel firstSection;
	/**
	 * Both panels are assigned only in createControls; setInput and refresh dereference them
	 * without a null check.
	 */
	private EndPropertyPanel secondSection;

	/**
	 * Simple wrapper panel to display one end of an association
	 */
	private static class EndPropertyPanel {
		/**
		 * The group uses a three-column grid with equal widths, so the header labels and the edit
		 * fields that createControls adds line up as rows of three.
		 */
		public EndPropertyPanel(Composite parent, TabbedPropertySheetWidgetFactory factory, ChangeHandler hander) {
			// The handler is stored before the factory is checked; a null handler is accepted and
			// later replaced by getListener.
			setListener(hander);
			if (factory == null)
				throw new IllegalArgumentException(Messages.RolesPropertySection_0);
			this.factory = factory;
			group = getWidgetFactory().createGroup(parent, ""); //$NON-NLS-1$
			group.setLayout(new GridLayout(3, true));
		}

		/**
		 * Receives every command this panel produces; may be null until getListener first runs.
		 */
		private ChangeHandler listener;

		/**
		 * A null listener is replaced once by a cached NoOpHandler, so edits are dropped quietly
		 * instead of failing.
		 */
		public ChangeHandler getListener() {
			if (listener == null)
				listener = new NoOpHandler();
			return listener;
		}

		public void setListener(ChangeHandler listener) {
			this.listener = listener;
		}

		/**
		 * Set once by the constructor and never null after it returns, because a null factory
		 * throws there.
		 */
		private TabbedPropertySheetWidgetFactory factory;

		private TabbedPropertySheetWidgetFactory getWidgetFactory() {
			return factory;
		}

		// pieces of the interface pulled out for manipulation
		private Group group;
		/**
		 * All widget fields stay null until createControls runs; refresh and setEnabled use them
		 * without checks.
		 */
		private Text nameText;
		private Text typeText;
		private CCombo multiplicityCombo;
		private Button noneButton;
		private Button sharedButton;
		private Button compositeButton;
		private Button orderedButton;
		private Button navigableButton;
		private Button readOnlyButton;
		private Button derivedButton;
		private Button derivedUnionButton;
		private Button uniqueButton;

		/** keep track of the association and "end" we're looking at */
		private Association association;
		/**
		 * The end being edited; it stays null until setEndInput gets two non-null arguments, and
		 * refresh does nothing while it is null.
		 */
		private Property property;
		/**
		 * Built on the first setEndInput call and reused afterwards, with only its scope replaced
		 * on later calls.
		 */
		private ElementProposalAdapter proposalAdapter;
		/**
		 * Error marker on the type field; a failed lookup replaces it, and Escape disposes it.
		 */
		private ControlDecoration decoration;
		/**
		 * Only two states are stored: TRUE when the end is among the association's navigable owned
		 * ends, otherwise null. The navigable check box sends this value when navigability is
		 * switched on.
		 */
		private Boolean navigableOwnedEnd;

		/** create the property editor tables and buttons */
		public void createControls() {
			// These three labels fill the first row of the three-column grid, above the name, type
			// and multiplicity fields.
			getWidgetFactory().createLabel(group, Messages.RolesPropertySection_2);
			getWidgetFactory().createLabel(group, Messages.RolesPropertySection_3);
			getWidgetFactory().createLabel(group, Messages.RolesPropertySection_4);

			// Name field; its listener commits the text as the end's name.
			nameText = getWidgetFactory().createText(group, Messages.RolesPropertySection_5);
			GridData data = new GridData();
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = true;
			data.horizontalAlignment = SWT.FILL;
			data.verticalAlignment = SWT.TOP;
			nameText.setLayoutData(data);
			// The same listener object is added to the field as a selection listener and as a
			// focus listener.
			InputChangeListener listener = new InputChangeListener() {

				public void handleInputReset() {
				}

				public void handleInputChanged() {
					// A command is sent only when the text differs from the current name, so
					// leaving an unchanged field creates no command.
					if (property != null && !nameText.getText().equals(property.getName())) {
						getListener().handleChange(new SetFeatureOperation.Data(EditorMessages.NamedElementPropertySection_0, property, UMLPackage.Literals.NAMED_ELEMENT__NAME, nameText.getText()));
					}

				}
			};

			nameText.addSelectionListener(listener);
			nameText.addFocusListener(listener);
			// Despite its name, the traverse listener reacts only to Escape.
			nameText.addTraverseListener(new ReturnKeyListener(nameText));

			typeText = getWidgetFactory().createText(group, Messages.RolesPropertySection_6);
			// Each control gets its own GridData instance, because SWT layout data belongs to a
			// single control.
			data = new GridData();
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = true;
			data.horizontalAlignment = SWT.FILL;
			data.verticalAlignment = SWT.TOP;
			typeText.setLayoutData(data);
			listener = new InputChangeListener() {

				public void handleInputReset() {
				}

				public void handleInputChanged() {
					// The text is compared with the string refresh writes: for a type named Order
					// the field shows Order and nothing happens; a missing type shows "<null>", so
					// leaving that untouched also sends nothing.
					String text = typeText.getText();
					// refresh shows "<null>" for a missing type or type name.
					Type current = property.getType();
					if (text.equals(current != null && current.getName() != null ? current.getName() : "<null>")) //$NON-NLS-1$
						return;

					// Lookup order: first the proposal adapter's match for the typed text, then
					// the shared registry, which resolves the name within the package namespace of
					// the association.
					Object tp = proposalAdapter.getProposal(text);
					if (tp == null)
						tp = DiagramUtils.getSharedRegistry().resolveType(text, null,
								new ScopeRequest[] { ScopeRequest.forPackage(ClassifierUtil.getNamespace(association)) });
					// On failure the old marker is disposed before a new one is attached, so at
					// most one marker sits on the field; its hover text is the message, the typed
					// text and a closing quote.
					if (tp == null || association == null) {
						if (decoration != null)
							decoration.dispose();
						decoration = new ControlDecoration(typeText, SWT.TOP);
						decoration.show();
						decoration.showHoverText(Messages.RolesPropertySection_7 + text + "\"."); //$NON-NLS-1$
					} else
						getListener().handleChange(new SetTypeCommand.Arguments(property, (Type) tp));
				}
			};
			typeText.addSelectionListener(listener);
			typeText.addFocusListener(listener);
			typeText.addTraverseListener(new ReturnKeyListener(typeText));

			// Multiplicity field; its text is parsed into lower and upper bounds.
			multiplicityCombo = getWidgetFactory().createCCombo(group, SWT.BORDER);
			data = new GridData();
			data.grabExcessHorizontalSpace = true;
			data.grabExcessVerticalSpace = true;
			data.horizontalAlignment = SWT.FILL;
			data.verticalAlignment = SWT.TOP;
			multiplicityCombo.setLayoutData(data);
			// These are presets only. Any typed text is still parsed by Cardinality.
			multiplicityCombo.setItems(new String[] { "0..1", "1..1", "0..*", "1..*" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// Passing null means Escape still reverts the panel and removes the marker, but no
			// caret is moved, since the combo is not a Text.
			multiplicityCombo.addTraverseListener(new ReturnKeyListener(null));
			listener = new InputChangeListener() {
				public void handleInputReset() {
				}

				public void handleInputChanged() {
					// A parse failure is logged and leaves tp null, which makes the next check
					// return; only a two-element result goes on.
					Integer[] tp = null;
					try {
						tp = Cardinality.parseBounds(multiplicityCombo.getText(), true);
					} catch (ParseException e) {
						UmlLabLogger.getInstance().log(Messages.RolesPropertySection_9, e, new Object[0]);
					}
					if (tp == null || tp.length != 2)
						return;
					// The bounds are compared with the end's current ones: typing 0..1 for an end
					// with lower 0 and upper 1 sends no command.
					if (tp[0] == property.getLower() && tp[1] == property.getUpper())
						return; // no change
					getListener().handleChange(new SetMultiplicityCommand.Arguments(property, tp[0], tp[1]));

				}
			};
			multiplicityCombo.addSelectionListener(listener);
			multiplicityCombo.addFocusListener(listener);

			// Radio buttons for the aggregation kind of this end.
			Group radioGroup = getWidgetFactory().createGroup(group, Messages.RolesPropertySection_10);
			GridLayout layout = new GridLayout();
			layout.makeColumnsEqualWidth = true;
			radioGroup.setLayout(layout);
			data = new GridData();
			data.grabExcessHorizontalSpace = true;
			data.horizontalAlignment = SWT.FILL;
			data.verticalAlignment = SWT.FILL;
			radioGroup.setLayoutData(data);
			noneButton = getWidgetFactory().createButton(radioGroup, Messages.RolesPropertySection_11,
					SWT.RADIO | SWT.LEFT);
			// None is preselected; the first refresh sets the button that matches the end.
			noneButton.setSelection(true);
			noneButton.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					// SWT fires widgetSelected on the radio button being turned off as well as the
					// one turned on, so the check lets only the newly chosen kind send a command.
					if (noneButton.getSelection())
						getListener().handleChange(
								new SetAggregationKindCommand.Arguments(property, AggregationKind.NONE_LITERAL));
				}
			});

			sharedButton = getWidgetFactory().createButton(radioGroup, Messages.RolesPropertySection_12,
					SWT.RADIO | SWT.LEFT);
			sharedButton.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					if (sharedButton.getSelection())
						getListener().handleChange(
								new SetAggregationKindCommand.Arguments(property, AggregationKind.SHARED_LITERAL));
				}
			});

			compositeButton = getWidgetFactory().createButton(radioGroup, Messages.RolesPropertySection_13,
					SWT.RADIO | SWT.LEFT);
			compositeButton.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					if (compositeButton.getSelection())
						getListener().handleChange(
								new SetAggregationKindCommand.Arguments(property, AggregationKind.COMPOSITE_LITERAL));
				}
			});

			// Group for the flag check boxes
			Group orderingGroup = getWidgetFactory().createGroup(group, Messages.RolesPropertySection_14);
			// The check boxes sit in two columns; the horizontal span of 2 lets this group fill
			// the two cells beside the aggregation group in the parent's three-column row.
			orderingGroup.setLayout(new GridLayout(2, true));
			data = new GridData();
			data.horizontalAlignment = SWT.FILL;
			data.verticalAlignment = SWT.FILL;
			data.grabExcessHorizontalSpace = true;
			data.horizontalSpan = 2;
			orderingGroup.setLayoutData(data);

			derivedButton = getWidgetFactory().createButton(orderingGroup, Messages.RolesPropertySection_20, SWT.CHECK);
			// Check boxes send their new state without comparing it to the model, because
			// programmatic setSelection in refresh fires no selection event.
			derivedButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					getListener().handleChange(
							new SetDerivedCommand.Arguments(property, derivedButton.getSelection()));
				};
			});

			navigableButton = getWidgetFactory().createButton(orderingGroup, Messages.RolesPropertySection_19,
					SWT.CHECK);
			navigableButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Turning navigability on sends navigableOwnedEnd (TRUE or null); turning it
					// off always sends null.
					boolean newNav = navigableButton.getSelection();
					getListener()
							.handleChange(
									new SetNavigableCommand.Arguments(property, newNav, newNav == true ? navigableOwnedEnd
											: null));
				};
			});

			derivedUnionButton = getWidgetFactory().createButton(orderingGroup,
					Messages.RolesPropertySection_1, SWT.CHECK);
			derivedUnionButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					getListener().handleChange(
							new SetDerivedUnionCommand.Arguments(property, derivedUnionButton.getSelection()));
				};
			});

			// Each check box maps one boolean of the end to its own command type.
			readOnlyButton = getWidgetFactory().createButton(orderingGroup, "Read-Only", SWT.CHECK);
			readOnlyButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					boolean newNav = readOnlyButton.getSelection();
					getListener().handleChange(new SetReadOnlyCommand.Arguments(property, newNav));
				}
			});

			orderedButton = getWidgetFactory().createButton(orderingGroup, Messages.RolesPropertySection_17,
					SWT.CHECK | SWT.LEFT);
			orderedButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					getListener().handleChange(new SetOrderedCommand.Arguments(property, orderedButton.getSelection()));
				}
			});

			uniqueButton = getWidgetFactory().createButton(orderingGroup, Messages.RolesPropertySection_21,
					SWT.CHECK);
			uniqueButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					getListener().handleChange(new SetUniqueCommand.Arguments(property, uniqueButton.getSelection()));
				}
			});
		}

		/**
		 * Sets the association end.
		 * 
		 * @param association
		 *            the association
		 * @param property
		 *            the end
		 */
		public void setEndInput(Association association, Property property) {
			// Null arguments only disable the group; the previous association and end stay in the
			// fields, so refresh keeps showing the old end.
			if (association == null || property == null) {
				group.setEnabled(false);
				return;
			}
			group.setEnabled(true);
			this.association = association;
			this.property = property;
			// Recomputed on each input so the navigable check box sends the ownership state of the
			// end now shown.
			if (this.association.getNavigableOwnedEnds().contains(this.property))
				this.navigableOwnedEnd = true;
			else
				this.navigableOwnedEnd = null;

			// Type proposals and the fallback lookup both use the package namespace of the
			// association.
			ScopeRequest scope = ScopeRequest.forPackage(ClassifierUtil.getNamespace(this.association));
			// On the first call the adapter is built on the type field and a
			// NamedElementProposalFactory is added under key 0; the cast requires ViewerFactory to
			// return an ElementProposalProvider, or it throws ClassCastException.
			if (proposalAdapter == null) {
				proposalAdapter = ViewerFactory.create(typeText, scope);
				((ElementProposalProvider) proposalAdapter.getProposalProvider()).putFactory(Integer.valueOf(0),
						new ContentAssistUtil.NamedElementProposalFactory(false));
			} else {
				IContentProposalProvider provider = proposalAdapter.getProposalProvider();
				// Only an ElementProposalProvider gets the new scope. Other providers keep their
				// earlier scope.
				if (provider instanceof ElementProposalProvider)
					((ElementProposalProvider) provider).setItems(new ScopeRequest[] { scope});
			}
		}

		/**
		 * Copies the end's current values into the widgets; selection events are not fired, so no
		 * commands result.
		 */
		public void refresh() {
			if (property == null)
				return;
			// A null name shows as "<null>"; the group title is the message, the name and a
			// closing quote, or empty for an unnamed end.
			nameText.setText(property.getName() != null ? property.getName() : "<null>"); //$NON-NLS-1$
			group.setText(property.getName() != null ? Messages.RolesPropertySection_23 + property.getName() + "\"" //$NON-NLS-1$
					: "");	 //$NON-NLS-1$
			if (property.getType() != null && property.getType().getName() != null)
				typeText.setText(property.getType().getName());
			else typeText.setText("<null>"); //$NON-NLS-1$
			// A negative upper bound shows as *: lower 1 and upper -1 give 1..*, lower 0 and upper
			// 1 give 0..1.
			multiplicityCombo.setText(property.getLower() + ".." //$NON-NLS-1$
					+ (property.getUpper() < 0 ? "*" : Integer.valueOf(property.getUpper()))); //$NON-NLS-1$

			// turn them off all
			noneButton.setSelection(false);
			// All three are cleared first because setSelection on one radio button in code does
			// not clear its siblings.
			sharedButton.setSelection(false);
			compositeButton.setSelection(false);
			// turn on the one
			switch (property.getAggregation()) {
			case NONE_LITERAL:
				noneButton.setSelection(true);
				break;
			case SHARED_LITERAL:
				sharedButton.setSelection(true);
				break;
			case COMPOSITE_LITERAL:
				compositeButton.setSelection(true);
			}

			orderedButton.setSelection(property.isOrdered());
			derivedButton.setSelection(property.isDerived());
			derivedUnionButton.setSelection(property.isDerivedUnion());
			uniqueButton.setSelection(property.isUnique());
			navigableButton.setSelection(property.isNavigable());
			readOnlyButton.setSelection(property.isReadOnly());
		}

		/**
		 * On Escape, unsaved edits are thrown away by refreshing from the model, the error marker
		 * is removed and the caret goes to the end of the field; other traversal keys are ignored.
		 */
		private final class ReturnKeyListener implements TraverseListener {
			private Text text;

			private ReturnKeyListener(Text text) {
				this.text = text;
			}

			public void keyTraversed(TraverseEvent e) {
				switch (e.detail) {
				case SWT.TRAVERSE_ESCAPE:
					refresh();
					if (decoration != null)
						decoration.dispose();
					if (text != null)
						text.setSelection(text.getCharCount());
				}
			}
		}

		/**
		 * Disabling also hides the whole group, so an association with one member end shows only
		 * the first panel.
		 */
		public void setEnabled(boolean enabled) {
			nameText.setEnabled(enabled);
			typeText.setEnabled(enabled);
			multiplicityCombo.setEnabled(enabled);
			noneButton.setEnabled(enabled);
			sharedButton.setEnabled(enabled);
			compositeButton.setEnabled(enabled);
			orderedButton.setEnabled(enabled);
			navigableButton.setEnabled(enabled);
			readOnlyButton.setEnabled(enabled);
			derivedButton.setEnabled(enabled);
			derivedUnionButton.setEnabled(enabled);
			uniqueButton.setEnabled(enabled);
			group.setVisible(enabled);
		}

	}

	/**
	 * Create the properties panel.
	 * 
	 * @param parent
	 *            the composite to add controls to
	 * @see org.eclipse.ui.views.properties.tabbed.ISection#createControls(org.eclipse.swt.widgets
	 *      .Composite,
	 *      org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// The two columns of this composite place the two end panels side by side.
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite roleComposite = getWidgetFactory().createComposite(parent);
		roleComposite.setLayout(new GridLayout(2, true));

		// Each panel gets its own DelegatingHandler, and both hand their commands to this section.
		firstSection = new EndPropertyPanel(roleComposite, getWidgetFactory(), new DelegatingHandler());
		firstSection.createControls();
		secondSection = new EndPropertyPanel(roleComposite, getWidgetFactory(), new DelegatingHandler());
		secondSection.createControls();

	}

	/**
	 * determine which properties need to be displayed.
	 * 
	 * @param part
	 *            the workbench part
	 * @param selection
	 *            the user selection
	 * @see org.eclipse.ui.views.properties.tabbed.ISection#setInput(org.eclipse.ui.IWorkbenchPart,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		// With no matching element the method returns early and the panels keep their previous
		// input.
		loadElements(selection, Association.class, Element.class);
		if (elements.isEmpty())
			return;
		Association assoc = elements.get(0);
		List<Property> members = assoc.getMemberEnds();
		// No member ends disables both panels and logs a warning; one end fills only the first
		// panel; two or more fill both panels with the first two ends, so with three ends the
		// third is not shown.
		switch (members.size()) {
		case 0:
			firstSection.setEnabled(false);
			secondSection.setEnabled(false);
			UmlLabLogger.getInstance().warn("Association does not have member ends to use as input for the \"Properties\" Tab: %s", //$NON-NLS-1$
					new IllegalStateException(), new Object[] { assoc.getName() });
			break;
		case 1:
			firstSection.setEnabled(true);
			secondSection.setEnabled(false);
			firstSection.setEndInput(assoc, members.get(0));
			UmlLabLogger.getInstance().warn("Association has only one member end to use as input for the \"Properties\" Tab: %s", //$NON-NLS-1$
					new IllegalStateException(), new Object[] { assoc.getName() });
			break;
		default:
			firstSection.setEnabled(true);
			secondSection.setEnabled(true);
			firstSection.setEndInput(assoc, members.get(0));
			secondSection.setEndInput(assoc, members.get(1));

		}
	}

	/**
	 * The selection in the panel changed
	 * 
	 * @see org.eclipse.ui.views.properties.tabbed.ISection#refresh()
	 */
	@Override
	public void refresh() {
		// Each panel skips refreshing until it has been given an end.
		firstSection.refresh();
		secondSection.refresh();
		return;
	}
}
