/*
 * Shows an association's first two member ends side by side in a tabbed property sheet. Each end
 * gets a panel with name, type and multiplicity fields, aggregation radio buttons and feature
 * checkboxes. createControls builds both panels; setInput hands each panel the selected
 * association and one of its ends; refresh copies model values back into the widgets. Every widget
 * edit becomes a UML command sent through the panel's handler, and the handler forwards it to the
 * section's executeCommand. Each panel must have its controls built before its input is set,
 * because setting the input attaches content assist to the type field.
 */
package com.velmetia.obf.association2;

import com.velmetia.obf.commands.AggregationCommands.SetAggregationCommand;
import com.velmetia.umllab.operation.SetDerivedCommand;
import com.velmetia.umllab.operation.SetDerivedUnionCommand;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.SetMultiplicityCommand;
import com.velmetia.umllab.operation.SetNavigableCommand;
import com.velmetia.umllab.operation.SetOrderedCommand;
import com.velmetia.umllab.operation.SetReadOnlyCommand;
import com.velmetia.umllab.operation.SetTypeCommand;
import com.velmetia.umllab.operation.SetUniqueCommand;
import com.velmetia.obf.commands.RenameCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.assist.TreeViewerFactory;
import com.velmetia.obf.proposals.ElementProposalAdapter;
import com.velmetia.obf.proposals.ContentProposalProvider;
import com.velmetia.obf.proposals.ProposalOptions.CaseSensitiveOption;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.obf.sections.SelectionAndFocusListener;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.util.CastUtils;
import com.velmetia.emf.util.Cardinality;
import com.velmetia.obf.scope.ScopeRequest;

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
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

public class AssociationEndsSection extends ElementPropertySection<Association> {

	/**
	 * Both panels are created in createControls; setInput and refresh dereference them, so
	 * createControls has to run first.
	 */
	private EndPanel firstPanel;
	private EndPanel secondPanel;

	/**
	 * Editor for a single member end. The listeners read association and property when each event
	 * fires, so they always act on the end most recently passed to setInput2.
	 */
	private static class EndPanel {
		private EndHandler handler;
		private TabbedPropertySheetWidgetFactory widgetFactory;
		private ControlDecoration hoverDecoration;
		private Group group;
		private Association association;
		private Property property;
		/**
		 * Holds Boolean.TRUE when the end was among the association's navigable owned ends when
		 * setInput2 ran, otherwise null. It is passed to SetNavigableCommand only when
		 * navigability is being switched on.
		 */
		private Boolean navigableMarker;
		/**
		 * Created on the first setInput2 and then kept; later inputs only swap its scope.
		 */
		private ElementProposalAdapter contentAssist;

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

		/**
		 * The handler is stored before the factory check, so a null factory still throws
		 * IllegalArgumentException after the handler is set.
		 */
		public EndPanel(Composite parent,
				TabbedPropertySheetWidgetFactory factory, EndHandler handler) {
			setHandler(handler);
			if (factory == null) {
				throw new IllegalArgumentException(
						Messages.RolesPropertySection_0);
			}
			widgetFactory = factory;

			// The title starts empty; refresh replaces it with one built from the end's name.
			this.group = getWidgetFactory2().createGroup(parent, ""); //$NON-NLS-1$
			this.group.setLayout(new GridLayout(3, true));
		}

		/**
		 * Created lazily so listeners never call through null. With no handler set, every edit
		 * command is silently discarded.
		 */
		public EndHandler getHandler() {
			if (handler == null)
				handler = new NoOpEndHandler();
			return handler;
		}

		public void setHandler(EndHandler handler) {
			this.handler = handler;
		}

		private TabbedPropertySheetWidgetFactory getWidgetFactory2() {
			return widgetFactory;
		}

		/**
		 * The group's three equal columns fill row by row: three header labels, then name, type
		 * and multiplicity, then the aggregation group in one cell and the features group spanning
		 * the other two.
		 */
		public void buildControls() {

			getWidgetFactory2().createLabel(group,
					Messages.RolesPropertySection_2);
			getWidgetFactory2().createLabel(group,
					Messages.RolesPropertySection_3);
			getWidgetFactory2().createLabel(group,
					Messages.RolesPropertySection_4);
			nameText = getWidgetFactory2().createText(group,
					Messages.RolesPropertySection_5);
			GridData gridData = new GridData();
			gridData.grabExcessHorizontalSpace = true;
			gridData.grabExcessVerticalSpace = true;
			gridData.horizontalAlignment = SWT.FILL;
			gridData.verticalAlignment = SWT.TOP;
			nameText.setLayoutData(gridData);
			SelectionAndFocusListener nameListener = new SelectionAndFocusListener() {

				@Override
				public void onCommit() {
					// Renames only on a real change. refresh shows "<null>" for an unnamed end, so
					// committing that placeholder unchanged sends nothing. For example, with a
					// null name, the text "<null>" is ignored and the text "A" sends
					// RenameCommand(property, "A").
					if (property != null
							&& nameText.getText().equals(property.getName()) == false
							&& !(property.getName() == null && "<null>".equals(nameText.getText()))) //$NON-NLS-1$
						getHandler().execute(
								new RenameCommand(property, nameText.getText()));
				}

				@Override
				public void onCancel() {
				}
			};
			nameText.addSelectionListener(nameListener);
			nameText.addFocusListener(nameListener);
			// Passing the field lets Escape put the caret at the end of the reverted text.
			nameText.addTraverseListener(new ReturnKeyListener(nameText));

			typeText = getWidgetFactory2().createText(group,
					Messages.RolesPropertySection_6);
			GridData gridData1 = new GridData();
			gridData1.grabExcessHorizontalSpace = true;
			gridData1.grabExcessVerticalSpace = true;
			gridData1.horizontalAlignment = SWT.FILL;
			gridData1.verticalAlignment = SWT.TOP;
			typeText.setLayoutData(gridData1);
			SelectionAndFocusListener typeListener = new SelectionAndFocusListener() {

				// when the new text is valid but content assist is incomplete
				// the typed text is used
				// if the typeText values is also not a valid type (which must
				// be anywhere in the accessible
				// namespace structure of the owning association) then an error
				// is reported
				@Override
				public void onCommit() {
					// The committed text is compared with what refresh would display (the type
					// name, or "<null>"), so leaving the field unedited runs no command.
					String proposal = typeText.getText();
					// do not change anything if the old type matches the new
					// value just entered
					if (proposal.equals(property.getType() != null && property.getType().getName() != null
							? property.getType().getName() : "<null>")) { //$NON-NLS-1$
						return;
					}
					// if content assist returns null the request is to resolve
					// the string as a classifier
					// the resolution is to be solely in the accessible
					// namespace scope of this association so make a direct call
					// to element utils
					Object newType = contentAssist.getProposal(proposal);
					if (newType == null) {
						newType = DiagramUtils.getSharedRegistry().findType(proposal,
								ScopeRequest.forPackage(CastUtils
										.cast(association)));
					}
					// Any earlier error marker is removed first, so at most the latest failure is
					// shown.
					if (hoverDecoration != null) {
						hoverDecoration.dispose();
						hoverDecoration = null;
					}
					// On failure the model is left untouched and a hover message containing the
					// typed text is shown on the field instead.
					if (newType == null || association == null) {
						if (hoverDecoration != null) {
							hoverDecoration.dispose();
						}
						hoverDecoration = new ControlDecoration(typeText,
								SWT.TOP);
						hoverDecoration.show();
						hoverDecoration
						.showHoverText(Messages.RolesPropertySection_7
								+ proposal + "\"."); //$NON-NLS-1$
					} else {
						getHandler().execute(
								new SetTypeCommand(property, (Type) newType));
					}
				}

				@Override
				public void onCancel() {
				}
			};
			typeText.addSelectionListener(typeListener);
			typeText.addFocusListener(typeListener);
			typeText.addTraverseListener(new ReturnKeyListener(typeText));

			multiplicityCombo = getWidgetFactory2().createCCombo(group,
					SWT.BORDER);
			GridData gridData2 = new GridData();
			gridData2.grabExcessHorizontalSpace = true;
			gridData2.grabExcessVerticalSpace = true;
			gridData2.horizontalAlignment = SWT.FILL;
			gridData2.verticalAlignment = SWT.TOP;
			multiplicityCombo.setLayoutData(gridData2);
			// These presets are only suggestions; any typed text is also parsed on commit.
			multiplicityCombo.setItems(new String[] { "0..1", "1..1", "0..*", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"1..*" }); //$NON-NLS-1$
			// With no text given, Escape only reverts the widgets and removes the error marker.
			multiplicityCombo.addTraverseListener(new ReturnKeyListener(null));

			SelectionAndFocusListener multiplicityListener = new SelectionAndFocusListener() {

				@Override
				public void onCommit() {
					// A parse failure is logged and leaves this null, so no command runs. Only a
					// two-element result is used, read as [lower, upper].
					Integer[] newMultiplicity = null;
					try {
						newMultiplicity = MultiplicityParser
								.parse(multiplicityCombo
										.getText());
					} catch (ParseException pe) {
						UmlLabLogger
						.getDefault()
						.logError(
								Messages.RolesPropertySection_9,
								pe);
					}
					// do not set anything if input does not parse correctly to
					// integers
					if (newMultiplicity != null && newMultiplicity.length == 2) {
						// if the current and new values are the same then do
						// nothing
						if (newMultiplicity[0] == property.getLower()
								&& newMultiplicity[1] == property.getUpper())
							return;
						getHandler()
						.execute(
								new SetMultiplicityCommand(
										property,
										newMultiplicity[0],
										newMultiplicity[1]));
					}
				}

				@Override
				public void onCancel() {
				}
			};

			multiplicityCombo.addSelectionListener(multiplicityListener);
			multiplicityCombo.addFocusListener(multiplicityListener);

			// Holds the three mutually exclusive aggregation radio buttons.
			Group aggGroup = getWidgetFactory2().createGroup(this.group,
					Messages.RolesPropertySection_10);
			GridLayout aggLayout = new GridLayout();
			aggLayout.makeColumnsEqualWidth = true;
			aggGroup.setLayout(aggLayout);
			GridData aggGridData = new GridData();
			aggGridData.grabExcessHorizontalSpace = true;
			aggGridData.horizontalAlignment = SWT.FILL;
			aggGridData.verticalAlignment = SWT.FILL;
			aggGroup.setLayoutData(aggGridData);
			noneButton = getWidgetFactory2().createButton(aggGroup,
					Messages.RolesPropertySection_11, SWT.RADIO | SWT.LEFT);
			// Preselected only until refresh applies the end's actual aggregation.
			noneButton.setSelection(true); //default
			noneButton.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// SWT fires a selection event on both the radio button being cleared and the
					// one being chosen. This check lets only the newly chosen button issue a
					// command; the same check appears on the other two.
					if (noneButton.getSelection()) {
						getHandler().execute(
								new SetAggregationCommand(property,
										AggregationKind.NONE_LITERAL));
					}
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			sharedButton = getWidgetFactory2().createButton(aggGroup,
					Messages.RolesPropertySection_12, SWT.RADIO | SWT.LEFT);
			sharedButton.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					if (sharedButton.getSelection()) {
						getHandler().execute(
								new SetAggregationCommand(property,
										AggregationKind.SHARED_LITERAL));
					}
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			compositeButton = getWidgetFactory2().createButton(aggGroup,
					Messages.RolesPropertySection_13,
					SWT.RADIO | SWT.LEFT);
			compositeButton.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					if (compositeButton.getSelection()) {
						getHandler().execute(
								new SetAggregationCommand(property,
										AggregationKind.COMPOSITE_LITERAL));
					}
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			// Spans two cells of the outer grid and lays its checkboxes out in two equal columns.
			Group featuresGroup = getWidgetFactory2().createGroup(this.group,
					Messages.RolesPropertySection_14);
			GridLayout propLayout = new GridLayout(2, true);
			featuresGroup.setLayout(propLayout);
			GridData propGridData = new GridData();
			propGridData.horizontalAlignment = SWT.FILL;
			propGridData.verticalAlignment = SWT.FILL;
			propGridData.grabExcessHorizontalSpace = true;
			propGridData.horizontalSpan = 2;
			featuresGroup.setLayoutData(propGridData);
			derivedButton = getWidgetFactory2().createButton(featuresGroup,
					Messages.RolesPropertySection_20,
					SWT.CHECK);
			derivedButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Checkbox handlers send the new checked state as is, without comparing it
					// with the model first.
					getHandler().execute(
							new SetDerivedCommand(property,
									derivedButton.getSelection()));
				}
			});
			navigableButton = getWidgetFactory2().createButton(featuresGroup,
					Messages.RolesPropertySection_19,
					SWT.CHECK);
			navigableButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// When unchecking, the marker is replaced with null, so it is only passed
					// along when turning navigability on.
					boolean navigable = navigableButton.getSelection();
					getHandler().execute(
							new SetNavigableCommand(property, navigable,
									(navigable) ? navigableMarker : null));
				}
			});

			derivedUnionButton = getWidgetFactory2().createButton(featuresGroup,
					Messages.RolesPropertySection_1, SWT.CHECK);
			derivedUnionButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					getHandler().execute(
							new SetDerivedUnionCommand(property,
									derivedUnionButton.getSelection()));
				}
			});

			readOnlyButton = getWidgetFactory2().createButton(featuresGroup,
					"Read-Only", SWT.CHECK); //$NON-NLS-1$
			readOnlyButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					boolean readOnly = readOnlyButton.getSelection();
					getHandler().execute(
							new SetReadOnlyCommand(property, readOnly));

				}
			});

			orderedButton = getWidgetFactory2().createButton(featuresGroup,
					Messages.RolesPropertySection_17,
					SWT.CHECK | SWT.LEFT);
			orderedButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					getHandler().execute(
							new SetOrderedCommand(property, orderedButton
									.getSelection()));
				}
			});

			uniqueButton = getWidgetFactory2().createButton(featuresGroup,
					Messages.RolesPropertySection_21,
					SWT.CHECK);
			uniqueButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					getHandler().execute(
							new SetUniqueCommand(property, uniqueButton
									.getSelection()));
				}
			});
		}

		/**
		 * Requires both arguments. If either is null, the group is only disabled and the previous
		 * association and property stay in place. Content assist is scoped from the association:
		 * on first creation it is set to case-insensitive matching in option slot 0, and
		 * afterwards only the scope of a ContentProposalProvider is replaced.
		 */
		public void setInput2(Association inputAssociation, Property inputProperty) {
			if (inputAssociation != null && inputProperty != null) {
				this.group.setEnabled(true);
				this.association = inputAssociation;
				this.property = inputProperty;
				this.navigableMarker = inputAssociation
						.getNavigableOwnedEnds().contains(inputProperty) ? true
								: null;
						ScopeRequest refScoper = ScopeRequest
								.of(CastUtils.cast(association));
						if (contentAssist == null) {
							this.contentAssist = TreeViewerFactory.createViewer(
									typeText, refScoper);
							((ContentProposalProvider) contentAssist.getProposalProvider())
							.setOption(0,
									new CaseSensitiveOption(false));
						} else { // update the ref scoper
							IContentProposalProvider provider = contentAssist
									.getProposalProvider();
							if (provider instanceof ContentProposalProvider) {
								((ContentProposalProvider) provider)
								.setScopes(refScoper);
							}
						}
			} else {
				this.group.setEnabled(false);
			}
		}

		/**
		 * Does nothing until setInput2 has supplied a property.
		 */
		public void refresh() {
			if (property != null) {
				nameText.setText((property.getName() != null) ? property
						.getName() : "<null>"); //$NON-NLS-1$
				// Unnamed ends get a blank title rather than a quoted "<null>".
				group.setText((property.getName() != null) ? Messages.RolesPropertySection_23
						+ property.getName() + "\"" //$NON-NLS-1$
						: ""); //$NON-NLS-1$
				if ((property.getType() != null)
						&& (property.getType().getName() != null)) {
					typeText.setText(property.getType().getName());
				} else {
					typeText.setText("<null>"); //$NON-NLS-1$
				}
				// A negative upper bound is shown as "*". For example, lower 0 and upper -1
				// display "0..*", and lower 1 and upper 1 display "1..1".
				multiplicityCombo.setText(property.getLower()
						+ ".." //$NON-NLS-1$
						+ ((property.getUpper() < 0) ? "*" : property.getUpper())); //$NON-NLS-1$
				// Setting a radio button programmatically neither clears its siblings nor fires
				// selection events. So all three are cleared first, and refreshing issues no
				// aggregation commands.
				noneButton.setSelection(false);
				sharedButton.setSelection(false);
				compositeButton.setSelection(false);
				switch (property.getAggregation()) {
				case NONE_LITERAL:
					noneButton.setSelection(true);
					break;
				case SHARED_LITERAL:
					sharedButton.setSelection(true);
					break;
				case COMPOSITE_LITERAL:
					compositeButton.setSelection(true);
					break;
				}
				orderedButton.setSelection(property.isOrdered());
				derivedButton.setSelection(property.isDerived());
				derivedUnionButton.setSelection(property.isDerivedUnion());
				uniqueButton.setSelection(property.isUnique());
				navigableButton.setSelection(property.isNavigable());
				readOnlyButton.setSelection(property.isReadOnly());
			}
		}

		/**
		 * Disabling also hides the whole group, so a panel without an end does not show stale
		 * values.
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

		/**
		 * Reacts only to Escape: it discards the pending edit by refreshing from the model and
		 * removes any error marker.
		 */
		private final class ReturnKeyListener implements TraverseListener {
			private Text text;

			private ReturnKeyListener(Text text) {
				this.text = text;
			}

			@Override
			public void keyTraversed(TraverseEvent e) {
				switch (e.detail) {
				case SWT.TRAVERSE_ESCAPE:
					refresh();
					if (hoverDecoration != null) {
						hoverDecoration.dispose();
					}
					if (text != null) {
						// Places the caret after the last character of the restored text.
						text.setSelection(text.getCharCount());
					}
				}
			}
		}

	}

	/**
	 * Route every panel command takes to execution, which lets a panel run without a section.
	 */
	abstract public static class EndHandler {

		public abstract void execute(UmlCommand command2);
	}

	/**
	 * Sends panel commands into the section's own executeCommand.
	 */
	private class SectionEndHandler extends EndHandler {
		@Override
		public void execute(UmlCommand command2) {
			executeCommand(command2);
		}
	}

	/**
	 * Fallback for panels with no handler; every command is dropped.
	 */
	public static class NoOpEndHandler extends EndHandler {
		@Override
		public void execute(UmlCommand command2) {

		}
	}

	/**
	 * Builds both panels in a two-column composite, each with its own forwarding handler, and
	 * builds their controls right away so that setInput can use them.
	 */
	@Override
	public void createControls(Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite composite = getWidgetFactory().createComposite(parent);
		composite.setLayout(new GridLayout(2, true));
		this.firstPanel = new EndPanel(composite,
				getWidgetFactory(), new SectionEndHandler());
		firstPanel.buildControls();
		this.secondPanel = new EndPanel(composite,
				getWidgetFactory(), new SectionEndHandler());
		secondPanel.buildControls();
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		collectElements(selection, Association.class,
				Element.class);
		if (selectedElements.isEmpty()) {
			return;
		} else {
			// Only the first selected element is shown.
			Association association = (Association) selectedElements.get(0);
			final List<Property> ends = association.getMemberEnds();
			// The default branch covers two or more ends, and only the first two are shown. With
			// one end, the second panel is hidden. With none, both are hidden but keep their
			// earlier inputs. Re-enabling before setInput2 restores a panel hidden by an earlier
			// selection.
			switch (ends.size()) {
			default: {
				firstPanel.setEnabled(true); // re-enable the first panel if
				// previously disabled
				secondPanel.setEnabled(true); // re-enable the second panel if
				// previously disabled
				firstPanel.setInput2(association, ends.get(0));
				secondPanel.setInput2(association, ends.get(1));
			}
			break;
			case 1: {
				firstPanel.setEnabled(true); // re-enable the first panel if
				// previously disabled
				secondPanel.setEnabled(false);
				firstPanel.setInput2(association, ends.get(0));
				UmlLabLogger
				.getDefault()
				.logWarning("Association has only one member end to use as input for the \"Properties\" Tab: %s", //$NON-NLS-1$
						new IllegalStateException(),
						new Object[] { association.getName() });
			}
			break;
			case 0: {
				firstPanel.setEnabled(false);
				secondPanel.setEnabled(false);
				UmlLabLogger
				.getDefault()
				.logWarning("Association does not have member ends to use as input for the \"Properties\" Tab: %s", //$NON-NLS-1$
						new IllegalStateException(),
						new Object[] { association.getName() });
			}
			}
		}
	}

	/**
	 * Hidden panels are refreshed too, from whatever end they last received.
	 */
	@Override
	public void refresh() {
		firstPanel.refresh();
		secondPanel.refresh();
	}
}
