/*
 * Shows the qualifiers of a property in a two-column table of name and type, and changes them only
 * through commands. setInput takes the first loaded PropertyList and derives the owning Property
 * from the owner of that list's first element. refresh rebuilds the table rows from that owner's
 * qualifiers, storing each qualifier as its row's data. The add, up, remove and down buttons read
 * the selected row's qualifier and pass a create, shift or delete command to executeCommand.
 * createControls must run before refresh, and setInput must run before refresh or any button uses
 * owner.
 */
package com.velmetia.obf.propertysections;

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

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.uml.packages.CreateQualifierCommand;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.obf.adapters.NamedElementList;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.adapters.PropertyList;
import com.velmetia.obf.shiftqualifier.ShiftQualifierOperation;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.util.ClassifierUtil;

/**
 * <p>
 * A section for Qualified Association qualifiers
 * </p>
 * 
 */
public class QualifiersPropertySection
    extends
    ElementPropertySection<PropertyList>
{

  /** Property we're showing the qualifiers for */
  private Property owner;

  /**
   * Qualifier set
   */
  private PropertyList qualifierSet;

  /** Property SWT table */
  private Table table;

  /** Add button */
  private Button addButton;

  /** Remove button */
  private Button remove;

  /** Move qualifier up button */
  private Button up;

  /** Move qualifier down button */
  private Button down;

  /**
   * {@inheritDoc}
   */
  @Override
  public void createControls(final Composite parent, final TabbedPropertySheetPage aTabbedPropertySheetPage)
  {
    super.createControls(parent, aTabbedPropertySheetPage);

    final Composite composite = getWidgetFactory().createComposite(parent);
    composite.setLayout(new GridLayout(2, false));

    // SWT.SINGLE allows at most one selected row, which is why each button handler reads only
    // selection[0]; FULL_SELECTION highlights the whole row rather than the first cell.
    table = getWidgetFactory().createTable(composite, SWT.SINGLE | SWT.FULL_SELECTION);
    table.setHeaderVisible(true);
    final GridData layoutData = new GridData();
    layoutData.grabExcessVerticalSpace = true;
    layoutData.verticalAlignment = SWT.FILL;
    layoutData.minimumHeight = 90; // minimum height for initial size requests
    table.setLayoutData(layoutData);
    // The editor is handed to the double-click listener below, and grabHorizontal makes any
    // control it places fill the width of its cell.
    final TableEditor editor = new TableEditor(table);
    editor.horizontalAlignment = SWT.LEFT;
    editor.grabHorizontal = true;

    // Double-clicks are handled by the shared qualifier table listener, which is given this table
    // and editor. The property it works on comes from getProperty, which here returns the last
    // element of the loaded qualifierSet.
    table.addListener(SWT.MouseDoubleClick, new AssociationQualifiersSection.QualifierTableListener(table, editor) {
      /**
       * {@inheritDoc}
       */
      @Override
      public Property getProperty()
      {
        return qualifierSet.getLast();
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void execute(final UmlCommand command)
      {
        // Forwards to the section's executeCommand; the outer-class qualifier binds the call to
        // the enclosing section instance.
        QualifiersPropertySection.this.executeCommand(command);
      }
    });

    // Column 0 holds the qualifier name and column 1 its type name, matching the two strings
    // refresh writes into each row.
    final TableColumn column1 = new TableColumn(table, SWT.NONE);
    column1.setWidth(100);
    column1.setText(Messages.QualifiersPropertySection_0);

    final TableColumn column2 = new TableColumn(table, SWT.NONE);
    column2.setWidth(150);
    column2.setText(Messages.QualifiersPropertySection_1);

    // Add buttons grid
    final Composite buttonComposite = getWidgetFactory().createComposite(composite);
    // The two equal-width columns fill in creation order, so add and up share the first row and
    // remove and down share the second.
    final GridLayout buttonLayout = new GridLayout(2, true);
    buttonLayout.marginHeight = 0;
    buttonLayout.marginWidth = 0;
    buttonComposite.setLayout(buttonLayout);
    final GridData buttonLayoutData = new GridData();
    buttonLayoutData.verticalAlignment = SWT.TOP;
    buttonComposite.setLayoutData(buttonLayoutData);

    // Add button, immediately adds a qualifier
    addButton = getWidgetFactory().createButton(buttonComposite, Messages.QualifiersPropertySection_2, SWT.PUSH);

    final GridData addButtonLayoutData = new GridData();
    addButtonLayoutData.grabExcessHorizontalSpace = true;
    addButtonLayoutData.horizontalAlignment = SWT.FILL;
    addButton.setLayoutData(addButtonLayoutData);
    addButton.addSelectionListener(new SelectionListener() {
      /**
       * {@inheritDoc}
       */
      public void widgetSelected(final SelectionEvent e)
      {
        // Every new qualifier is typed String. The qualified name is resolved through the shared
        // registry with a single scope, the package that ClassifierUtil.getScope returns for the
        // owning property.
        final Type typeResult = DiagramUtils.getSharedRegistry().resolveType("UMLPrimitiveTypes::String", null,
          new ScopeRequest[] {
            ScopeRequest.forPackage(ClassifierUtil.getScope(owner))
          });
        // The qualifier is created on owner with a fixed default name from the message bundle and
        // the type resolved above.
        executeCommand(new CreateQualifierCommand(new CreateQualifierCommand.Config(owner, Messages.QualifiersPropertySection_4,
          typeResult)));
      }

      /**
       * {@inheritDoc}
       */
      public void widgetDefaultSelected(final SelectionEvent e)
      {
        // do nothing
      }
    });

    // Up button
    up = getWidgetFactory().createButton(buttonComposite, Messages.QualifiersPropertySection_5, SWT.PUSH);

    final GridData upButtonLayoutData = new GridData();
    upButtonLayoutData.grabExcessHorizontalSpace = true;
    upButtonLayoutData.horizontalAlignment = SWT.FILL;
    up.setLayoutData(upButtonLayoutData);
    up.addSelectionListener(new SelectionListener() {
      /**
       * {@inheritDoc}
       */
      public void widgetSelected(final SelectionEvent e)
      {
        // The qualifier is read from the data that refresh stored on the selected row; when no row
        // is selected, nothing is executed.
        Property qualifier = null;
        final TableItem[] selection = table.getSelection();
        if (selection.length != 0) {
          qualifier = (Property)selection[0].getData();
        }
        if (qualifier != null) {
          // The up button passes an offset of -1 and the down button +1. How the list is
          // reordered, and what happens at either end of it, is left to ShiftQualifierOperation.
          executeCommand(new ShiftQualifierOperation(new ShiftQualifierOperation.ShiftQualifierData(owner, qualifier, -1)));
        }
      }

      /**
       * {@inheritDoc}
       */
      public void widgetDefaultSelected(final SelectionEvent e)
      {
        // do nothing
      }
    });

    // Remove button
    remove = getWidgetFactory().createButton(buttonComposite, Messages.QualifiersPropertySection_6, SWT.PUSH);

    final GridData removeButtonLayoutData = new GridData();
    removeButtonLayoutData.grabExcessHorizontalSpace = true;
    removeButtonLayoutData.horizontalAlignment = SWT.FILL;
    remove.setLayoutData(removeButtonLayoutData);
    remove.addSelectionListener(new SelectionListener() {
      /**
       * {@inheritDoc}
       */
      public void widgetSelected(final SelectionEvent e)
      {
        Property qualifier = null;
        final TableItem[] selection = table.getSelection();
        if (selection.length != 0) {
          qualifier = (Property)selection[0].getData();
        }
        if (qualifier != null) {
          // The selected qualifier is wrapped in a one-element array because the delete parameters
          // take an array of objects.
          executeCommand(new DeleteCommand(new DeleteCommand.Parameters(new EObject[] {
            qualifier
          })));
        }
      }

      /**
       * {@inheritDoc}
       */
      public void widgetDefaultSelected(final SelectionEvent e)
      {
        // do nothing
      }
    });

    // Down button
    down = getWidgetFactory().createButton(buttonComposite, Messages.QualifiersPropertySection_8, SWT.PUSH);

    final GridData downButtonLayoutData = new GridData();
    downButtonLayoutData.grabExcessHorizontalSpace = true;
    downButtonLayoutData.horizontalAlignment = SWT.FILL;
    down.setLayoutData(downButtonLayoutData);
    down.addSelectionListener(new SelectionListener() {
      /**
       * {@inheritDoc}
       */
      public void widgetSelected(final SelectionEvent e)
      {
        Property qualifier = null;
        final TableItem[] selection = table.getSelection();
        if (selection.length != 0) {
          qualifier = (Property)selection[0].getData();
        }
        if (qualifier != null) {
          // Same flow as the up button, with an offset of 1.
          executeCommand(new ShiftQualifierOperation(new ShiftQualifierOperation.ShiftQualifierData(owner, qualifier, 1)));
        }
      }

      /**
       * {@inheritDoc}
       */
      public void widgetDefaultSelected(final SelectionEvent e)
      {
        // do nothing
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setInput(final IWorkbenchPart part, final ISelection selection)
  {
    super.setInput(part, selection);

    // loadElements fills elements from the selection, and the first loaded list becomes
    // qualifierSet. If nothing is loaded, get(0) throws.
    loadElements(selection, PropertyList.class, NamedElementList.class);
    qualifierSet = elements.get(0);

    // The owner of the list's first element is used as the owning property, so the list must not
    // be empty. The Assert calls throw if that owner is null or is not a Property, for example
    // when the first element is owned by a class.
    final Element owningProperty = qualifierSet.getFirst().getOwner();
    Assert.isNotNull(owningProperty);
    Assert.isTrue(owningProperty instanceof Property);
    owner = ((Property)owningProperty);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean shouldUseExtraSpace()
  {
    // Returning true lets the section take the extra space, so the table, which grabs excess
    // vertical space, can grow beyond its minimum height.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void refresh()
  {
    // The table is cleared and rebuilt on every refresh, so row order follows the model's
    // qualifier order and rows for deleted qualifiers disappear.
    table.removeAll();

    for (final Iterator iterator = owner.getQualifiers().iterator(); iterator.hasNext();) {
      final Property qualifier = (Property)iterator.next();
      final TableItem item = new TableItem(table, SWT.NONE);
      item.setData(qualifier);
      // A qualifier with no type shows an empty second cell instead of failing on getName; for
      // example, a qualifier named key with no type shows "key" and "".
      item.setText(new String[] {
        qualifier.getName(), qualifier.getType() != null ? qualifier.getType().getName() : ""
      });
    }
  }

}
