/*
 * Shows the owned parameters of the selected operation in a four-column table (name, type,
 * direction, default), with buttons to add, remove and move them. A TableViewer reads the rows
 * from the operation through the content provider and fills each cell through the label provider.
 * Every change is made by a command, either run directly through OperationExecutor or passed to
 * the inherited execute helpers. refresh then reloads the viewer. Double-clicking a cell opens an
 * in-place editor: a read-only combo for the direction column and a text field with content assist
 * for the other columns. Button enablement is worked out again from the viewer selection after
 * each selection change and each refresh.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.SetDefaultValueCommand;
import com.velmetia.umllab.operation.SetParameterDirectionCommand;
import com.velmetia.umllab.operation.SetTypeCommand;
import com.velmetia.obf.delete.DeleteParameterCommand;
import com.velmetia.uml.packages.CreateParameterCommand;
import com.velmetia.obf.shiftqualifier.ShiftParameterCommand;
import com.velmetia.umllab.operation.SetFeatureOperation;
import com.velmetia.obf.proposals.ElementProposalAdapter;
import com.velmetia.obf.contentassist.ContentAssistUtil;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.ui.UiHelper;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.emf.util.UniqueNames;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.properties.ElementPropertySection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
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
import org.eclipse.uml2.uml.UMLPackage;

public class ParametersPropertySection extends ElementPropertySection<Operation> {
	/**
	 * Set in setInput from the first loaded element. It is the viewer input and the package scope
	 * for type lookup and content assist, and it owns the parameters that addParameter creates.
	 */
	private Operation operation;
	private Composite mainComposite;
	private Table table;
	private Button addButton;
	private Button removeButton;
	private Button upButton;
	private Button downButton;
	private TableViewer viewer;


	/**
	 * Handles double-clicks on the table. It finds the cell under the pointer and opens one editor
	 * over it, first disposing any editor that is still open.
	 */
	private final class CellEditorOpener implements Listener
	{
		/**
		 * These indices must match the column order built in createColumns and the cases in
		 * ParameterLabelProvider.getColumnText.
		 */
		private static final int COLUMN_NAME = 0;
		private static final int COLUMN_TYPE = 1;
		private static final int COLUMN_DIRECTION = 2;
		private static final int COLUMN_DEFAULT = 3;
			
		private final Table table;
		private final TableEditor tableEditor;
		/**
		 * Replaced each time a text editor opens, so it always belongs to the most recent text
		 * field. It stays null until the first text editor has been opened.
		 */
		private ElementProposalAdapter contentAssist;		
		
		@SuppressWarnings("synthetic-access")
		private final class CellTextEditorListener implements Listener
		{
			private final TableItem item;
			private final int column;
			private final Text text;

			@SuppressWarnings("synthetic-access")
			private CellTextEditorListener(TableItem item, int column, Text text)
			{
				this.item = item;
				this.column = column;
				this.text = text;
			}

			@SuppressWarnings("synthetic-access")
			public void handleEvent(final Event event)
			{
				// do not process any events while the proposal popup is opened because the user wants to select a proposal
				if (null != contentAssist && contentAssist.isProposalPopupOpen())
					return;
				
				// DefaultSelection (Enter in the text) and FocusOut both commit the text and close
				// the editor.
				switch (event.type)
				{
					case SWT.DefaultSelection:
					case SWT.FocusOut:
					{
						applyEdit(item, column, text.getText());
						text.dispose();
						event.doit = false;
					}
					break;
					
					// Escape closes the editor without committing, and Return commits and then
					// closes it. Any other traversal, such as Tab, returns early and leaves both
					// the editor and the event untouched.
					case SWT.Traverse:
					{
						switch (event.detail)
						{
							case SWT.TRAVERSE_ESCAPE:
							{
								// discard the edited text
							}
							break;

							case SWT.TRAVERSE_RETURN:
							{
								// store text
								applyEdit(item, column, text.getText());
							}
							break;
							
							default:
							{
								// ignore the event so that we do not consume it
								return;
							}
						}
						
						text.dispose();
						// do not traverse
						event.doit = false;
					}
					break;

					// Any other event type leaves the editor open and does not change the
					// selection.
					default:
						return;
				}
				
				// after the editor has been disposed, select the item
				table.select(table.indexOf(item));
			}

			/**
			 * Applies the cell editor text to the given item and column.
			 */
			private void applyEdit(TableItem item, int column, String value)
			{
				// Stays null when the edit changes nothing, and in that case no operation is
				// created or run.
				UmlCommand.UmlCommandArguments cmd = null;
				
				final Parameter parameter = (Parameter) item.getData();
				if (null != parameter)
				{
					switch (column)
					{
						case COLUMN_DIRECTION:
						{
							// Reads the direction from the cell's displayed text, not from value.
							// It builds a command only when that direction differs from the model.
							final ParameterDirectionKind direction = ParameterDirectionKind.valueOf(item.getText(COLUMN_DIRECTION));
							if (!direction.equals(parameter.getDirection()))
								cmd = new SetParameterDirectionCommand.Arguments(parameter, direction);
						}
						break;

						case COLUMN_TYPE:
						{
							// empty string or null value means no type
							Type type = null;
							
							// Non-empty text is resolved first as a content-assist proposal that
							// is a Type, and failing that through the shared registry, scoped to
							// the operation's namespace. If neither finds a type, the name is
							// logged and the method returns without building a command, so the
							// parameter's type is left as it was.
							if (null != value && value.length() > 0)
							{
								// try to find the type using the content assistant
								if (null != contentAssist)
								{
									final NamedElement element = contentAssist.getProposal(value);
									if (null != element && element instanceof Type)
									{
										type = (Type) element;
									}
								}
								if (null == type)
								{
									type = DiagramUtils.getSharedRegistry().findType(value, new ScopeRequest[] {ScopeRequest.forPackage(ClassifierUtil.getNamespace(operation)) });
								}

								if (null == type)
								{
									UmlLabLogger.getInstance().log(Messages.ParametersPropertySection_0, new RuntimeException(), new Object[] {value });
									return;
								}
							}
							
							// if the type was actually changed, create the command to do so (note: do not dereference the parameter.getType() because it can be null)
							if (type != parameter.getType())
							{
								// An empty value leaves type null. So clearing the text on a
								// parameter that has a type builds a command that sets the type to
								// null, and clearing it on a parameter with no type builds
								// nothing.
								cmd = new SetTypeCommand.Arguments(parameter, type);
							}
						
						}
						break;

						case COLUMN_DEFAULT:
						{
							// Any differing text becomes the new default; an empty one matches no default.
							if (null != value && !value.equals(parameter.getDefault() == null ? "" : parameter.getDefault()))
							{
								cmd = new SetDefaultValueCommand.Arguments(parameter, value);
							}
						}
						break;
						
						case COLUMN_NAME:
						{
							String paramName = parameter.getName();
							// Even an empty name counts as a change when it differs from the
							// current name, so the empty value is applied.
							if (null != value && !value.equals(paramName))
							{
								cmd = new SetFeatureOperation.Data(Messages.ParametersPropertySection_6, parameter, UMLPackage.Literals.NAMED_ELEMENT__NAME, value);
							}
						}
						break;
					}

					if (null != cmd)
					{
						// The operation gets the section's undo context only when one exists. It
						// is then run at once with null for the second and third arguments.
						final UmlCommand command = OperationExecutor.getInstance().createOperation(cmd);
						if (getUndoContext() != null)
						{
							command.addContext(getUndoContext());
						}
						try
						{
							OperationExecutor.getInstance().runOperation(command, null, null);
						}
						catch (final OperationExecutor.OperationException e)
						{
							// The checked OperationException is wrapped so that it can leave the
							// SWT listener, which cannot declare checked exceptions.
							throw new RuntimeException(e);
						}
					}
				}
			}
		}

		/**
		 * Applies a direction as soon as a combo entry is chosen, then closes the combo.
		 */
		private final class DirectionComboListener implements Listener
		{
			private final CCombo combo;
			private final Parameter parameter;

			public DirectionComboListener(CCombo combo, Parameter parameter)
			{
				this.combo = combo;
				this.parameter = parameter;
			}

			@SuppressWarnings("synthetic-access")
			public void handleEvent(Event event)
			{
				// translate the localized name to the uml name by its place in the combo (in, out,
				// inout, return), which is not the order of the UML values
				final ParameterDirectionKind direction = new ParameterDirectionKind[] { ParameterDirectionKind.IN_LITERAL,
					ParameterDirectionKind.OUT_LITERAL, ParameterDirectionKind.INOUT_LITERAL,
					ParameterDirectionKind.RETURN_LITERAL }[combo.getSelectionIndex()];
				// Example: choosing the fourth entry gives index 3, which maps to RETURN_LITERAL.
				executeCommandFor(new SetParameterDirectionCommand.Arguments(parameter, direction));
				combo.dispose();
			}
		}

		private CellEditorOpener(Table table, TableEditor tableTextEditor)
		{
			this.table = table;
			this.tableEditor = tableTextEditor;
		}

		public void handleEvent(Event event)
		{
			// Only one cell editor is open at a time, because any earlier one is disposed before
			// the new one is placed.
			if (null != tableEditor.getEditor()) 
			{
				tableEditor.getEditor().dispose();
			}
			
			final Rectangle clientArea = table.getClientArea();
			final Point pt = new Point(event.x, event.y);
			boolean modified = false;
			// The scan starts at the topmost visible row, since rows scrolled out of view above it
			// cannot be under the pointer.
			int index = table.getTopIndex();
			while (index < table.getItemCount())
			{
				modified = false;
				final TableItem item = table.getItem(index);
				for (int column = 0; column < table.getColumnCount(); column++)
				{
					// Each cell's bounds are tested separately, which tells the code which column
					// was double-clicked as well as which row.
					final Rectangle rect = item.getBounds(column);
					if (rect.contains(pt))
					{
						// select the item
						table.select(index);
						
						switch (column)
						{
							// editor for the direction column
							case COLUMN_DIRECTION:
							{
									// The combo entries follow the order that
									// DirectionComboListener's array expects. Changing one order
									// means changing the other.
									final CCombo combo = new CCombo(table, SWT.NONE);
									combo.setEditable(false);
									combo.setItems(new String[] { Messages.ParametersPropertySection_2,
										Messages.ParametersPropertySection_3,
										Messages.ParametersPropertySection_4,
										Messages.ParametersPropertySection_5, });
									
									final Parameter parameter = (Parameter) item.getData();
									if (null != parameter)
									{
										// select the correct item
										final ParameterDirectionKind direction = parameter.getDirection();
										// Pre-fills the combo with the UML name of the parameter's
										// current direction.
										combo.setText(direction.getName());
									}
									
									// Selection commits the choice. FocusOut and Escape only
									// dispose the combo, which discards the choice.
									combo.addListener(SWT.Selection, new DirectionComboListener(combo, (Parameter) item.getData()));
									combo.addListener(SWT.FocusOut, new Listener()
									{
										public void handleEvent(Event event)
										{
											combo.dispose();
										}
									});
									combo.addListener(SWT.KeyDown, new Listener()
									{
										public void handleEvent(Event event)
										{
											if (event.keyCode == SWT.ESC)
											{
												combo.dispose();
											}
										}
									});

									// Tying the combo to the item and column lets the TableEditor
									// keep it placed over that cell.
									tableEditor.setEditor(combo, item, column);
									combo.setFocus();
							}
							break;
								
							default: // every other column is simply edited through a text
								{
									// open the Text editor
									final Text text = new Text(table, SWT.NONE);
									tableEditor.setEditor(text, item, column);

									// configure the editor
									text.setText(item.getText(column));
									
									// Content assist is attached to the text field of every text
									// column. The visible decoration is added only for the type
									// column.
									attachContentAssist(text);
									
									final CellTextEditorListener listener = new CellTextEditorListener(item, column, text);
									text.addListener(SWT.DefaultSelection, listener);
									text.addListener(SWT.Traverse, listener);
									text.addListener(SWT.FocusOut, listener);
									text.selectAll();
									text.setFocus();
									
									// special configuration for the type column, e.g. add class lookup
									if (column == COLUMN_TYPE)
									{
										UiHelper.createContentAssistDecoration(text);
									}
									
									// Stops the scan as soon as a text editor opens. The direction
									// case instead breaks out of the switch, so the scan carries
									// on, but no other cell can hold the same point.
									return;
								}
						}
					}
					
					// mark if the row intersects the client area
					if (!modified && rect.intersects(clientArea))
					{
						modified = true;
					}
				}

				// no more rows can intersect the client area
				if (!modified)
				{
					return;
				}
				
				index++;
			}
		}

		/**
		 * Overwrites the shared contentAssist field, so the type lookup in applyEdit uses the
		 * adapter of the editor that is currently open.
		 */
		private void attachContentAssist(Text text)
		{
			// configure the text to show possible values for the type
			contentAssist = ContentAssistUtil.createDefaultAdapter(text, ScopeRequest.forPackage(ClassifierUtil.getNamespace(operation)));
			contentAssist.setPropagateKeys(false);
		}
	}

	/**
	 * Supplies the owned parameters of an Operation input in model order. For any other input it
	 * supplies an empty array, which gives an empty table.
	 */
	private class ParameterContentProvider implements IStructuredContentProvider
	{
	
		public void dispose()
		{}
	
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{}
	
		public Object[] getElements(Object inputElement)
		{
			if (inputElement instanceof Operation)
			{
				return ((Operation) inputElement).getOwnedParameters().toArray();
			}
			else
			{
				return new Object[0];
			}
		}
	}

	private class ParameterLabelProvider implements ITableLabelProvider
	{
	
		public void addListener(ILabelProviderListener listener)
		{
		}
	
		public void dispose()
		{
		}
	
		public boolean isLabelProperty(Object element, String property)
		{
			// Returning true tells JFace that a change to any property may change the labels.
			return true;
		}
	
		public void removeListener(ILabelProviderListener listener)
		{
		}
	
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}
	
		public String getColumnText(Object element, int columnIndex)
		{
			String columnText = ""; //$NON-NLS-1$
			final Parameter parameter = (Parameter) element;
			switch (columnIndex)
			{
				case 0:
					columnText = parameter.getName();
					break;
	
				case 1:
					// A parameter with no type or no direction shows a message text in place of a
					// name.
					columnText = parameter.getType() == null ? Messages.ParametersPropertySection_16 : parameter.getType().getName();
					break;
						
				case 2:
					columnText = parameter.getDirection() == null ? Messages.ParametersPropertySection_17 : parameter.getDirection().getName();
					break;
						
				case 3:
					// The default is shown as-is and may be null, unlike the other columns.
					columnText = parameter.getDefault(); //may be null
					break;
	
				default:
					// A column index outside 0–3 is logged, and the cell gets the empty string set
					// above.
					StatusLog.getCurrent().log(new Status(IStatus.ERROR, "com.velmetia.diagrams.classdiagram.gef", "No text for column " + columnIndex + " available")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					break;
			}
	
			return columnText;
		}
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);

		//main section composite
		mainComposite = getWidgetFactory().createComposite(parent);
		GridLayout layout = new GridLayout(3,false);
		mainComposite.setLayout(layout);
		
		//table
		table = getWidgetFactory().createTable(mainComposite, SWT.MULTI | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		GridData gridData = new GridData();
		gridData.verticalAlignment = SWT.TOP;
		gridData.grabExcessVerticalSpace = true;
		// Gives the table at least 150 pixels of height, even when the operation has few or no
		// parameters.
		gridData.minimumHeight = 150;
		table.setLayoutData(gridData);

		viewer = new TableViewer(table);
		viewer.setContentProvider(new ParameterContentProvider());
		viewer.setLabelProvider(new ParameterLabelProvider());
		
		// The post-selection listener keeps the remove and move buttons in step with the
		// selection, including selections set from code such as the one in addParameter.
		viewer.addPostSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				updateButtons();
			}
		});
		
		viewer.getTable().addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// The Delete key removes the selected parameters, just like the remove button.
				if (e.keyCode == SWT.DEL)
				{
					removeSelected();
				}
			}
		});

		//columns
		createColumns();

		//button composite
		Composite buttonComposite = getWidgetFactory().createComposite(mainComposite);
		RowLayout rowLayout = new RowLayout();
		rowLayout.type = SWT.VERTICAL;
		rowLayout.fill = true;
		buttonComposite.setLayout(rowLayout);
		gridData = new GridData();
		gridData.verticalAlignment = SWT.TOP;
		
		buttonComposite.setLayoutData(gridData);
		
		addButton = getWidgetFactory().createButton(buttonComposite, Messages.ParametersPropertySection_10, SWT.PUSH);
		addButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				addParameter();
			}
		});

		removeButton = getWidgetFactory().createButton(buttonComposite, Messages.ParametersPropertySection_12, SWT.PUSH);
		removeButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				removeSelected();
			}
		});

		upButton = getWidgetFactory().createButton(buttonComposite, Messages.ParametersPropertySection_14, SWT.PUSH);
		upButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				moveSelected(-1);
			}
		});

		downButton = getWidgetFactory().createButton(buttonComposite, Messages.ParametersPropertySection_15, SWT.PUSH);
		downButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				moveSelected(+1);
			}
		});

		// create a table editor for the table
		final TableEditor tableEditor = new TableEditor(table);
		tableEditor.horizontalAlignment = SWT.LEFT;
		tableEditor.grabHorizontal = true;

		// add the cell editor opener to the table
		table.addListener(SWT.MouseDoubleClick, new CellEditorOpener(table, tableEditor));

	}
	
	/**
	 * Remove needs at least one selected row. Up and down need exactly one selected row, which is
	 * why moveSelected only reads the first element.
	 */
	private void updateButtons()
	{
		// determine selection
		final IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		removeButton.setEnabled(!selection.isEmpty());
		
		// moving is only possible for a single selected row
		if (selection.isEmpty() || selection.size() > 1)
		{
			upButton.setEnabled(false);
			downButton.setEnabled(false);
		}
		else
		{
			// check if not the top-most element selected
			final Object element = selection.getFirstElement();
			// Compares by identity against the first and last rows. For example, with three
			// parameters and the third one selected, up is enabled and down is disabled.
			upButton.setEnabled(viewer.getElementAt(0) != element);
			
			// check if not the bottom-most element selected
			downButton.setEnabled(viewer.getElementAt(viewer.getTable().getItemCount() - 1) != element);
		}
	}
	
	private void removeSelected()
	{
		// Builds one delete command per selected parameter and passes them together to
		// executeCommands. An empty selection passes an empty list.
		final Iterator<?> iterator = ((IStructuredSelection) viewer.getSelection()).iterator();
		final List<UmlCommand.UmlCommandArguments> commands = new ArrayList<UmlCommand.UmlCommandArguments>();
		while (iterator.hasNext())
		{
			final Parameter parameter = (Parameter) iterator.next();
			commands.add(new DeleteParameterCommand.Parameters(parameter));
		}
		executeCommands("Delete Parameters", commands); //$NON-NLS-1$
	}
	
	
	/**
	 * Columns are created in the order name, type, direction, default, matching the COLUMN_
	 * constants and the label provider's cases.
	 */
	private void createColumns()
	{
		//add columns
		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText(Messages.ParametersPropertySection_6);
		column.setWidth(100);
		column = new TableColumn(table, SWT.LEFT);
		column.setText(Messages.ParametersPropertySection_7);
		column.setWidth(120);
		column = new TableColumn(table, SWT.LEFT);

		column.setText(Messages.ParametersPropertySection_8);
		column.setWidth(100);
		column = new TableColumn(table, SWT.LEFT);

		column.setText(Messages.ParametersPropertySection_9);
		column.setWidth(90);
	}
	

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		
		loadElements(selection, Operation.class, Element.class);
		// Only the first loaded element is shown, so loadElements must leave at least one
		// operation here.
		operation = elements.get(0);
		viewer.setInput(operation);
	}

	@Override
	public void refresh() {
		viewer.refresh();
		updateButtons();
		// Packs the composite after the rows change, so that the table and button column resize to
		// fit them.
		mainComposite.pack(true);
	}

	private void addParameter()
	{
		// Starts from a base name and makes it unique within the operation, so adding several
		// parameters in a row does not give duplicate names.
		String name = UniqueNames.uniqueNameInNamespaceWithFlag(operation, Messages.ParametersPropertySection_11, true);
		CreateParameterCommand.Config request = new CreateParameterCommand.Config(name, operation, null);
		final CreateParameterCommand addCommand = (CreateParameterCommand) OperationExecutor.getInstance().createOperation(request);
		executeCommand(addCommand);
		// select the new parameter
		viewer.setSelection(new StructuredSelection(addCommand.getResult()));
	}
	
	private void moveSelected(int offset)
	{
		final IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		// check if the selection actually contains a parameter 
		if (!selection.isEmpty())
		{
			// Only the first selected parameter moves. The offset is -1 for up and +1 for down, as
			// set by the button listeners.
			Parameter parameter = (Parameter) selection.getFirstElement();
			
			executeCommandFor(new ShiftParameterCommand.Parameters(parameter, offset));
		}
	}

}
