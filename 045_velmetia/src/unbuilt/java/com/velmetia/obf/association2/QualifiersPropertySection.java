/*
 * Edits the qualifiers of an association-end Property in a two-column table of name and type.
 * Buttons add a String-typed qualifier, delete the selected one, or move it up or down, and
 * double-click editing is delegated to AssociationPropertySection.QualifiersTableListener.
 * setInput takes the PropertyCollection from packages and finds the owning Property through the
 * owner of its first element. refresh then rebuilds one table row per qualifier and stores the
 * qualifier in the row's data, which the button handlers read back. Every change goes through the
 * inherited executeCommand.
 */
package com.velmetia.obf.association2;

import java.util.Iterator;

import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

import com.velmetia.obf.adapters.ElementAdapterKey;
import com.velmetia.obf.commands.Command;
import com.velmetia.obf.creation.AddQualifierCommand;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.adapters.PropertyCollection;
import com.velmetia.obf.moving.MoveQualifierCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.obf.util.CastUtils;

public class QualifiersPropertySection
    extends ElementPropertySection<PropertyCollection>
{
	
	/**
	 * The Property whose qualifiers are listed, derived in setInput. Every button handler and
	 * refresh read it.
	 */
	private Property property;
	private PropertyCollection propertyModel;
	private Table qualifiersTable;
	private Button addButton;
	private Button deleteButton;
	private Button moveUpButton;
	private Button moveDownButton;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
	{
		super.createControls(parent, aTabbedPropertySheetPage);
		
		Composite sectionComposite = getWidgetFactory().createComposite(parent);
		
		GridLayout gridLayout = new GridLayout(2, false);
		sectionComposite.setLayout(gridLayout);
				
		// SWT.SINGLE means at most one row can be selected, which is why each handler looks only
		// at items[0].
		qualifiersTable = getWidgetFactory().createTable(sectionComposite, SWT.SINGLE | SWT.FULL_SELECTION);
		
		qualifiersTable.setHeaderVisible(true);
		
		GridData gridData = new GridData();
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		// A minimum height of 90 pixels keeps the table usable when the page gives the section
		// little room.
		gridData.minimumHeight = 90;
		
		qualifiersTable.setLayoutData(gridData);
		
		// The in-place editor is handed to the double-click listener, which positions it over the
		// clicked cell.
		TableEditor editor = new TableEditor(qualifiersTable);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		
		qualifiersTable.addListener(SWT.MouseDoubleClick, new AssociationPropertySection.QualifiersTableListener(qualifiersTable, editor){
    			
				// Overrides

				@Override
				public Property getProperty() {			
					// The listener edits the last element of the collection, while setInput
					// derives the owner from the first element.
					return propertyModel.<Property>getLast();		
				}
				
				@Override
				public void execute(Command.Command2 cmd) {
		    		executeCommand(cmd);
		        }
    	});
		
		// Create the table columns
	    final TableColumn col0 = new TableColumn(qualifiersTable, SWT.NONE);
	    col0.setWidth(100);
	    col0.setText(Messages.QualifiersPropertySection_0);
	    	    
	    final TableColumn col1 = new TableColumn(qualifiersTable, SWT.NONE);
	    col1.setWidth(150);
	    col1.setText(Messages.QualifiersPropertySection_1);
	    
	    Composite buttonRow = getWidgetFactory().createComposite(sectionComposite);
	    // Two equal columns filled row by row in creation order give Add and Move up on the first
	    // row and Delete and Move down on the second.
	    GridLayout buttonLayout = new GridLayout(2, true);
	    
	    buttonLayout.marginHeight = 0;
	    buttonLayout.marginWidth = 0;
	    
	    buttonRow.setLayout(buttonLayout);
	    
	    GridData layoutData = new GridData();
	    layoutData.verticalAlignment = SWT.TOP;
	    buttonRow.setLayoutData(layoutData);
	    
	    addButton = getWidgetFactory().createButton(buttonRow, Messages.QualifiersPropertySection_2, SWT.PUSH);
	    gridData = new GridData();
	    gridData.grabExcessHorizontalSpace = true;
	    gridData.horizontalAlignment = SWT.FILL;
	    addButton.setLayoutData(gridData);
	    addButton.addSelectionListener(new SelectionListener()
	    {	
	    	public void widgetSelected(SelectionEvent e)
	    	{			
	    		// Looks up the String primitive type by qualified name, scoped to the property's
	    		// namespace, and adds a qualifier with the default name and that type.
	    		Type type = DiagramUtils.getSharedRegistry().findType("UMLPrimitiveTypes::String", new ScopeRequest[] { ScopeRequest.forPackage(CastUtils.asNamespace(property)) }); //$NON-NLS-1$
	    		
	    		executeCommand(new AddQualifierCommand.Builder(property, Messages.QualifiersPropertySection_4, type));
		    }
    		
		    public void widgetDefaultSelected(SelectionEvent e) { }		    
    	});
	    
	    moveUpButton = getWidgetFactory().createButton(buttonRow, Messages.QualifiersPropertySection_5, SWT.PUSH);
	    gridData = new GridData();
	    gridData.grabExcessHorizontalSpace = true;
	    gridData.horizontalAlignment = SWT.FILL;
	    moveUpButton.setLayoutData(gridData);
	    moveUpButton.addSelectionListener(new SelectionListener()
	    {
	    	public void widgetSelected(SelectionEvent e)
	    	{
	    		Property property = null;
	    		
		    	TableItem[] items = qualifiersTable.getSelection();
		    	
		    	// With no row selected, no command is built and nothing happens.
		    	if (items.length != 0)
		    		property = (Property) items[0].getData();
		    	
		    	if (property != null)
		    		executeCommand(new MoveQualifierCommand.Builder(QualifiersPropertySection.this.property, property, -1));
		    }
    		
	    	public void widgetDefaultSelected(SelectionEvent e) { }
	    });
		
	    deleteButton = getWidgetFactory().createButton(buttonRow, Messages.QualifiersPropertySection_6, SWT.PUSH);
	    gridData = new GridData();
	    gridData.grabExcessHorizontalSpace = true;
	    gridData.horizontalAlignment = SWT.FILL;
	    deleteButton.setLayoutData(gridData);
	    deleteButton.addSelectionListener(new SelectionListener()
	    {
	    	public void widgetSelected(SelectionEvent e)
	    	{
	    		Property property = null;
	    		
	    		TableItem[] items = qualifiersTable.getSelection();
		    	
		    	if (items.length != 0)
		    		property = (Property) items[0].getData();
		    	
		    	if (property != null)
		    		executeCommand(new DeleteCommand.Builder(new EObject[] { property }));
	    	}
		    
	    	public void widgetDefaultSelected(SelectionEvent e) { }	    	
	    });
	    
	    moveDownButton = getWidgetFactory().createButton(buttonRow, Messages.QualifiersPropertySection_8, SWT.PUSH);
	    
	    gridData = new GridData();
	    gridData.grabExcessHorizontalSpace = true;
	    gridData.horizontalAlignment = SWT.FILL;
	    moveDownButton.setLayoutData(gridData);
	    moveDownButton.addSelectionListener(new SelectionListener()
	    {	    	
    		public void widgetSelected(SelectionEvent e)
		    {
    			Property qualifier = null;
    		
    			TableItem[] items = qualifiersTable.getSelection();
		    	
    			if (items.length != 0)
    				qualifier = (Property) items[0].getData();
		    	
		    	if (qualifier != null)
		    		executeCommand(new MoveQualifierCommand.Builder(property, qualifier, +1));
		    }
    		
		    public void widgetDefaultSelected(SelectionEvent e) { }
	    });
	}
	
	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
	    	
		super.setInput(part, selection);
		
		resolveInput(selection, PropertyCollection.class, ElementAdapterKey.class);
		
		// The collection is read from index 0 without a check, so setInput relies on resolveInput
		// leaving at least one entry.
		this.propertyModel = (PropertyCollection) packages.get(0);
		
		// The owner of the first element must be a Property. Otherwise the Eclipse assertions
		// throw and property is not set.
		Element element = propertyModel.<Property>getFirst().getOwner();
		Assert.isNotNull(element);
		Assert.isTrue(element instanceof Property);
		this.property = (Property) element;
	}
	
	public boolean shouldUseExtraSpace() {
		return true;
	}
	
	@Override
	public void refresh()
	{
		// The rows are cleared and rebuilt from the model, so their order always matches
		// getQualifiers, but any selection is lost. For example, a qualifier "id" typed String
		// becomes the row ["id", "String"], and an untyped one shows an empty type cell.
		qualifiersTable.removeAll();
		
		for (Iterator<Property> iterator = property.getQualifiers().iterator(); iterator.hasNext();) {
			
			Property qualifier = iterator.next();
			
			TableItem item = new TableItem(qualifiersTable, SWT.NONE);
			item.setData(qualifier);
			
			Type type = qualifier.getType();
			
			item.setText(new String[] { qualifier.getName(), type!= null ? type.getName() : "" }); //$NON-NLS-1$
		}
	}
	

}
