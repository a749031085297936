/*
 * Shows the owned parameters of one UML TemplateSignature in a three-column table (parameter name,
 * constraining classifiers, and a button cell), and edits them through undoable commands. setInput
 * resolves the signature from the workbench selection, with adaptElement mapping a selected
 * TemplateParameter to its signature. refresh rebuilds one row per classifier template parameter.
 * The add, remove, up and down buttons change the signature's parameter list. Double-clicking a
 * name cell opens an inline text editor that renames the parameter's owned classifier; selecting a
 * row puts a push button in the third column that opens a dialog to replace the constraining
 * classifiers. selectedParameter carries the row to reselect across the next refresh.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.umllab.operation.ListChangeCommand;
import com.velmetia.umllab.operation.SetConstrainingClassifiersCommand;
import com.velmetia.umllab.operation.SetFeatureOperation;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.obf.labelprovider.ElementLabelProvider;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.diagram.ui.DiagramUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.edit.ui.celleditor.FeatureEditorDialog;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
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
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ClassifierTemplateParameter;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Widgets are built once in createControls; the model references (signature, selectedParameter)
 * change with setInput and the button commands.
 */
public class TemplateParameterSection extends ElementPropertySection<TemplateSignature> {

  /**
   * Set by setInput to the first loaded signature; refresh does nothing while it is null, and the
   * add, up and down commands edit its owned parameter list.
   */
  private TemplateSignature signature;
  
  /**
   * Row to select after the next refresh, matched by identity; add, up and down set it, and
   * refresh clears it once used.
   */
  private TemplateParameter selectedParameter;
  
  private CLabel label;

  private Table table;

  /**
   * One editor is shared by the column-2 classifier button and the column-0 name text; each new
   * control disposes the one shown before, so at most one is live.
   */
  private TableEditor tableEditor;
  
  private Button addButton;

  private Button removeButton;

  private Button upButton;

  private Button downButton;

  /**
   * Works on the first selected row only, and only when that row's data is a
   * ClassifierTemplateParameter; other rows are ignored.
   */
  private final class ClassifierSelectionListener implements SelectionListener {
    public void widgetSelected(SelectionEvent e) {
      TableItem[] items = table.getSelection();
      if (items.length == 0) return;
      if (items[0] == null) return;
      if (!(items[0].getData() instanceof ClassifierTemplateParameter)) return;
      ClassifierTemplateParameter param = (ClassifierTemplateParameter)items[0].getData();
      
      // Candidates are the elements collected from the package scope of the parameter's scope
      // element, keeping Classifiers but excluding Associations.
      Collection lookupResult = DiagramUtils.getSharedRegistry().collectElements(new ScopeRequest[] { ScopeRequest.forPackage(ClassifierUtil.getScopeElement(param)) });
      List candidates = new ArrayList();
      for (Iterator i = lookupResult.iterator(); i.hasNext();) {
        Element e1 = (Element)i.next();
        if (e1 instanceof Classifier && !(e1 instanceof Association)) {
          candidates.add((Classifier)e1);
        }
      }

      // The dialog starts from the parameter's current constraining classifiers and offers the
      // candidates gathered above.
      FeatureEditorDialog addEditor = new FeatureEditorDialog(getPart().getSite().getShell(), new ElementLabelProvider(), param, 
        UMLPackage.Literals.CLASS, 
        param.getConstrainingClassifiers(), Messages.TemplateParameterPropertySection_0, candidates, false, true); 
      // Nothing changes on cancel or a null result; non-Classifier results are dropped, and
      // REPLACE mode makes the chosen list replace the whole constraining list.
      if (addEditor.open() == Dialog.OK && addEditor.getResult() != null) {
        List result = new ArrayList();
        for (Object o : addEditor.getResult()) {
          if (o instanceof Classifier) result.add((Classifier)o);
        }
        executeCommandFor(new SetConstrainingClassifiersCommand.Arguments(param, ListChangeCommand.Mode.REPLACE, (Classifier[])result.toArray(new Classifier[result.size()])));
      }
    }
    public void widgetDefaultSelected(SelectionEvent e) {}
  }

  /**
   * Hit-tests a double-click against the cells of each row, starting at the top visible row; only
   * the name column opens an editor, and clicks on other cells just select the row.
   */
  private final class TableClickListener implements Listener {
    private static final int NAME_COLUMN = 0;
    private final Table table;
    private final TableEditor cellEditor;
    
    private TableClickListener(Table table, TableEditor cellEditor) {
      this.table = table;
      this.cellEditor = cellEditor;
    }
    
    public void handleEvent(Event event) {
      // Disposes whatever control the shared editor shows (for example the classifier button)
      // before hit-testing.
      if (cellEditor.getEditor() != null) cellEditor.getEditor().dispose();
      Rectangle clientArea = table.getClientArea();
      Point pt = new Point(event.x, event.y);
      int index = table.getTopIndex();
      while (index < table.getItemCount()) {
        boolean visible = false;
        final TableItem item = table.getItem(index);
        for (int i = 0; i < table.getColumnCount(); i++) {
          Rectangle rect = item.getBounds(i);
          if (rect.contains(pt)) {
            final Text text;
            table.select(index);
            switch (i) {
              case NAME_COLUMN:
                // name column clicked
                text = new Text(table, SWT.NONE);
                cellEditor.setEditor(text, item, i);
                text.setText(item.getText(i));
                
                CellEditorListener listener = new CellEditorListener(table, item, text);
                text.addListener(SWT.DefaultSelection, listener);
                text.addListener(SWT.Traverse, listener);
                text.addListener(SWT.FocusOut, listener);
                text.selectAll();
                text.setFocus();
                return;
            }
          }
          // A row counts as visible if any of its cells intersects the client area.
          if (!visible && rect.intersects(clientArea)) {
            visible = true;
          }
        }
        // The first row with no visible cell ends the scan, so rows scrolled below the view are
        // never tested.
        if (!visible) return;
        index++;
      }
    }
    
    /**
     * Enter or Return/Tab commit the text; Escape closes without saving; losing focus also
     * disposes the text without saving.
     */
    private final class CellEditorListener implements Listener {
      private final TableItem item;
      private final Text text;
      private final Table table;
  
      private CellEditorListener(Table table, TableItem item, Text text) {
        this.table = table;
        this.item = item;
        this.text = text;
      }
      
      public void handleEvent(final Event e) {
        switch (e.type) {
          case SWT.DefaultSelection:
            saveValue(item, text.getText());
            text.dispose();
            // doit=false stops SWT's default handling of the key, and the row is reselected by
            // index because disposing the text leaves the table without focus on it.
            e.doit = false;
            table.select(table.indexOf(item));
            break;
          case SWT.FocusOut:
            text.dispose();
            break;
          case SWT.Traverse:
            switch (e.detail) {
              case SWT.TRAVERSE_RETURN:
              case SWT.TRAVERSE_TAB_PREVIOUS:
              case SWT.TRAVERSE_TAB_NEXT:
                saveValue(item, text.getText());
                //$FALL-THROUGH$
              case SWT.TRAVERSE_ESCAPE:
                text.dispose();
                e.doit = false;
                table.select(table.indexOf(item));
                break;
            }
            break;
        }
      }

      /**
       * Renames only when the row holds a parameter whose owned parametered element is a
       * Classifier; the new name is written to NamedElement.name through a command.
       */
      private void saveValue(TableItem item, String value) {
        TemplateParameter param = (TemplateParameter)item.getData();
        if (param == null) return;
        if (!(param.getOwnedParameteredElement() instanceof Classifier)) return;
        executeCommandFor(new SetFeatureOperation.Data(EditorMessages.NamedElementPropertySection_0, param.getOwnedParameteredElement(), UMLPackage.Literals.NAMED_ELEMENT__NAME, value));
      }
    }
  }

  @Override
  public void createControls(final Composite parent, final TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(parent, aTabbedPropertySheetPage);
    Composite composite= this.getWidgetFactory().createFlatFormComposite(parent);
    // The label sits top-left with a 4-pixel top offset; the table starts 85 pixels from the left,
    // aligned with the label's top.
    this.label = this.getWidgetFactory().createCLabel(composite, Messages.TemplateParameterPropertySection_1 + ":", SWT.NONE); //$NON-NLS-1$
    FormData formData= new FormData();
    formData.left= new FormAttachment(0, 0);
    formData.top= new FormAttachment(0, 4);
    this.label.setLayoutData(formData);
    this.table = this.getWidgetFactory().createTable(composite, SWT.SINGLE | SWT.FULL_SELECTION);
    this.table.setHeaderVisible(true);
    
    formData = new FormData();
    formData.left = new FormAttachment(0, 85);
    formData.top = new FormAttachment(this.label, 0, SWT.TOP);
    this.table.setLayoutData(formData);
    
    // Column widths are 70, 250 and 60; the header-less third column only hosts the push button
    // placed by the selection listener.
    TableColumn column = new TableColumn(table, SWT.LEFT);
    column.setText(Messages.TemplateParameterPropertySection_2);
    column.setWidth(70);

    column = new TableColumn(table, SWT.LEFT);
    column.setText(Messages.TemplateParameterPropertySection_3);
    column.setWidth(250);
    
    column = new TableColumn(table, SWT.LEFT);
    column.setText(""); //$NON-NLS-1$
    column.setWidth(60);
    
    tableEditor = new TableEditor(table);
    tableEditor.horizontalAlignment = SWT.LEFT;
    tableEditor.grabHorizontal = true;
    
    // Each row selection replaces the shared editor's control with a push button in column 2 of
    // that row, wired to ClassifierSelectionListener.
    table.addSelectionListener(new SelectionListener() {
      public void widgetSelected(final SelectionEvent e) {
        final TableEditor edit = tableEditor;
        if (edit.getEditor() != null) edit.getEditor().dispose();
        Button editor = new Button(table, SWT.PUSH);
        editor.setText(Messages.TemplateParameterPropertySection_5); 
        editor.addSelectionListener(new ClassifierSelectionListener());
        edit.minimumWidth = editor.getSize().x;
        edit.horizontalAlignment = SWT.LEFT;
        edit.setEditor(editor, (TableItem)e.item, 2);
      }
      public void widgetDefaultSelected(SelectionEvent e) {}
    });
    // The name editor opens on double-click, so a single click only selects the row and shows the
    // button.
    table.addListener(SWT.MouseDoubleClick, new TableClickListener(table, tableEditor));

    int buttonWidth = 60;
    this.addButton = this.getWidgetFactory().createButton(composite, Messages.TemplateParameterPropertySection_6, SWT.PUSH); //$NON-NLS-1$
    addButton.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        // The new parameter's class name ends in the displayed row count plus one; with two rows
        // shown it ends in 3.
        UmlCommand o = new UmlCommand<UmlCommand.UmlCommandArguments>(Messages.TemplateParameterPropertySection_7, null) { 
          protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
            org.eclipse.uml2.uml.Class clazz = UMLFactory.eINSTANCE.createClass();
            clazz.setName(Messages.TemplateParameterPropertySection_8 + (table.getItemCount() + 1)); 
            // Creates a ClassifierTemplateParameter owned by the signature, with a fresh Class as
            // its owned parametered element so refresh shows it.
            TemplateParameter templateParam = signature.createOwnedParameter(UMLPackage.eINSTANCE.getClassifierTemplateParameter());
            templateParam.setOwnedParameteredElement(clazz);
            signature.getOwnedParameters().add(templateParam);
            // Makes the next refresh select the new row.
            selectedParameter = templateParam;
            if (tableEditor.getEditor() != null) tableEditor.getEditor().dispose();
            table.pack(true);
            return Status.OK_STATUS;
          }
        };
        executeCommand(o);
      }
      public final void widgetDefaultSelected(SelectionEvent e) {}
    });
    // The buttons form a 2x2 grid right of the table: add and up on the label's row, remove and
    // down below them.
    formData = new FormData();
    formData.top = new FormAttachment(this.label, 0, SWT.TOP);
    formData.left = new FormAttachment(this.table, 5, SWT.RIGHT);
    formData.width = buttonWidth;
    addButton.setLayoutData(formData);
    
    removeButton = this.getWidgetFactory().createButton(composite, Messages.TemplateParameterPropertySection_9, SWT.PUSH);
    removeButton.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        // Needs a selected row; the command destroys the model element stored as that row's data
        // and disposes the shared editor's control.
        if (table.getSelectionCount() == 0) return;
        UmlCommand o = new UmlCommand<UmlCommand.UmlCommandArguments>(Messages.TemplateParameterPropertySection_10, null) { 
          protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
            ((Element)table.getSelection()[0].getData()).destroy();
            if (tableEditor.getEditor() != null) tableEditor.getEditor().dispose();
            return Status.OK_STATUS;
          }
        };
        executeCommand(o);
      }

      public void widgetDefaultSelected(SelectionEvent e) {}
    });
    formData = new FormData();
    formData.top = new FormAttachment(addButton);
    formData.left = new FormAttachment(table, 5);
    formData.width = buttonWidth;
    removeButton.setLayoutData(formData);

    upButton = this.getWidgetFactory().createButton(composite, Messages.TemplateParameterPropertySection_11, SWT.PUSH);
    upButton.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        final Table table = TemplateParameterSection.this.table;
        // Row 0 cannot move up; with no selection the index is -1, which passes here and is caught
        // by the empty-selection check below.
        if (table.getSelectionIndex() == 0) return; // cannot move up if already the top element
        final TableItem[] selection = table.getSelection();
        if (selection == null || selection.length == 0 || selection[0] == null) return;
        UmlCommand o = new UmlCommand<UmlCommand.UmlCommandArguments>(Messages.TemplateParameterPropertySection_12, null) {
          protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
            List targetList = signature.getOwnedParameters();
            TemplateParameter elem = (TemplateParameter)selection[0].getData();
            // The element is removed and reinserted one position earlier in the signature's list;
            // moving C in [A, B, C] gives [A, C, B].
            int idx = targetList.indexOf(elem);
            targetList.remove(elem);
            targetList.add(idx - 1, elem);
            if (tableEditor.getEditor() != null) tableEditor.getEditor().dispose();
            return Status.OK_STATUS;
          }};
        executeCommand(o);
        // Set after the command runs so the moved parameter stays selected once refresh rebuilds
        // the rows.
        selectedParameter = (TemplateParameter)selection[0].getData();
      }
      public final void widgetDefaultSelected(SelectionEvent e) {}
    });
    formData = new FormData();
    formData.top = new FormAttachment(addButton, 0, SWT.TOP);
    formData.left = new FormAttachment(addButton);
    formData.width = buttonWidth;
    upButton.setLayoutData(formData);

    downButton = this.getWidgetFactory().createButton(composite, Messages.TemplateParameterPropertySection_13, SWT.PUSH);
    downButton.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        final Table table = TemplateParameterSection.this.table;
        // The last displayed row cannot move down.
        if (table.getSelectionIndex() == table.getItemCount() - 1) return; // cannot move down if already the last element
        final TableItem[] selection = table.getSelection();
        if (selection == null || selection.length == 0 || selection[0] == null) return;
        UmlCommand o = new UmlCommand<UmlCommand.UmlCommandArguments>(Messages.TemplateParameterPropertySection_14, null) { 
          protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
            List targetList = signature.getOwnedParameters();
            TemplateParameter elem = (TemplateParameter)selection[0].getData();
            int idx = targetList.indexOf(elem);
            targetList.remove(elem);
            // After removal the list is one shorter, so the old index plus one is checked against
            // the new size: moving A in [A, B, C] inserts at 1, giving [B, A, C]; moving B finds 2
            // >= 2 and appends, giving [A, C, B].
            if (idx + 1 >= targetList.size()) {
              targetList.add(targetList.size(), elem);  // add at the bottom
            } else {
              targetList.add(idx + 1, elem);            // insert after idx
            }
            if (tableEditor.getEditor() != null) tableEditor.getEditor().dispose();
            return Status.OK_STATUS;
          }};
        executeCommand(o);
        // Keeps the moved parameter selected after the next refresh.
        selectedParameter = (TemplateParameter)selection[0].getData();
      }
      public final void widgetDefaultSelected(SelectionEvent e) {}
    });
    formData = new FormData();
    formData.top = new FormAttachment(removeButton, 0, SWT.TOP);
    formData.left = new FormAttachment(removeButton);
    formData.width = buttonWidth;
    downButton.setLayoutData(formData);
  }

  /**
   * The section uses the first TemplateSignature loaded from the selection and throws a
   * RuntimeException when none can be extracted.
   */
  public void setInput(final IWorkbenchPart part, final ISelection selection) {
    super.setInput(part, selection);
    this.loadElements(selection, TemplateSignature.class, TemplateSignature.class);
    if (elements.size() > 0) {
      signature = elements.get(0);
    } else {
      throw new RuntimeException("unable to extract TemplateSignature from selection");
    }
  }

  @Override
  protected <X> X adaptElement(Class<X> signatureClass, Class<?> labelPair, Object obj) {
    if (obj instanceof TemplateParameter) {
      return (X) ((TemplateParameter)obj).getSignature();
    }
    return super.adaptElement(signatureClass, labelPair, obj);
  }

  @Override
  public void refresh() {
    // Until setInput has found a signature there is nothing to show.
    if (signature == null) return;
    // All rows are rebuilt from the model, so row order follows the signature's owned parameter
    // list.
    table.removeAll();
    TemplateParameter param;
    for (Iterator i = signature.getOwnedParameters().iterator(); i.hasNext();) {
      param = (TemplateParameter)i.next();
      // Parameters that are not ClassifierTemplateParameters, or whose parametered element is not
      // a Classifier, get no row.
      if (!(param instanceof ClassifierTemplateParameter)) continue;
      ((ClassifierTemplateParameter)param).getConstrainingClassifiers();
      ParameterableElement pe = param.getParameteredElement();
      if (!(pe instanceof Classifier)) continue;
      Classifier clazz = (Classifier)pe;
      
      List classifiers = ((ClassifierTemplateParameter)param).getConstrainingClassifiers();
      // Constraining classifier names are joined with ", "; classifiers X and Y give "X, Y", and
      // none gives an empty cell.
      StringBuffer sb = new StringBuffer();
      for(int x=0; x<classifiers.size(); x++) {
        if (x>0){
          sb.append(", ");
        }
        sb.append(((Classifier)classifiers.get(x)).getName());
      }
      TableItem item = new TableItem(table, SWT.LEFT);
      // The parameter itself is stored as row data; the remove, reorder, rename and classifier
      // actions read it back from here.
      item.setData(param);
      item.setText(new String[] {clazz.getName(), sb.toString()});
    }
    // Reselects the remembered parameter by identity, then clears it so later refreshes do not
    // select it again.
    if (selectedParameter != null) {
      for (TableItem item : table.getItems()) {
        if(item.getData() == selectedParameter) {
          table.select(table.indexOf(item));
          break;
        }
      }
      selectedParameter = null;
    }
  }
}
