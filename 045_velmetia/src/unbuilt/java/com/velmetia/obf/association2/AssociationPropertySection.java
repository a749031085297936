/*
 * Shows the two member ends of a selected UML association side by side, each in its own group.
 * Each group has read-only lists of subsetted and redefined properties, buttons that open a dialog
 * to replace those lists, and a two-column qualifier table whose cells open an editor on
 * double-click. setInput takes the first association in the selection and gives its first and
 * second member ends to the two end sections. refresh then rebuilds each section's widgets from
 * its property, and every model change is passed as a command to the section's executeCommand.
 * createControls must run before setInput or refresh, because it creates the end sections they
 * use.
 */
package com.velmetia.obf.association2;

import com.velmetia.obf.commands.CommandOptions;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.commands.ListCommands;
import com.velmetia.obf.commands.SubsetCommands;
import com.velmetia.obf.commands.TypeCommands;
import com.velmetia.obf.proposals.ElementProposalAdapter;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.proposals.ContentProposalProvider;
import com.velmetia.obf.proposals.ProposalOptions;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.obf.sections.ElementLabelProvider;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.obf.textedit.NameCommands;
import com.velmetia.obf.umlutil.CastUtils;
import com.velmetia.obf.assist.TreeViewerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.ui.celleditor.FeatureEditorDialog;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;

public class AssociationPropertySection extends
		ElementPropertySection<Association> {

	/**
	 * Edits member end 0 of the association.
	 */
	private EndSection firstEndSection;

	/**
	 * Edits member end 1 of the association, if the association has one.
	 */
	private EndSection secondEndSection;

	/**
	 * Button listener that replaces the redefined properties of one end; subclasses supply the
	 * property, the dialog shell and how the command is run.
	 */
	public static abstract class RedefinedPropertiesAction implements
			SelectionListener {
		protected abstract Property getProperty();

		protected abstract Shell getShell();

		protected abstract void execute(UmlCommand command);

		@SuppressWarnings("unchecked")
		public void widgetSelected(SelectionEvent e) {
			// A null property means setInput never assigned this end, so the click is logged and
			// ignored rather than opening a dialog on nothing.
			if(getProperty() == null) {
				UmlLabLogger.getInstance().log(
						Messages.AssociationQualifiersPropertySection_0,
						new NullPointerException());
				
				return;
			}
			
			FeatureEditorDialog dialog;
			List r = new ArrayList();

			// The choices are every Property among all elements owned by the end's namespace; with
			// no namespace the list stays empty and the dialog offers no choices.
			if (CastUtils.getNamespace(getProperty()) != null) {
				for (Iterator i = CastUtils.getNamespace(getProperty())
						.allOwnedElements().iterator(); i.hasNext();) {
					Element candidate = (Element) i.next();

					if (candidate instanceof Property) {
						r.add((Property) candidate);
					}
				}
			}

			dialog = new FeatureEditorDialog(getShell(),
					new ElementLabelProvider(), getProperty(),
					UMLPackage.Literals.PROPERTY, getProperty().getRedefinedProperties(),
					Messages.AssociationQualifiersPropertySection_1, r,
					false, true);

			// Cancel or a null result leaves the model untouched.
			if (dialog.open() == Dialog.OK && dialog.getResult() != null) {
				List selected = new ArrayList();

				// Results that are not Property instances are dropped before the command is built.
				for(Object o : dialog.getResult()) {
					if(o instanceof Property) {
						selected.add((Property)o);
					}
				}
				
				// SET mode passes the filtered selection as the new contents of the
				// redefined-properties list.
				execute(new ListCommands.SetListCommand(
						CommandOptions.Mode.SET, getProperty().getRedefinedProperties(),
								(Element[]) selected.toArray(new Property[selected.size()])));
			}

		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	/**
	 * Same flow as RedefinedPropertiesAction, but for subsetted properties, using a command that
	 * takes the end property itself.
	 */
	public static abstract class SubsettedPropertiesAction implements
			SelectionListener {
		protected abstract Shell getShell();

		protected abstract Property getProperty();

		protected abstract void execute(UmlCommand command);

		@SuppressWarnings("unchecked")
		public void widgetSelected(SelectionEvent e) {
			if(getProperty() == null) {
				UmlLabLogger.getInstance().log(
						Messages.AssociationQualifiersPropertySection_2,
						new NullPointerException());
				
				return;
			}
			
			FeatureEditorDialog dialog;
			List r = new ArrayList();

			if (CastUtils.getNamespace(getProperty()) != null) {
				for (Iterator i = CastUtils.getNamespace(getProperty())
						.allOwnedElements().iterator(); i.hasNext();) {
					Element candidate = (Element) i.next();

					if (candidate instanceof Property) {
						r.add((Property) candidate);
					}
				}
			}

			dialog = new FeatureEditorDialog(getShell(),
					new ElementLabelProvider(), getProperty(),
					UMLPackage.Literals.PROPERTY,
					getProperty().getSubsettedProperties(),
					Messages.AssociationQualifiersPropertySection_3, r,
					false, true);

			if (dialog.open() == Dialog.OK && dialog.getResult() != null) {
				List selected = new ArrayList();
				
				for(Object o : dialog.getResult()) {
					if(o instanceof Property) {
						selected.add((Property)o);
					}
				}
				// Sends the filtered dialog result as the new subsetted properties, in SET mode.
				execute(new SubsetCommands.SetSubsettedPropertiesCommand(
						getProperty(), CommandOptions.Mode.SET,
								(Property[]) selected.toArray(new Property[selected.size()])));
				
			}

		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}

	}

	/**
	 * Double-click handler for a qualifier table: it finds the cell under the pointer and overlays
	 * a Text editor on it. That editor has content assist, and a CellEditorListener turns its text
	 * into a rename or set-type command on the qualifier.
	 */
	public static abstract class QualifiersTableListener implements Listener {

		/**
		 * Column indices match the order the columns are created in createContents: name first,
		 * then type.
		 */
		private static final int NAME_COLUMN = 0;

		private static final int TYPE_COLUMN = 1;

		private final Table table;

		private final TableEditor tableEditor;
		
		/**
		 * Copied into each new CellEditorListener; when true, the edited cell shows the new value
		 * right after the command runs instead of waiting for refresh.
		 */
		private boolean updateItemText = false;
		
		/**
		 * Replaced each time an editor opens; the cell listener reads it to ignore events while
		 * its popup is open and to map the typed text to a proposed element.
		 */
		private ElementProposalAdapter contentAssist;
		
		/**
		 * Handles the events of one open cell editor, bound to its row, column and Text.
		 */
		private final class CellEditorListener implements Listener {
			private final TableItem item;
			private final int column;
			private final Text text;
			private boolean updateItemText = false;

			private CellEditorListener(TableItem item, int column, Text text) {
				this.item = item;
				this.column = column;
				this.text = text;
			}

			public void setUpdateItemText(boolean updateItemText) {
				this.updateItemText = updateItemText;
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
			 */
			public void handleEvent(final Event event) {
				// While the popup is open, Return and focus changes belong to the popup; handling
				// them here would apply or close the edit too early.
				if((contentAssist != null) && contentAssist.isProposalPopupOpen()) {
					// ignore events while content assist popup is open
					return;
				}
				
				switch (event.type) {
				// Enter in the Text applies the edit, closes the editor and cancels the event.
				case SWT.DefaultSelection:
					applyEdit(item, column, text.getText());
					text.dispose();
					event.doit = false;
					table.select(table.indexOf(item));
					break;
				// Losing focus closes the editor without applying the typed text.
				case SWT.FocusOut:
					text.dispose();
					break;
				case SWT.Traverse:
					// Escape and Tab close without applying, Return applies, and any other
					// traversal returns early so the editor stays open.
					switch (event.detail) {
					case SWT.TRAVERSE_ESCAPE:
					case SWT.TRAVERSE_TAB_PREVIOUS:
					case SWT.TRAVERSE_TAB_NEXT:
						// close the editor without applying the edit
						break;
					case SWT.TRAVERSE_RETURN:
						applyEdit(item, column, text.getText());
						break;
					default:
						return;
					}
					text.dispose();
					// Cancelling the traversal keeps it from also acting on the table, and the
					// edited row is selected again.
					event.doit = false;
					table.select(table.indexOf(item));
					break;
				default:
					break;
				}
			}

			/**
			 * Builds one command for the edited column from the qualifier stored as the row's data
			 * in refresh.
			 */
			private void applyEdit(TableItem item, int column, String newText) {
				String modelText = null;
				UmlCommand command = null;
				Property property = (Property)item.getData();
				
				if (property != null) {
					switch (column) {
					case NAME_COLUMN:
						command = new NameCommands.RenameCommand(property,
								newText);
						modelText = newText;
						break;
					case TYPE_COLUMN:
						Type type = null;
						
						// prefer the element picked via content assist, else resolve the typed name
						if (contentAssist != null) {
							// Both the lookup and the fallback below resolve the typed text.
							NamedElement element = contentAssist.getProposal(newText);
							
							if(element != null && element instanceof Type) {
								type = (Type)element;
							}
						}
						if(type == null) {
							// Fallback: resolves the typed name through the shared registry,
							// scoped to the namespace of the end property that owns the qualifier,
							// not of the qualifier itself.
							type = DiagramUtils.getSharedRegistry().resolveType(newText, null, ScopeRequest.forPackage(CastUtils.getNamespace(getProperty())));
						}
						// An unresolvable name is logged with the typed text and no command runs,
						// so the cell keeps its old value.
						if(type == null) {
							UmlLabLogger.getInstance().log(
									Messages.AssociationQualifiersPropertySection_4,
									new RuntimeException(), newText);
							
							return;
						}
						
						command = new TypeCommands.SetTypeCommand(property, type);
						// The cell shows the resolved type's own name, which can differ from what
						// was typed.
						modelText = type.getName();
						break;
					}

					// A column other than name or type leaves command null and only logs a
					// warning.
					if (command != null) {
						execute(command);
						if (updateItemText && modelText != null) {
							switch (column) {
							case NAME_COLUMN:
								item.setText(NAME_COLUMN, modelText);
								break;
							case TYPE_COLUMN:
								item.setText(TYPE_COLUMN, modelText);
								break;
							default:
								break;
							}
						}
					} else {
						UmlLabLogger
								.getDefault()
								.logWarning(Messages.AssociationQualifiersPropertySection_5, null);
					}
				} else {
					// A row without a qualifier as its data is logged as an error and nothing
					// changes.
					UmlLabLogger
							.getDefault()
							.logError(
									Messages.AssociationQualifiersPropertySection_6,
									new RuntimeException());	
				}
			}
		}

		/**
		 * One TableEditor is reused for every edit in this table, so at most one cell editor is
		 * shown at a time.
		 */
		public QualifiersTableListener(Table table, TableEditor tableEditor) {
			this.table = table;
			this.tableEditor = tableEditor;
		}
		
		public void setUpdateItemText(boolean updateItemText) {
			this.updateItemText = updateItemText;
		}

		/**
		 * Returns the parent Property
		 */
		public abstract Property getProperty();

		public abstract void execute(UmlCommand command);

		@SuppressWarnings("unchecked")
		public void handleEvent(final Event event) {
			// Closes any editor still open from an earlier double-click before opening a new one.
			if (tableEditor.getEditor() != null) {
				tableEditor.getEditor().dispose();
			}

			// Hit-test: walk the rows from the top visible index and check each cell's bounds
			// against the click point. For example, with top index 3 and a click on column 1 of
			// row 5, rows 3 and 4 miss, row 5 column 0 misses, and column 1 hits.
			Rectangle clientArea = table.getClientArea();
			Point pt = new Point(event.x, event.y);
			int indexTop = table.getTopIndex();
			int index = indexTop;
			while (index < table.getItemCount()) {
				boolean visible = false;
				final TableItem item = table.getItem(index);
				for (int column = 0; column < table.getColumnCount(); column++) {
					Rectangle rect = item.getBounds(column);
					if (rect.contains(pt)) {
						table.select(index);
						
						final int columnIndex = column;
						// The Text is a child of the table so that the TableEditor can lay it over
						// the cell.
						final Text text = new Text(table, SWT.NONE);

						tableEditor.setEditor(text, item, columnIndex);
						
						text.setText(item.getText(columnIndex));
						
						// Content assist is set up before the listener exists, so the first event
						// already sees the current contentAssist.
						installContentAssist(text);

						CellEditorListener listener = new CellEditorListener(
								item, columnIndex, text);
						
						listener.setUpdateItemText(updateItemText);

						text.addListener(SWT.DefaultSelection, listener);
						text.addListener(SWT.Traverse, listener);
						text.addListener(SWT.FocusOut, listener);

						text.selectAll();
						text.setFocus();
						// Only the first hit opens an editor.
						return;
					}
					if (!visible && rect.intersects(clientArea)) {
						visible = true;
					}
				}
				// A row with no cell inside the client area lies below the visible area, and so do
				// all later rows, so the search stops there.
				if (!visible)
					return;
				index++;
			}
		}
		
		/**
		 * Creates a proposal viewer on the Text, scoped to the end property's namespace, keeps its
		 * keys from reaching other listeners and sets the provider to case-insensitive matching.
		 */
		private void installContentAssist(Text text) {
			contentAssist = 
				TreeViewerFactory.createViewer(
						text, 
						ScopeRequest.forPackage(CastUtils.getNamespace(getProperty())));
			contentAssist.setPropagateKeys(false);
			((ContentProposalProvider)contentAssist.getProposalProvider()).setOption(
					Integer.valueOf(0), 
					new ProposalOptions.CaseSensitiveOption(false));
		}

	}

	/**
	 * Widgets for one member end. Its listeners are created once and read the property field each
	 * time they run, so they follow later setProperty calls.
	 */
	private class EndSection {

		public Property property;

		private Group group;

		private Table qualifiersTable;

		private Text redefinedText;

		private Button redefineButton;

		private Text subsettedText;

		private Button subsetButton;

		private Button setStringTypeButton;

		private Button moveUpButton;

		private Button deleteButton;

		private Button moveDownButton;

		public void createContents(Composite parent) {
			// Three-column grid: the subset/redefine row spans all three columns, the table takes
			// two, and the button block takes the third.
			group = getWidgetFactory().createGroup(parent, "");
			group.setLayout(new GridLayout(3, false));

			final Composite redefineComposite = getWidgetFactory()
					.createComposite(group);

			GridLayout grid = new GridLayout(2, false);

			grid.marginHeight = 0;
			grid.marginWidth = 0;
			redefineComposite.setLayout(grid);
			GridData data = new GridData();

			data.horizontalSpan = 3;
			data.horizontalAlignment = SWT.FILL;
			redefineComposite.setLayoutData(data);

			subsetButton = getWidgetFactory().createButton(
					redefineComposite,
					Messages.AssociationQualifiersPropertySection_8,
					SWT.PUSH);

			data = new GridData();
			data.grabExcessHorizontalSpace = false;
			data.horizontalAlignment = SWT.FILL;
			subsetButton.setLayoutData(data);

			// The anonymous subclasses read the enclosing property field each time they run, not a
			// copy taken at creation.
			subsetButton.addSelectionListener(new SubsettedPropertiesAction() {

				protected Shell getShell() {
					return getPart().getSite().getShell();
				}

				protected Property getProperty() {
					return property;
				}

				protected void execute(UmlCommand command) {
					AssociationPropertySection.this.executeCommand(command);
				}
			});

			subsettedText = getWidgetFactory().createText(redefineComposite,
					"");
			subsettedText.setEditable(false);
			data = new GridData();
			data.grabExcessHorizontalSpace = true;
			data.horizontalAlignment = SWT.FILL;

			subsettedText.setLayoutData(data);

			redefineButton = getWidgetFactory().createButton(
					redefineComposite,
					Messages.AssociationQualifiersPropertySection_10,
					SWT.PUSH);

			data = new GridData();
			data.grabExcessHorizontalSpace = false;
			data.horizontalAlignment = SWT.LEFT;
			redefineButton.setLayoutData(data);

			redefineButton.addSelectionListener(new RedefinedPropertiesAction() {

				protected Shell getShell() {
					return getPart().getSite().getShell();
				}

				protected Property getProperty() {
					return property;
				}

				protected void execute(UmlCommand command) {
					AssociationPropertySection.this.executeCommand(command);
				}
			});

			redefinedText = getWidgetFactory().createText(redefineComposite,
					"");
			redefinedText.setEditable(false);
			data = new GridData();
			data.grabExcessHorizontalSpace = true;
			data.horizontalAlignment = SWT.FILL;

			redefinedText.setLayoutData(data);

			// Single selection, so the move and delete buttons act on the first selected row only.
			qualifiersTable = getWidgetFactory().createTable(group,
					SWT.SINGLE | SWT.FULL_SELECTION);
			qualifiersTable.setHeaderVisible(true);
			data = new GridData();
			data.horizontalSpan = 2;
			data.minimumHeight = 70;
			qualifiersTable.setLayoutData(data);
			// grabHorizontal stretches the cell editor to the full cell width.
			final TableEditor tableEditor = new TableEditor(qualifiersTable);
			tableEditor.horizontalAlignment = SWT.LEFT;
			tableEditor.grabHorizontal = true;
			// updateItemText is left false here, so edited cells show new values only after
			// refresh.
			qualifiersTable
					.addListener(SWT.MouseDoubleClick, new QualifiersTableListener(
							qualifiersTable, tableEditor) {

						public Property getProperty() {
							return property;
						}

						public void execute(UmlCommand command) {
							AssociationPropertySection.this.executeCommand(command);
						}
					});

			TableColumn nameColumn = new TableColumn(qualifiersTable, SWT.NONE);
			nameColumn.setWidth(100);
			nameColumn.setText(Messages.AssociationQualifiersPropertySection_12);

			TableColumn typeColumn = new TableColumn(qualifiersTable, SWT.NONE);
			typeColumn.setWidth(150);
			typeColumn.setText(Messages.AssociationQualifiersPropertySection_13);

			Composite qualifierButtonsComposite = getWidgetFactory()
					.createComposite(group);
			grid = new GridLayout(2, true);
			grid.marginHeight = 0;
			grid.marginWidth = 0;
			qualifierButtonsComposite.setLayout(grid);

			data = new GridData();
			data.verticalAlignment = SWT.TOP;
			qualifierButtonsComposite.setLayoutData(data);

			setStringTypeButton = getWidgetFactory().createButton(
					qualifierButtonsComposite,
					Messages.AssociationQualifiersPropertySection_14,
					SWT.PUSH);
			data = new GridData();
			data.grabExcessHorizontalSpace = true;
			data.horizontalAlignment = SWT.FILL;
			setStringTypeButton.setLayoutData(data);

			// Resolves the String primitive type in the end's namespace and runs a qualifier
			// set-type command on the end property, not on a selected row.
			setStringTypeButton.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					Type type = DiagramUtils.getSharedRegistry().resolveType("UMLPrimitiveTypes::String", null, ScopeRequest.forPackage(CastUtils.getNamespace(property)));
					
					executeCommand(new com.velmetia.obf.creation.QualifierCommands.SetTypeCommand(
									property, Messages.AssociationQualifiersPropertySection_15, type));
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}

			});

			moveUpButton = getWidgetFactory().createButton(
					qualifierButtonsComposite,
					Messages.AssociationQualifiersPropertySection_16,
					SWT.PUSH);
			data = new GridData();
			data.grabExcessHorizontalSpace = true;
			data.horizontalAlignment = SWT.FILL;
			moveUpButton.setLayoutData(data);
			moveUpButton.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					TableItem[] selection;
					Property p = null;

					// With no row selected, or a row without data, the button does nothing.
					if ((selection = qualifiersTable.getSelection()).length != 0) {
						p = (Property) selection[0].getData();
					}
					if (p != null) {
						// Offset -1 for the up button; the down button passes 1.
						executeCommand(new com.velmetia.obf.ordering.MoveCommands.MoveQualifierCommand(
								property, p, -1));
					}
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}

			});

			deleteButton = getWidgetFactory().createButton(
					qualifierButtonsComposite,
					Messages.AssociationQualifiersPropertySection_17,
					SWT.PUSH);

			data = new GridData();
			data.grabExcessHorizontalSpace = true;
			data.horizontalAlignment = SWT.FILL;
			
			deleteButton.setLayoutData(data);

			deleteButton.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					TableItem[] selection;
					Property p = null;

					if ((selection = qualifiersTable.getSelection()).length != 0) {
						p = (Property) selection[0].getData();
					}
					if (p != null) {
						// Deletes only the selected qualifier, passed as a single-element array.
						executeCommand(new com.velmetia.obf.delete.DeleteCommand(
								new EObject[] { p }));
					}
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});


			moveDownButton = getWidgetFactory().createButton(
					qualifierButtonsComposite,
					Messages.AssociationQualifiersPropertySection_19,
					SWT.PUSH);

			data = new GridData();
			data.grabExcessHorizontalSpace = true;
			data.horizontalAlignment = SWT.FILL;
			
			moveDownButton.setLayoutData(data);
			moveDownButton.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					TableItem[] selection;
					Property p = null;

					if ((selection = qualifiersTable.getSelection()).length != 0) {
						p = (Property) selection[0].getData();
					}
					if (p != null) {
						executeCommand(new com.velmetia.obf.ordering.MoveCommands.MoveQualifierCommand(
								property, p, 1));
					}
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		}

		public void setProperty(Property property) {
			this.property = property;
		}

		/**
		 * With no property assigned, the widgets keep whatever they showed before.
		 */
		public void refresh() {
			if (property != null) {
				group
						.setText(new StringBuilder(
								Messages.AssociationQualifiersPropertySection_20)
								.append(property.getName()).append("\"")
								.toString());

				// Joins names with ", " inserted only before the second and later names; for
				// subsets named a and b the text is "a, b", and an empty list gives an empty text.
				StringBuffer buf = new StringBuffer();
				boolean comma = false;

				for (Iterator i = property.getSubsettedProperties().iterator(); i
						.hasNext();) {
					Property p = (Property) i.next();

					if (comma) {
						buf.append(", ");
					}

					comma = true;
					buf.append(p.getName());
				}

				subsettedText.setText(buf.toString());

				buf = new StringBuffer();
				comma = false;

				for (Iterator i = property.getRedefinedProperties().iterator(); i
						.hasNext();) {
					Property p = (Property) i.next();

					if (comma) {
						buf.append(", ");
					}

					comma = true;
					buf.append(p.getName());
				}

				redefinedText.setText(buf.toString());

				// Rows are rebuilt from scratch; each row stores its qualifier as data for the
				// editor and buttons, and an untyped qualifier shows an empty type cell.
				qualifiersTable.removeAll();

				for (Iterator i = property.getQualifiers().iterator(); i
						.hasNext();) {
					Property p = (Property) i.next();
					TableItem item = new TableItem(qualifiersTable, SWT.NONE);

					item.setData(p);
					item.setText(new String[] {
							p.getName(),
							p.getType() != null ? p.getType().getName() : "" });
				}
			}
		}
	}

	/**
	 * Lays out two equal-width columns, one EndSection per member end.
	 */
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite main = getWidgetFactory().createComposite(parent);

		main.setLayout(new GridLayout(2, true));

		firstEndSection = new EndSection();

		firstEndSection.createContents(main);

		secondEndSection = new EndSection();

		secondEndSection.createContents(main);
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		
		// Fills elements with the Association instances in the selection; the assertion requires
		// at least one.
		collectElements(selection, Association.class, Element.class);

		Assert.isTrue(!elements.isEmpty());

		// Only the first two member ends are shown; an end that is missing leaves that section's
		// property unchanged.
		List members = elements.get(0).getMemberEnds();

		if(members.size() > 0) {
			firstEndSection.setProperty((Property)members.get(0));
		}

		if(members.size() > 1) {
			secondEndSection.setProperty((Property)members.get(1));
		}
	}

	/**
	 * Each end section rebuilds its own widgets from its property.
	 */
	@Override
	public void refresh() {
		firstEndSection.refresh();
		secondEndSection.refresh();
	}

}
