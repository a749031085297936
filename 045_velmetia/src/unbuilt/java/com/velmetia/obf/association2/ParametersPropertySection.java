/*
 * Edits an operation's owned parameters in a four-column table (name, type, direction, default),
 * with buttons to add, delete and move parameters. setInput takes the first selected operation as
 * the viewer input. The content provider turns that operation into its owned parameters, and the
 * label provider turns each parameter into cell text. Double-clicking a cell opens an in-place
 * editor: a combo for the direction column and a text field with content assist for the other
 * columns. Every change, from a cell editor or from a button, is sent as a command request instead
 * of editing the model directly.
 */
package com.velmetia.obf.association2;

import com.velmetia.obf.commands.Command;
import com.velmetia.obf.commands.CommandRegistry;
import com.velmetia.obf.commands.DirectEditNamedCommand;
import com.velmetia.obf.commands.ParameterDirectionCommands;
import com.velmetia.obf.commands.TypeCommands;
import com.velmetia.obf.proposals.ElementProposalAdapter;
import com.velmetia.obf.creation.CreateParameterCommand;
import com.velmetia.obf.deletion.DeleteCommands;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.logging.ErrorLogger2;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.naming.NameCommands;
import com.velmetia.obf.ordering.MoveCommands;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.obf.ui.TextFieldSupport;
import com.velmetia.obf.util.CastUtils;
import com.velmetia.obf.util.NameUtil;
import com.velmetia.obf.assist.TreeViewerFactory;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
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
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Type;

/**
 * PropertySection for the parameters of an operation, assumes an Operation as the input
 */
public class ParametersPropertySection extends ElementPropertySection<Operation> {

	/**
	 * This is the first selected operation, set in setInput. Besides being the table input, it
	 * gives the package scope for type lookup and content assist.
	 */
	private Operation operation;
	private Composite tableComposite;
	private Table table;
	private Button addButton;
	private Button deleteButton;
	private Button moveUpButton;
	private Button moveDownButton;
	private TableViewer tableViewer;
	
	
	/**
	 * Handles double-clicks on the table. The column constants must match the column order built
	 * in createColumns and used by ParameterLabelProvider.
	 */
	private final class TableMouseListener implements Listener {
		
		private static final int COLUMN_NAME = 0;
		private static final int COLUMN_TYPE = 1;
		private static final int COLUMN_DIRECTION = 2;
		private static final int COLUMN_DEFAULT = 3;
		private final Table table;
		private final TableEditor editor;

		/**
		 * Replaced each time a text cell editor opens. The open editor's CellTextListener uses it
		 * for popup state and type proposals.
		 */
		private ElementProposalAdapter contentAssist;
		
		
		/**
		 * One instance per open text editor. It commits or discards the edit for the cell it was
		 * created for.
		 */
		private final class CellTextListener implements Listener {
			private final TableItem item;
			private final int column;
			private final Text text;
			

			private CellTextListener(TableItem item, int column, Text text) {
				this.item = item;
				this.column = column;
				this.text = text;
			}

			public void handleEvent(final Event e) {
				// While the proposal popup is open, Enter and focus loss belong to the popup, so
				// they must not commit or close the cell editor.
				if (contentAssist!=null) {
					if (contentAssist.isProposalPopupOpen())
						return;
				}
				switch(e.type) {
					// Enter in the field and focus loss both commit the edit. Disposing the text
					// ends editing, and re-selecting the row keeps it highlighted.
					case SWT.DefaultSelection:
					case SWT.FocusOut:
						applyEdit(item, column, text.getText());
						text.dispose();		
						e.doit = false;
						table.select(table.indexOf(item));
						break;
					// escape discards the edit, return applies it, other traversals are ignored
					case SWT.Traverse:
						switch (e.detail) {
							case SWT.TRAVERSE_ESCAPE:
								break;
							case SWT.TRAVERSE_RETURN:
								applyEdit(item, column, text.getText());
								break;
							default:
								return;
						}
						text.dispose();
						e.doit = false;
						table.select(table.indexOf(item));
						break;
				}
			
			}

			/**
			 * Builds at most one request, and only when the typed value differs from the model.
			 * Unchanged values issue no command, and a row without a parameter does nothing.
			 */
			private void applyEdit(TableItem item, int column, String text) {
				Command.Request cmd = null;
				Parameter parameter = (Parameter) item.getData();
				if (parameter!=null) {
					switch (column) {
					case TableMouseListener.COLUMN_NAME:
						String parameterTextName = parameter.getName();
						if (text!=null && !text.equals(parameterTextName)) {
							cmd = new NameCommands.RenameCommand(parameter, text);
						}
						break;
					case TableMouseListener.COLUMN_DIRECTION:
						ParameterDirectionKind direction = ParameterDirectionKind.valueOf(item.getText(2));
						if (direction != parameter.getDirection()) {
							cmd = new ParameterDirectionCommands.SetDirectionCommand(parameter, direction);
						}
						
						
						break;
					case TableMouseListener.COLUMN_DEFAULT:

						// A null default counts as the empty string. For example, with default
						// null, typing "" issues nothing, while typing "0" issues
						// SetDefaultCommand.
						if (text!= null && !text.equals(parameter.getDefault() == null ? "" : parameter.getDefault())) {
							cmd = new DirectEditNamedCommand.SetDefaultCommand(parameter, text);
						}

						break;
					case TableMouseListener.COLUMN_TYPE:
						// Content-assist proposals are tried first, then a registry lookup by name
						// in the operation's package scope. Empty text leaves newType null, which
						// clears an existing type. A name that resolves to neither is logged, and
						// the method returns without a command.
						Type newType = null;
						if (text!=null && text.length()>0) {
							// try content assist adapter
							if (contentAssist!=null) {
								NamedElement entry = contentAssist.getProposal(text); 
								if (entry!=null  && entry instanceof Type) {
									newType = (Type) entry;
								}									
							}
							if (newType==null) {
								newType = DiagramUtils.getSharedRegistry().findType(text, ScopeRequest.forPackage(CastUtils.getScopeElement(operation)));  
								
							}
							if (newType==null) {
								UmlLabLogger
								.getInstance().logError(Messages.ParametersPropertySection_0, new RuntimeException(), text);
								return;
							}							
						}
						// Compared by reference, so choosing the type the parameter already has
						// issues no command.
						if (newType!=parameter.getType()) {
							cmd = new TypeCommands.SetTypeCommand(parameter, newType);							
						}
						break;
					}
					if (cmd!=null) {
						// The request becomes a Command through the registry and gets this
						// section's undo context if one exists. A CommandException is rethrown
						// unchecked.
						Command command = CommandRegistry.getInstance().createCommand(cmd);
						if (getUndoContext()!=null) {
							command.addContext(getUndoContext());
						}
						try {
							CommandRegistry.getInstance().execute(command, null, null);
						} catch (CommandRegistry.CommandException exception) {
							throw new RuntimeException (exception);
						}
					}
		
				}
				
			}
		}
		
		/**
		 * Applies the direction picked in the combo opened for the direction column, then disposes
		 * the combo.
		 */
		private final class CellComboListener implements Listener {
			private final CCombo combo;
			private final Parameter parameter;

			public CellComboListener(final CCombo combo, Parameter parameter) {
				this.combo = combo;
				this.parameter = parameter;
			}
			public void handleEvent(final Event e) {
				// The combo items are localized, so the chosen place (in, out, inout, return) gives the kind.
				final ParameterDirectionKind direction = new ParameterDirectionKind[] { ParameterDirectionKind.IN_LITERAL,
					ParameterDirectionKind.OUT_LITERAL, ParameterDirectionKind.INOUT_LITERAL,
					ParameterDirectionKind.RETURN_LITERAL }[combo.getSelectionIndex()];
				// The array order must match the item order set on the combo in the mouse listener
				// (in, out, inout, return), or the wrong kind gets applied.
				executeRequest(new ParameterDirectionCommands.SetDirectionCommand(parameter, direction));
				combo.dispose();
			}
		}
		
		
		
		private TableMouseListener(Table table, TableEditor editor) {
			this.table = table;
			this.editor = editor;
		}

		/**
		 * Scans rows from the top visible index and compares each cell's bounds with the click
		 * point. The first matching cell gets an editor.
		 */
		public void handleEvent(Event event) {
			// if you click a different cell, any existing text editor gets
			// saved to the item
			if (editor.getEditor() != null)
				editor.getEditor().dispose();
			// find the cell that has been clicked
			boolean unseenVisibleItem = false;
			// unseenVisibleItem records whether any cell of the current row overlaps the client
			// area. A row lying wholly outside it ends the scan, so clicks below the visible rows
			// open nothing.
			Rectangle clientArea = table.getClientArea();
			Point pt = new Point(event.x, event.y);

			TableItem item;
			Rectangle rect;
			int index = table.getTopIndex();
			int column = 0;
			while (index < table.getItemCount()) {
				unseenVisibleItem = false;
				item = table.getItem(index);

				for (column = 0; column < table.getColumnCount(); column++) {
					rect = item.getBounds(column);
					if (rect.contains(pt)) {
						// select corresponding row in table
						table.select(index);
						// handle ParameterDirectionKind combo
						C: switch (column) {
						// Column 2 (COLUMN_DIRECTION) gets a read-only combo instead of a text
						// field.
						case 2:{
							final CCombo combo=new CCombo(table, SWT.NONE);
							combo.setEditable(false);
							combo.setItems(new String[] {	Messages.ParametersPropertySection_2, Messages.ParametersPropertySection_3, Messages.ParametersPropertySection_4, Messages.ParametersPropertySection_5});

							
							final Parameter parameter = (Parameter) item.getData();

							if (parameter!=null) {
								combo.setText(parameter.getDirection().getName());
							} 
							
								
							combo.addListener(SWT.Selection, new CellComboListener(combo, (Parameter)item.getData()));
							
							// Losing focus or pressing Escape disposes the combo without sending a
							// command.
							combo.addListener(SWT.FocusOut, new Listener() {
								public void handleEvent(Event arg0) {
									combo.dispose();
								}
							});
							
							combo.addListener(SWT.KeyDown, new Listener() {
								public void handleEvent(Event arg0) {
									if (arg0.keyCode == SWT.ESC) {
    									combo.dispose();	
									}
								}
							});
							 
							
							
							// The shared TableEditor places the combo over the cell. The next
							// double-click disposes whatever editor is still attached.
							editor.setEditor(combo, item, column);
							combo.setFocus();
							break C;
						}
						// Every other column gets a text field prefilled with the cell text and
						// fully selected. Returning here stops the scan once the editor is open.
						default: {
							final Text text;
							
							text = new Text(table, SWT.NONE);
						    editor.setEditor(text, item, column);
							text.setText(item.getText(column));
							// Content assist is installed for every text column, while
							// TextFieldSupport is added only for the type column.
							installContentAssist(text);
							
							CellTextListener cellTextListener = new CellTextListener(item, column, text);
							text.addListener(SWT.DefaultSelection, cellTextListener);
							text.addListener(SWT.Traverse, cellTextListener);
							text.addListener(SWT.FocusOut, cellTextListener);
							text.selectAll();
							text.setFocus();

							if (column==TableMouseListener.COLUMN_TYPE) { // type
								TextFieldSupport.install(text);	
							}
							
							return;
						}
					}
					}
					// Once any cell of the row has been seen to overlap the client area, the flag
					// stays true for the rest of that row.
					if (!unseenVisibleItem) {
						unseenVisibleItem = rect.intersects(clientArea);
					}

				}
				
				
				if (!unseenVisibleItem) {
					return;
				}
				index++;

			}

		}

		/**
		 * Overwrites the shared contentAssist field, so only the latest text editor's adapter is
		 * consulted.
		 */
		private void installContentAssist(final Text text) {
			contentAssist = TreeViewerFactory.createViewer(text, ScopeRequest.forPackage(CastUtils.getScopeElement(operation)));
			contentAssist.setPropagateKeys(false);
		}
		
	}

	/**
	 * An Operation input yields its owned parameters in list order; any other input yields an
	 * empty table.
	 */
	private class ParameterContentProvider implements IStructuredContentProvider {

		public void dispose() {

		}

		public void inputChanged(Viewer viewer,
				Object oldOperation, Object newOperation) {
		}

		public Object[] getElements(Object object) {
			if (object instanceof Operation) {
				Operation op = (Operation) object;
				EList<Parameter> params = op.getOwnedParameters();
				return params.toArray();
			}
			return new Object[0];
		}

	}
	
	private class ParameterLabelProvider implements
	ITableLabelProvider {

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return true;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Columns follow createColumns: name, type name, direction name, default. A null type or
		 * direction shows a placeholder message. An unknown index is logged and shows "".
		 */
		public String getColumnText(Object element, int columnIndex) {
			Parameter parameter = (Parameter) element;
			String elementName;
			switch (columnIndex) {
			case 0:
				elementName = parameter.getName();
				return elementName;
			case 1:
				return (parameter.getType()==null ? Messages.ParametersPropertySection_16 : parameter.getType().getName());
			case 2:
				return (parameter.getDirection()==null ? Messages.ParametersPropertySection_17 : parameter.getDirection().getName());
			case 3:
				return parameter.getDefault();				
			default:
				ErrorLogger2.getInstance().log(new Status(IStatus.ERROR,"com.example.diagrams.classdiagram.gef","No text for column "+columnIndex+" available"));
			}
			return "";
		}

	}
	
	
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage page) {
		super.createControls(parent, page);
		// Create main composite
		tableComposite = getWidgetFactory().createComposite(parent);
		// The grid has three columns, with the table and the button column side by side.
		GridLayout layout = new GridLayout(3, false);		
		tableComposite.setLayout(layout);

		// Create table
		table = getWidgetFactory().createTable(tableComposite,  SWT.FULL_SELECTION | SWT.MULTI);
		table.setHeaderVisible(true);
		GridData gridData = new GridData();
		gridData.verticalAlignment = SWT.TOP;
		gridData.grabExcessVerticalSpace = true;
		// The table grows vertically but is never laid out shorter than 150 pixels.
		gridData.minimumHeight = 150;
		table.setLayoutData(gridData);
		
		// Create table viewer
		tableViewer = new TableViewer(table);
		tableViewer.setContentProvider(new ParameterContentProvider());
		tableViewer.setLabelProvider(new ParameterLabelProvider());

		// Keeps button enablement in step with the table selection.
		tableViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent e) {
				updateButtons();
			}

		});

		// delete key support - on table viewer table
		tableViewer.getTable().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.DEL) {
					deleteSelected();
				}
			}
		});

		createColumns();
		
		// Create buttons
		Composite buttons = getWidgetFactory().createComposite(tableComposite);
		RowLayout rowLayout = new RowLayout();
		rowLayout.type = SWT.VERTICAL;
		rowLayout.fill = true;
		buttons.setLayout(rowLayout);
		GridData gridData2 = new GridData();
		gridData2.verticalAlignment = SWT.TOP;
		buttons.setLayoutData(gridData2);

		addButton = getWidgetFactory().createButton(buttons,
				Messages.ParametersPropertySection_10, SWT.PUSH
		);
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				addParameter();
			}
		});

		deleteButton = getWidgetFactory().createButton(buttons,
				Messages.ParametersPropertySection_12, SWT.PUSH
		);
		deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				deleteSelected();
			}
		});

		moveUpButton = getWidgetFactory().createButton(buttons,
				Messages.ParametersPropertySection_14, SWT.PUSH
		);
		moveUpButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				moveSelected(-1);
			}
		});

		moveDownButton = getWidgetFactory().createButton(buttons,
				Messages.ParametersPropertySection_15, SWT.PUSH
		);
		moveDownButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				moveSelected(+1);
			}
		});

		final TableEditor editor = new TableEditor(table);

		editor.horizontalAlignment = SWT.LEFT;
		// The editor control is stretched to the full width of the cell.
		editor.grabHorizontal = true;
		// Editing starts only on double-click; a single click just selects.
		table.addListener(SWT.MouseDoubleClick, new TableMouseListener(table, editor));
	}

	/**
	 * Delete is enabled for any non-empty selection. Move is enabled only for a single selection
	 * that is not already at that end. For example, with three rows and the first selected, up is
	 * disabled and down is enabled.
	 */
	private void updateButtons() {
		IStructuredSelection selection = 
			(IStructuredSelection) tableViewer.getSelection();

		// Delete
		deleteButton.setEnabled(!selection.isEmpty());

		// Move buttons
		if (selection.isEmpty() || selection.size() > 1) {
			moveUpButton.setEnabled(false);
			moveDownButton.setEnabled(false);
		} else {
			Object firstElement = selection.getFirstElement();
			moveUpButton.setEnabled(tableViewer.getElementAt(0) != firstElement);
			moveDownButton.setEnabled(tableViewer.getElementAt(tableViewer
					.getTable().getItemCount() - 1) != firstElement);
		}
	}


	/**
	 * Queues one delete request per selected parameter and runs them as one batch. An empty
	 * selection passes an empty list.
	 */
	private void deleteSelected() {
		Iterator<?> i = ((IStructuredSelection)tableViewer.getSelection()).iterator();
		ArrayList<Command.Request> cmds = new ArrayList<Command.Request>();
		while (i.hasNext()) {
			Parameter parameter = (Parameter) i.next();
			cmds.add(new DeleteCommands.DeleteCommand(parameter));		
		}
		executeRequests("Delete Parameters", cmds);
	}


	/**
	 * The column order here sets the meaning of the COLUMN_ constants and of the label provider's
	 * indexes.
	 */
	private void createColumns() {
		TableColumn tableColumn = new TableColumn(table, SWT.LEFT);
		tableColumn.setText(Messages.ParametersPropertySection_6);
		tableColumn.setWidth(100);
		tableColumn = new TableColumn(table, SWT.LEFT);
		tableColumn.setText(Messages.ParametersPropertySection_7);
		tableColumn.setWidth(120);
		tableColumn = new TableColumn(table, SWT.LEFT);
		tableColumn.setText(Messages.ParametersPropertySection_8);
		tableColumn.setWidth(100);
		tableColumn = new TableColumn(table, SWT.LEFT);
		tableColumn.setText(Messages.ParametersPropertySection_9);
		tableColumn.setWidth(90);
	}


	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		initSelection(selection, Operation.class, Element.class);
		// selectedElements must hold at least one operation here, since get(0) is read without a
		// check.
		operation = selectedElements.get(0);
		tableViewer.setInput(operation);
	}

	@Override
	public void refresh() {
		tableViewer.refresh();
		updateButtons();
		// Re-packs so the composite resizes when the number of rows changes.
		tableComposite.pack(true);
	}


	/**
	 * Gives the new parameter a unique name within the operation, based on a default message.
	 * After the command runs, the created parameter is selected in the table.
	 */
	private void addParameter() {
		CreateParameterCommand.Request request = new CreateParameterCommand.Request(NameUtil.uniqueName(operation,
				Messages.ParametersPropertySection_11, true), operation, null);

		CreateParameterCommand cmd = (CreateParameterCommand) CommandRegistry.getInstance().createCommand(request);
		executeCommand(cmd);
		StructuredSelection selection = new StructuredSelection(cmd.getResult());
		tableViewer.setSelection(selection);
	}

	/**
	 * direction is -1 for up and +1 for down. Only the first selected parameter moves, and an
	 * empty selection does nothing.
	 */
	private void moveSelected(int direction) {
		IStructuredSelection selection = 
			(IStructuredSelection) tableViewer.getSelection();
		if (selection.isEmpty()) {
			return;
		}
		Parameter parameter = (Parameter) selection.getFirstElement();

		executeRequest(new MoveCommands.MoveCommand(parameter, direction));
	}


}
