/*
 * A modal JFace dialog that shows the qualifiers of the UML property supplied by a
 * PropertyProvider in a two-column name/type table and lets the user add, remove and shift them.
 * Each change is sent as a command through the OperationExecutor singleton, and refreshTable then
 * rebuilds every row from the model, so the table keeps no list of its own. Each row stores its
 * qualifier Property as item data, which the remove, up and down handlers read back from the
 * selected row. Double-clicks go to a QualifierTableListener that is given a TableEditor on the
 * table.
 */
package com.velmetia.obf.association;

import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.OperationExecutor.OperationException;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.uml.packages.CreateQualifierCommand;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.shiftqualifier.ShiftQualifierOperation.ShiftQualifierData;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.obf.propertysections.AssociationQualifiersSection.QualifierTableListener;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

public class QualifiersDialog extends Dialog {

	private Table qualifiersTable;
	private Button addButton;
	private Button up;
	private Button remove;
	private Button down;
	/**
	 * Source of the property whose qualifiers are shown; it is read again on every refresh, so the
	 * table follows whatever property it currently returns.
	 */
	final private PropertyProvider propertySource;

	public QualifiersDialog(Shell parentShell, PropertyProvider propertySource) {
		super(parentShell);
		this.propertySource = propertySource;
		// Makes open() wait until the dialog is closed before returning.
		super.setBlockOnOpen(true);
	}
	
	/**
	 * Returns null when no provider was given; both the table listener and the add handler read
	 * the property through here.
	 */
	protected Property getProperty() {
		return this.propertySource != null?this.propertySource.getProperty():null;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		
		final Composite dialogArea = (Composite) super.createDialogArea(parent);
		
		final Label qualifierLabel = new Label(dialogArea,SWT.NONE);
		qualifierLabel.setText(Messages.QualifiersDialog_0);
		GridData qualifierLabelGridData = new GridData();
		qualifierLabelGridData.horizontalIndent = 5;
		qualifierLabelGridData.horizontalSpan = 2;
		qualifierLabel.setLayoutData(qualifierLabelGridData);
		
		//Add Table
		final Composite tableContainer =  new Composite(dialogArea,SWT.NONE);
		// Two columns: the table goes in the first cell and the button column, created later in
		// the same container, in the second.
		tableContainer.setLayout(new GridLayout(2,false));
		GridData tableContainerGridData = new GridData();
		tableContainerGridData.horizontalAlignment = SWT.FILL;
		tableContainerGridData.verticalAlignment = SWT.FILL;
		tableContainer.setLayoutData(tableContainerGridData);
		// SINGLE selection means getSelection() in the handlers holds at most one row, so they
		// only read item[0].
		qualifiersTable = new Table (tableContainer, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
	    qualifiersTable.setHeaderVisible(true);
	    GridData tableGridData = new GridData();
	    tableGridData.minimumHeight=150;
	    tableGridData.grabExcessVerticalSpace=true;
		qualifiersTable.setLayoutData(tableGridData);
		TableEditor typeEditor = new TableEditor(qualifiersTable);
		typeEditor.horizontalAlignment = SWT.LEFT;
		typeEditor.grabHorizontal = true;
		// The listener reads the property through this dialog. Its edits go through the shared
		// OperationExecutor like the button actions.
		final QualifierTableListener eventListener = new QualifierTableListener(qualifiersTable,typeEditor){
			@Override
			public Property getProperty() {
				return QualifiersDialog.this.getProperty();
			}
			@Override
			public void execute(final UmlCommand e){
				try {
					OperationExecutor.getInstance().runOperation(e, null, null);
				} catch (OperationException e1) {
					// The listener's execute signature can't throw OperationException, so a failed
					// command surfaces as an unchecked exception.
					throw new RuntimeException(e1);
				}
			}
		};
		eventListener.setRefresh(true);
		qualifiersTable.addListener(SWT.MouseDoubleClick,eventListener);
		
		TableColumn column1 = new TableColumn (qualifiersTable, SWT.NONE);
	    column1.setWidth(100);
	    column1.setText(Messages.QualifiersDialog_1);
	    
	    TableColumn column2 = new TableColumn (qualifiersTable, SWT.NONE);
	    column2.setWidth(150);
	    column2.setText(Messages.QualifiersDialog_2);

	    
	    // Fills the rows before the buttons exist; refreshTable touches only the table, so this
	    // order is allowed.
	    refreshTable();

		//Add Buttons
	    final Composite buttonContainer =  new Composite(tableContainer,SWT.NONE);
	    GridLayout gl = new GridLayout(1,true);
	    gl.marginHeight=0;
	    gl.marginWidth=0;
	    buttonContainer.setLayout(gl);
		GridData buttonContainerGridData = new GridData();
		buttonContainerGridData.verticalAlignment = SWT.TOP;
		buttonContainer.setLayoutData(buttonContainerGridData);;
		
		addButton = new Button(buttonContainer, SWT.PUSH);
		addButton.setText(Messages.QualifiersDialog_3);
		GridData addButtonGridData = new GridData();
		addButtonGridData.grabExcessHorizontalSpace=true;
		addButtonGridData.horizontalAlignment= SWT.FILL;
		addButton.setLayoutData(addButtonGridData);
		addButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
		
				//Create a new qualifier of type String
				final Property property = getProperty();
				// The String primitive type is looked up within the package scope of the
				// property's namespace, so a new qualifier gets that scope's String type.
				final ScopeRequest scope = ScopeRequest.forPackage(ClassifierUtil.getNamespace(property));
				final Type type = DiagramUtils.getSharedRegistry().findType("UMLPrimitiveTypes::String",new ScopeRequest[]{scope});
				try {
					// If the command fails, the OperationException is rethrown unchecked and the
					// refresh below is skipped.
					OperationExecutor.getInstance().executeOperation(new CreateQualifierCommand.Config(property,Messages.QualifiersDialog_4,type),null);
				} catch (OperationException e1) {
					throw new RuntimeException(e1);
				}
				// Rebuilding the table clears the selection, because every TableItem is recreated.
				refreshTable();

			}
			
		});

		
		remove = new Button(buttonContainer, SWT.PUSH);
		remove.setText(Messages.QualifiersDialog_5);
		GridData removeButtonGridData = new GridData();
		removeButtonGridData.grabExcessHorizontalSpace=true;
		removeButtonGridData.horizontalAlignment= SWT.FILL;
		remove.setLayoutData(removeButtonGridData);
		remove.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
		
				Property property = null;
				final TableItem [] item = qualifiersTable.getSelection();
				// An empty selection leaves property null, and the click then does nothing.
				if(item.length != 0) property = (Property)item[0].getData();
				if(property != null){
					
					//delete;
					try{
						// The selected qualifier is deleted as a one-element EObject array through
						// the generic delete command.
						OperationExecutor.getInstance().executeOperation(new DeleteCommand.Parameters(new EObject[]{property}),null);
					} catch (OperationException e1) {
						throw new RuntimeException(e1);
					}                           

					refreshTable();
				}
			}
			
		});

		up = new Button(buttonContainer, SWT.PUSH);
		up.setText(Messages.QualifiersDialog_7);
		GridData upButtonGridData = new GridData();
		upButtonGridData.grabExcessHorizontalSpace=true;
		upButtonGridData.horizontalAlignment= SWT.FILL;
		up.setLayoutData(upButtonGridData);
		up.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				// x is the owning property; the shift command gets both the owner and the selected
				// qualifier.
				final Property x = getProperty();
				Property property = null;
				final TableItem [] item = qualifiersTable.getSelection();
				if(item.length != 0) property = (Property)item[0].getData();
				if(property != null){
					//-1;
					try{
						// Asks for the selected qualifier to be shifted by -1 within x's
						// qualifiers; the down handler passes +1.
						OperationExecutor.getInstance().executeOperation(new ShiftQualifierData(x, property, -1),null);
					} catch (OperationException e1) {
						throw new RuntimeException(e1);
					}                           

					refreshTable();
				}
			}
			
		});
		
		down = new Button(buttonContainer, SWT.PUSH);
		down.setText(Messages.QualifiersDialog_8);
		GridData downButtonGridData = new GridData();
		downButtonGridData.grabExcessHorizontalSpace=true;
		downButtonGridData.horizontalAlignment= SWT.FILL;
		down.setLayoutData(downButtonGridData);
		down.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				final Property x = getProperty();
				Property property = null;
				final TableItem [] item = qualifiersTable.getSelection();
				if(item.length != 0) property = (Property)item[0].getData();
				if(property != null){
					//+1;
					try{
						OperationExecutor.getInstance().executeOperation(new ShiftQualifierData(x, property, +1),null);
					} catch (OperationException e1) {
						throw new RuntimeException(e1);
					}                           

					refreshTable();
				}
			}
			
		});
		
		return dialogArea;

	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Close is the only button in the bar and is the default button, so Enter also triggers
		// it.
		createButton(parent, IDialogConstants.CLOSE_ID,IDialogConstants.CLOSE_LABEL, true);

	}

	@Override
	protected void buttonPressed(final int buttonId) {
		// Every button id ends in okPressed, so the dialog closes with the OK return code
		// whichever button fired.
		super.okPressed();
	}


	private void refreshTable() {
		// Every row is dropped first, so a refresh never shows duplicates or rows for deleted
		// qualifiers.
		qualifiersTable.removeAll();
		
		final Property property = propertySource.getProperty();
		// With no property the table stays empty.
		if(property == null) return;

		
		for (Iterator iterator = property.getQualifiers().iterator(); iterator
				.hasNext();) {
			final Property qualifier = (Property) iterator.next();
			final TableItem ti = new TableItem(qualifiersTable, SWT.NONE);
			// A qualifier with no type shows an empty second column rather than failing on
			// getName.
			ti.setText(new String[]{qualifier.getName(),qualifier.getType()!=null?qualifier.getType().getName():""});
			// This data is what the remove, up and down handlers cast back to Property.
			ti.setData(qualifier);
		}
	}

}
