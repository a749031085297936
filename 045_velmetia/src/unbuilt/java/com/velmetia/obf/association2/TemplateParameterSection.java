/*
 * Shows the owned parameters of a UML template signature in a tabbed property section and lets the
 * user edit them. setInput takes the signature from the selection; resolveElement maps a selected
 * template parameter to its signature. refresh rebuilds one row per classifier template parameter
 * whose parametered element is a classifier, showing the name and the constraining classifiers.
 * The add, delete, move-up and move-down buttons each run a UmlCommand on the signature's owned
 * parameter list, and selectedParameter carries the row to reselect into the next refresh.
 * Selecting a row puts a button in the third column that edits the constraining classifiers, and
 * double-clicking the name cell opens an inline text editor that renames the element; both share
 * the single TableEditor, which holds one cell widget at a time.
 */
package com.velmetia.obf.association2;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.commands.Features;
import com.velmetia.obf.commands.SetFeatureCommand;
import com.velmetia.obf.commands.RenameCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.properties.ElementLabelProvider;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.obf.search.ElementSearch;
import com.velmetia.obf.util.CastUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.edit.ui.celleditor.FeatureEditorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ClassifierTemplateParameter;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

public class TemplateParameterSection extends ElementPropertySection<TemplateSignature> {
	/**
	 * Set by setInput; refresh does nothing while it is null, and every button command edits this
	 * signature's owned parameters.
	 */
	private TemplateSignature signature;

	/**
	 * Row to reselect on the next refresh, matched by identity against row data; refresh clears it
	 * after one use.
	 */
	private TemplateParameter selectedParameter;

	private CLabel label;
	private Table table;
	/**
	 * Shared by the per-row constraints button and the inline name editor, so code that installs
	 * or changes rows disposes its current widget first.
	 */
	private TableEditor tableEditor;
	private Button addButton;
	private Button deleteButton;
	private Button moveUpButton;
	private Button moveDownButton;

	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		final TabbedPropertySheetWidgetFactory widgetFactory = getWidgetFactory();
		Composite composite = widgetFactory.createFlatFormComposite(parent);

		label = widgetFactory.createCLabel(composite, Messages.TemplateParameterPropertySection_1
				+ ":", SWT.NONE);
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.top = new FormAttachment(0, 4);
		label.setLayoutData(data);

		table = widgetFactory.createTable(composite, SWT.SINGLE | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);

		FormData formData = new FormData();
		// The fixed 85-pixel left offset leaves room for the label, and the top is aligned with
		// the label's top.
		formData.left = new FormAttachment(0, 85);
		formData.top = new FormAttachment(label, 0, SWT.TOP);
		table.setLayoutData(formData);

		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText(Messages.TemplateParameterPropertySection_2);
		column.setWidth(70);
		column = new TableColumn(table, SWT.LEFT);
		column.setText(Messages.TemplateParameterPropertySection_3);
		column.setWidth(250);
		// Unlabeled third column that hosts the per-row button attached at column index 2 in the
		// selection listener.
		column = new TableColumn(table, SWT.LEFT);
		column.setText("");
		column.setWidth(60);

		tableEditor = new TableEditor(table);
		tableEditor.horizontalAlignment = SWT.LEFT;
		// Makes the editor widget fill the cell width.
		tableEditor.grabHorizontal = true;

		table.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				// Disposing the previous button keeps only one button in the table, because each
				// row selection creates a new one.
				TableEditor editor = tableEditor;
				if (editor.getEditor() != null) {
					editor.getEditor().dispose();
				}

				Button next = new Button(table, SWT.PUSH);
				next.setText(Messages.TemplateParameterPropertySection_5);

				next.addSelectionListener(new ConstrainingClassifiersListener());

				editor.minimumWidth = next.getSize().x;
				editor.horizontalAlignment = SWT.LEFT;
				// Attaches the new button to the selected row in the third, unlabeled column.
				editor.setEditor(next, (TableItem) event.item, 2);
			}

			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
		// Double-clicks go to TableClickListener, which opens the inline name editor.
		table.addListener(SWT.MouseDoubleClick, new TableClickListener(table, tableEditor));

		addButton = widgetFactory.createButton(composite, Messages.TemplateParameterPropertySection_6,
				SWT.PUSH);

		addButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(final SelectionEvent event) {
				UmlCommand command = new UmlCommand(Messages.TemplateParameterPropertySection_7,
						null) {
					@Override
					protected IStatus doExecute(final IProgressMonitor progressMonitor,
							final IAdaptable adaptable) {
						// The new class is named with a message prefix plus the row count plus
						// one; with two rows shown the suffix is 3.
						org.eclipse.uml2.uml.Class klass = UMLFactory.eINSTANCE.createClass();
						klass.setName(Messages.TemplateParameterPropertySection_8
								+ (table.getItemCount() + 1));

						// Created as a classifier template parameter owning a class, so refresh
						// shows it, since only that kind with a classifier element gets a row.
						TemplateParameter param = signature
								.createOwnedParameter(UMLPackage.eINSTANCE
										.getClassifierTemplateParameter());
						param.setOwnedParameteredElement(klass);

						signature.getOwnedParameters().add(param);
						// Makes refresh select the new row.
						selectedParameter = param;

						if (tableEditor.getEditor() != null) {
							tableEditor.getEditor().dispose();
						}
						// Resizes the table to its rows and columns.
						table.pack(true);

						return Status.OK_STATUS;
					}
				};
				executeOperation(command);
			}

			public final void widgetDefaultSelected(final SelectionEvent event) {
			}
		});

		FormData formData1 = new FormData();
		formData1.top = new FormAttachment(label, 0, SWT.TOP);
		formData1.left = new FormAttachment(table, 5, SWT.RIGHT);
		formData1.width = 60;

		addButton.setLayoutData(formData1);

		deleteButton = widgetFactory.createButton(composite, Messages.TemplateParameterPropertySection_9,
				SWT.PUSH);
		deleteButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// With no row selected there is nothing to delete and no command runs.
				if (table.getSelectionCount() == 0) {
					return;
				}
				UmlCommand command;
				command = new UmlCommand(Messages.TemplateParameterPropertySection_10,
						null) {
					@Override
					protected IStatus doExecute(final IProgressMonitor progressMonitor,
							final IAdaptable adaptable) {
						// The row data is the template parameter, read when the command executes;
						// destroy removes it from the model.
						Element element = (Element) table.getSelection()[0].getData();
						element.destroy();

						if (tableEditor.getEditor() != null) {
							tableEditor.getEditor().dispose();
						}

						return Status.OK_STATUS;
					}
				};
				executeOperation(command);
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent event) {
			}
		});
		// Delete sits under add; move-up sits right of add and move-down right of delete, forming
		// a 2x2 grid of 60-pixel buttons.
		FormData formData2 = new FormData();
		formData2.top = new FormAttachment(addButton);
		formData2.left = new FormAttachment(table, 5);
		formData2.width = 60;
		deleteButton.setLayoutData(formData2);

		moveUpButton = widgetFactory.createButton(composite, Messages.TemplateParameterPropertySection_11,
				SWT.PUSH);
		moveUpButton.addSelectionListener(new SelectionListener() {
			public final void widgetDefaultSelected(final SelectionEvent event) {
			}

			public void widgetSelected(final SelectionEvent event) {
				// The first row cannot move up; with no selection the index is -1, which passes
				// here and is stopped by the check below.
				if (table.getSelectionIndex() == 0) {
					return;
				}

				// Captured as final so the command can read the selected row when it executes.
				final TableItem[] selectedItems = table.getSelection();
				if (selectedItems == null || selectedItems.length == 0 || selectedItems[0] == null) {
					return;
				}

				UmlCommand command = new UmlCommand(Messages.TemplateParameterPropertySection_12,
						null) {
					@Override
					protected IStatus doExecute(final IProgressMonitor progressMonitor,
							final IAdaptable adaptable) {
						// Works on the model list, not table indexes, because rows skip parameters
						// that refresh does not show.
						List<TemplateParameter> orig = signature.getOwnedParameters();
						TemplateParameter parameter = (TemplateParameter) selectedItems[0].getData();
						int index = orig.indexOf(parameter);

						// Removing then reinserting at index - 1 swaps with the predecessor; a
						// parameter at index 2 goes back in at 1.
						orig.remove(parameter);
						orig.add(index - 1, parameter);

						if (tableEditor.getEditor() != null) {
							tableEditor.getEditor().dispose();
						}

						return Status.OK_STATUS;
					}
				};
				executeOperation(command);

				// Recorded so a later refresh reselects the moved row.
				selectedParameter = (TemplateParameter) selectedItems[0].getData();
			}
		});
		FormData formData3 = new FormData();
		formData3.top = new FormAttachment(addButton, 0, SWT.TOP);
		formData3.left = new FormAttachment(addButton);
		formData3.width = 60;
		moveUpButton.setLayoutData(formData3);

		moveDownButton = widgetFactory.createButton(composite, Messages.TemplateParameterPropertySection_13,
				SWT.PUSH);
		moveDownButton.addSelectionListener(new SelectionListener() {
			public final void widgetDefaultSelected(final SelectionEvent event) {
			}

			public void widgetSelected(final SelectionEvent event) {
				// The last row cannot move down; with an empty table both sides are -1, so the
				// click is ignored.
				if (table.getSelectionIndex() == table.getItemCount() - 1) {
					return;
				}

				final TableItem[] selectedItems = table.getSelection();
				if (selectedItems == null || selectedItems.length == 0 || selectedItems[0] == null) {
					return;
				}

				UmlCommand command = new UmlCommand(Messages.TemplateParameterPropertySection_14,
						null) {
					@Override
					protected IStatus doExecute(final IProgressMonitor progressMonitor,
							final IAdaptable adaptable) {
						List<TemplateParameter> orig = signature.getOwnedParameters();
						TemplateParameter parameter = (TemplateParameter) selectedItems[0].getData();
						int index = orig.indexOf(parameter);

						orig.remove(parameter);
						// The removal shrank the list by one, so index + 1 may equal the size.
						// With three parameters, moving index 1 leaves size 2, 2 >= 2, so it is
						// appended last; moving index 0 gives 1 < 2 and it is inserted at 1.
						if (index + 1 >= orig.size()) {
							orig.add(orig.size(), parameter);
						} else {
							orig.add(index + 1, parameter);
						}

						if (tableEditor.getEditor() != null) {
							tableEditor.getEditor().dispose();
						}

						return Status.OK_STATUS;
					}
				};
				executeOperation(command);

				selectedParameter = (TemplateParameter) selectedItems[0].getData();
			}
		});
		FormData formData4 = new FormData();
		formData4.top = new FormAttachment(deleteButton, 0, SWT.TOP);
		formData4.left = new FormAttachment(deleteButton);
		formData4.width = 60;
		moveDownButton.setLayoutData(formData4);
	}

	@Override
	public void setInput(final IWorkbenchPart part, final ISelection selection) {
		super.setInput(part, selection);

		// Fills selectedElements with the template signatures found in the selection.
		collectSelection(selection, TemplateSignature.class, TemplateSignature.class);

		// The first collected signature becomes the input; a selection with none throws instead of
		// leaving the section without a signature.
		if (selectedElements.size() > 0) {
			this.signature = selectedElements.get(0);
		} else {
			throw new RuntimeException("unable to extract TemplateSignature from selection");
		}
	}

	@Override
	protected <X> X resolveElement(Class<X> kind, final Class<?> currentClass, final Object object) {
		// Lets the section work when a template parameter is selected, by using the signature that
		// owns it.
		if (object instanceof TemplateParameter) {
			return (X) ((TemplateParameter) object).getSignature();
		}

		return super.resolveElement(kind, currentClass, object);
	}

	@Override
	public void refresh() {
		if (signature == null) {
			return;
		}

		// Rows are rebuilt from scratch on every refresh, so row data always reflects the current
		// model order.
		table.removeAll();

		for (final TemplateParameter parameter : signature.getOwnedParameters()) {
			// Other parameter kinds, and classifier template parameters whose element is not a
			// classifier, get no row.
			if (parameter instanceof ClassifierTemplateParameter) {
				ClassifierTemplateParameter param = (ClassifierTemplateParameter) parameter;
				param.getConstrainingClassifiers();

				ParameterableElement parameteredElement = parameter.getParameteredElement();
				if (parameteredElement instanceof Classifier) {
					Classifier klass = (Classifier) parameteredElement;

					final List<Classifier> constrainingClassifiers = param.getConstrainingClassifiers();
					// Joins constraining classifier names with ", ", such as "A, B"; with none the
					// cell is empty.
					StringBuffer constraints = new StringBuffer();
					for (int i = 0; i < constrainingClassifiers.size(); i++) {
						if (i > 0) {
							constraints.append(", ");
						}
						constraints.append(constrainingClassifiers.get(i).getName());
					}

					TableItem item = new TableItem(table, SWT.LEFT);
					item.setData(parameter);
					// Only two texts are set; the third column holds the selection button.
					item.setText(new String[] { klass.getName(), constraints.toString() });
				}
			}
		}

		if (selectedParameter != null) {
			for (TableItem item : table.getItems()) {
				if (item.getData() == selectedParameter) {
					table.select(table.indexOf(item));
					break;
				}
			}
			// Cleared so the stored parameter is reselected on one refresh only.
			selectedParameter = null;
		}
	}

	private final class ConstrainingClassifiersListener implements SelectionListener {
		public void widgetSelected(SelectionEvent event) {
			// Reads the table's selection when the button is pressed and gives up if there is no
			// row or its data is not a classifier template parameter.
			final TableItem[] selected = table.getSelection();
			if (selected.length == 0) {
				return;
			}

			if (selected[0] == null) {
				return;
			}

			if (!(selected[0].getData() instanceof ClassifierTemplateParameter)) {
				return;
			}

			ClassifierTemplateParameter parameter = (ClassifierTemplateParameter) selected[0]
					.getData();

			// Candidates come from a search scoped to the package of the parameter's namespace.
			Collection from = ElementSearch.getInstance().find(new ScopeRequest[] {
					ScopeRequest.forPackage(CastUtils.namespaceOf(parameter)) });

			List<Classifier> classifiers = new ArrayList<Classifier>();
			for (Object o : from) {
				// Associations are classifiers in UML, so they are excluded explicitly from the
				// choices.
				if (o instanceof Classifier && !(o instanceof Association)) {
					classifiers.add((Classifier) o);
				}
			}

			// The dialog starts from the parameter's current constraining classifiers and offers
			// the classifiers found above.
			FeatureEditorDialog dialog = new FeatureEditorDialog(getPart().getSite().getShell(),
					new ElementLabelProvider(), parameter, UMLPackage.Literals.CLASS,
							parameter.getConstrainingClassifiers(),
							Messages.TemplateParameterPropertySection_0, classifiers, false, true);

			// Changes apply only when the dialog closes with OK and returns a result; an empty
			// result sets an empty list of constraints.
			if (dialog.open() == Window.OK) {
				if (dialog.getResult() != null) {
					List<Classifier> result = new ArrayList<Classifier>();
					for (Object o : dialog.getResult()) {
						if (o instanceof Classifier) {
							result.add((Classifier) o);
						}
					}

					// Non-classifier entries are dropped before the constraining classifiers are
					// set through a command.
					executeCommand(new SetFeatureCommand.Many(
							parameter,
							Features.Feature.CONSTRAINING_CLASSIFIERS,
							result.toArray(new Classifier[result.size()])));
				}
			}
		}

		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}

	private final class TableClickListener implements Listener {
		private final Table table;
		private final TableEditor tableEditor;

		private static final int COLUMN_NAME = 0;

		private TableClickListener(Table table, TableEditor tableEditor) {
			this.table = table;
			this.tableEditor = tableEditor;
		}

		public void handleEvent(final Event event) {
			// Closes any open cell widget before deciding what the double-click hit.
			if (tableEditor.getEditor() != null) {
				tableEditor.getEditor().dispose();
			}

			Rectangle clientArea = table.getClientArea();
			Point pt = new Point(event.x, event.y);
			// Scans from the top visible row and tests each cell against the click point; a row
			// with no cell intersecting the client area ends the scan, since later rows are out of
			// view.
			int index = table.getTopIndex();
			while (index < table.getItemCount()) {
				boolean visible = false;
				final TableItem item = table.getItem(index);
				for (int i = 0; i < table.getColumnCount(); i++) {
					Rectangle rect = item.getBounds(i);
					if (rect.contains(pt)) {
						table.select(index);
						final int column = i;
						switch (column) {
						// Only the name column is edited inline; clicks on other cells fall
						// through without opening an editor.
						case COLUMN_NAME:
							final Text text = new Text(table, SWT.NONE);
							tableEditor.setEditor(text, item, column);
							text.setText(item.getText(column));

							// One listener handles Enter, traversal keys and focus loss for this
							// text field.
							CellEditListener listener = new CellEditListener(table, item, text);

							text.addListener(SWT.DefaultSelection, listener);
							text.addListener(SWT.Traverse, listener);
							text.addListener(SWT.FocusOut, listener);

							// Selecting all text and focusing lets typing replace the old name at
							// once.
							text.selectAll();
							text.setFocus();
							return;
						default:
							break;
						}
					}
					if (!visible && rect.intersects(clientArea)) {
						visible = true;
					}
				}
				if (!visible)
					return;
				index++;
			}
		}

		private final class CellEditListener implements Listener {
			private final TableItem item;
			private final Text text;
			private final Table table;

			private CellEditListener(Table table, TableItem item, Text text) {
				this.table = table;
				this.item = item;
				this.text = text;
			}

			public void handleEvent(final Event event) {
				switch (event.type) {
				// Enter applies the edit, closes the field and keeps the row selected; doit =
				// false stops further handling of the key.
				case SWT.DefaultSelection:
					applyEdit(item, text.getText());
					text.dispose();
					event.doit = false;
					table.select(table.indexOf(item));
					break;
				// Losing focus closes the field without applying the text.
				case SWT.FocusOut:
					text.dispose();
					break;
				case SWT.Traverse:
					switch (event.detail) {
					// Escape falls through to close the field without applying the edit.
					case SWT.TRAVERSE_ESCAPE:
						break;
					// Return and Tab in either direction commit the text before the field is
					// closed.
					case SWT.TRAVERSE_RETURN:
					case SWT.TRAVERSE_TAB_PREVIOUS:
					case SWT.TRAVERSE_TAB_NEXT:
						applyEdit(item, text.getText());
						break;
					default:
						// Other traversals return early and leave the editor open.
						return;
					}
					text.dispose();
					event.doit = false;
					table.select(table.indexOf(item));
					break;
				default:
					break;
				}
			}

			private void applyEdit(final TableItem item, final String text) {
				final TemplateParameter parameter = (TemplateParameter) item.getData();
				// Rows with no data are ignored.
				if (parameter == null) {
					return;
				}

				// A rename runs only when the parameter owns a classifier; the command renames
				// that element to the typed text.
				if (parameter.getOwnedParameteredElement() instanceof Classifier) {
					executeCommand(new RenameCommand(parameter.getOwnedParameteredElement(), text));
				}
			}
		}

	}
}
