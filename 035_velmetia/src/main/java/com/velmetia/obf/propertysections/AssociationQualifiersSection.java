/*
 * Shows both member ends of a selected UML association side by side, each with buttons to choose
 * its subsetted and redefined properties and an editable table of its qualifiers. createControls
 * must run first: it builds one MemberEndSection per end, and setInput and refresh rely on those
 * two fields. setInput hands member ends 0 and 1 of the first selected association to the two end
 * sections, and refresh copies each end's data back into its widgets. Every change is wrapped in a
 * UmlCommand and passed to the section's executeCommand. The reusable listener classes reach it
 * through abstract hooks (getProperty, getShell, execute), which anonymous subclasses in
 * MemberEndSection fill in.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.umllab.operation.ListChangeCommand;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.SetFeatureOperation;
import com.velmetia.umllab.operation.SetRedefinedPropertiesCommand;
import com.velmetia.umllab.operation.SubsetPropertiesCommand;
import com.velmetia.umllab.operation.SetTypeCommand;
import com.velmetia.obf.proposals.ElementProposalAdapter;
import com.velmetia.uml.packages.CreateQualifierCommand;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.shiftqualifier.ShiftQualifierOperation;
import com.velmetia.obf.contentassist.ContentAssistUtil;
import com.velmetia.obf.contentassist.ElementProposalProvider;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.obf.labelprovider.ElementLabelProvider;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.obf.viewers.ViewerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.ui.celleditor.FeatureEditorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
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

public class AssociationQualifiersSection extends ElementPropertySection<Association> {
   
   
    /**
     * Both are null until createControls runs; setInput later gives them member ends 0 and 1 of
     * the selected association.
     */
    private MemberEndSection firstEndSection;
    private MemberEndSection secondEndSection;
    
    
    /**
     * Opens a multi-select dialog that offers properties from the end's classifier, then replaces
     * the end's redefined properties with the chosen ones through a command. Subclasses supply the
     * property, the parent shell and the way commands are run.
     */
    public abstract static class RedefinedPropertiesListener implements SelectionListener {

        protected abstract Property getProperty();

        protected abstract Shell getShell();

        protected abstract void execute(UmlCommand cmd);

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Without a property there is nothing to edit, so the listener logs with a new
            // NullPointerException, which carries a stack trace, and opens no dialog.
            if(getProperty() == null) {
                UmlLabLogger.getInstance().log(Messages.AssociationQualifiersPropertySection_0, new NullPointerException());
                return;
            }

            // The choices are every Property among all elements owned, directly or nested, by the
            // classifier that ClassifierUtil finds. When no classifier is found the list stays
            // empty, so the dialog offers no new choices.
            List<Property> propList = new ArrayList<Property>();

            if(ClassifierUtil.getClassifier(getProperty()) != null) {
                for(Iterator i = ClassifierUtil.getClassifier(getProperty()).allOwnedElements().iterator(); i.hasNext();) {
                    Object one = i.next();
                    if(one instanceof Property) {
                        propList.add((Property) one);
                    }
                }
            }
            
            // The dialog starts from the end's current redefined properties, offers propList as
            // choices and, per EMF's FeatureEditorDialog arguments, is single-line with sorted
            // choices.
            FeatureEditorDialog dialog = new FeatureEditorDialog(getShell(), new ElementLabelProvider(),
                    getProperty(), UMLPackage.Literals.PROPERTY, getProperty().getRedefinedProperties(), Messages.AssociationQualifiersPropertySection_1, propList, false, true);

            // Cancel or a null result leaves the model untouched. Only Property instances from the
            // result are kept.
            if(dialog.open() == Window.OK && dialog.getResult() != null) {
                List<Property> newProps = new ArrayList<Property>();
                for(Object one : dialog.getResult()) {
                    if(one instanceof Property) {
                        newProps.add((Property) one);
                    }
                }

                // REPLACE mode is given the live redefined list and the whole chosen set, not the
                // additions or removals.
                execute(new SetRedefinedPropertiesCommand(new SetRedefinedPropertiesCommand.Arguments(ListChangeCommand.Mode.REPLACE, getProperty().getRedefinedProperties(), newProps
                        .toArray(new Property[newProps.size()]))));
            }
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent arg0) {
        }

    }

    /**
     * Works like RedefinedPropertiesListener but edits the subsetted properties of the end, with
     * the same choice list taken from the classifier.
     */
    public abstract static class SubsettedPropertiesListener implements SelectionListener {

        protected abstract Shell getShell();

        protected abstract Property getProperty();

        protected abstract void execute(UmlCommand cmd);

        @Override
        public void widgetSelected(SelectionEvent e) {
            if(getProperty() == null) {
                UmlLabLogger.getInstance().log(Messages.AssociationQualifiersPropertySection_2, new NullPointerException());
                return;
            }

            List<Property> propList = new ArrayList<Property>();

            if(ClassifierUtil.getClassifier(getProperty()) != null) {
                for(Iterator i = ClassifierUtil.getClassifier(getProperty()).allOwnedElements().iterator(); i.hasNext();) {
                    Object one = i.next();
                    if(one instanceof Property) {
                        propList.add((Property) one);
                    }
                }
            }
            
            FeatureEditorDialog dialog = new FeatureEditorDialog(getShell(), new ElementLabelProvider(),
                    getProperty(), UMLPackage.Literals.PROPERTY, getProperty().getSubsettedProperties(), Messages.AssociationQualifiersPropertySection_3, propList, false, true);

            if(dialog.open() == Window.OK && dialog.getResult() != null) {
                List<Property> newProps = new ArrayList<Property>();
                for(Object one : dialog.getResult()) {
                    if(one instanceof Property) {
                        newProps.add((Property) one);
                    }
                }

                // Unlike the redefined case, the command arguments take the owning property itself
                // rather than its live list, together with the full chosen set.
                execute(new SubsetPropertiesCommand(new SubsetPropertiesCommand.Arguments(getProperty(), ListChangeCommand.Mode.REPLACE, newProps
                        .toArray(new Property[newProps.size()]))));
            }
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent arg0) {
        }

    }

    //----------------------------------------------------------
    //  QualifierTableListener
    //----------------------------------------------------------

    public abstract static class QualifierTableListener implements Listener {

        /**
         * These indices must match the order in which MemberEndSection creates the table columns:
         * name first, type second.
         */
        private static final int COLUMN_NAME = 0;
        private static final int COLUMN_TYPE = 1;

        private final Table table;
        private final TableEditor editor;

        /**
         * When true, a committed edit also rewrites the cell text at once. The value is copied
         * into each CellEditorListener when its editor opens, so setRefresh only affects editors
         * opened afterwards.
         */
        private boolean refresh = false;
        /**
         * Replaced each time a cell editor opens. CellEditorListener reads it to ignore events
         * while its popup is open and to resolve a typed type name.
         */
        private ElementProposalAdapter proposalAdapter;

        public QualifierTableListener(final Table table, final TableEditor editor) {
            this.table = table;
            this.editor = editor;
        }

        public void setRefresh(boolean refresh) {
            this.refresh = refresh;

        }

        //----------------------------------------------------------
        //  Interface
        //----------------------------------------------------------

        public abstract Property getProperty();

        public abstract void execute(UmlCommand cmd);

        //----------------------------------------------------------
        //  Implementation
        //----------------------------------------------------------

        @Override
        public void handleEvent(Event event) {
            // Dispose any existing editor
            if (editor.getEditor() != null) editor.getEditor().dispose();

            // Determine where the event occurred.
            Rectangle clientArea = table.getClientArea();
            // Hit-tests the click from the first visible row downward, checking every column's
            // bounds in each row. For example, a click inside the second column of the third
            // visible row selects that row and opens an editor on column 1.
            Point pt = new Point(event.x, event.y);
            int index = table.getTopIndex();
            while (index < table.getItemCount()) {
                boolean visible = false;
                final TableItem item = table.getItem(index);
                for (int i = 0; i < table.getColumnCount(); i++) {
                    Rectangle rect = item.getBounds(i);
                    if (rect.contains(pt)) {
                        table.select(index);
                        
                        final int column = i;
                        // The Text is a child of the table, and the TableEditor places it over the
                        // cell. It starts with the cell's current text, which is selected in full
                        // below, so typing replaces it.
                        final Text text = new Text(table, SWT.NONE);
                        editor.setEditor(text, item, column);
                        String oldText = item.getText(column);
                        text.setText(oldText);
                        
                        installProposals(text);
                        
                        // Each opened editor gets its own listener for Enter (DefaultSelection),
                        // traversal keys and focus loss.
                        CellEditorListener cellListener = new CellEditorListener(item, column, text);
                        cellListener.setRefresh(refresh);
                        text.addListener(SWT.DefaultSelection, cellListener);
                        text.addListener(SWT.Traverse, cellListener);
                        text.addListener(SWT.FocusOut, cellListener);
                        
                        text.selectAll();
                        text.setFocus();
                        return;
                    }
                    // A row counts as visible once any of its cells overlaps the client area.
                    if (!visible && rect.intersects(clientArea)) {
                        visible = true;
                    }
                }
                // A row with no cell in the client area means the rows below it are out of view
                // too, so the scan ends without opening an editor.
                if (!visible) return;
                index++;
            }
        }

        private void installProposals(final Text text) {
            // The proposals are scoped to the package of the classifier that owns the edited end,
            // and a named-element proposal factory is registered under key 0.
            proposalAdapter = ViewerFactory.create(text, ScopeRequest.forPackage(ClassifierUtil.getClassifier(getProperty())));
            proposalAdapter.setPropagateKeys(false);
            ElementProposalProvider proposalProvider = (ElementProposalProvider)proposalAdapter.getProposalProvider();
            proposalProvider
                    .putFactory(Integer.valueOf(0), new ContentAssistUtil.NamedElementProposalFactory(false));
        }

        //----------------------------------------------------------
        //  CellEditorListener
        //----------------------------------------------------------
        private final class CellEditorListener implements Listener {
            
            /**
             * Fixed when the editor opens, so a commit always targets the cell that was
             * double-clicked, even if the table selection changes meanwhile.
             */
            private final TableItem item;
            private final int column;
            private final Text text;
            
            private boolean refresh = false;

            private CellEditorListener(TableItem item, int column, Text text) {
                this.item = item;
                this.column = column;
                this.text = text;
            }

            public void setRefresh(boolean refresh) {
                this.refresh = refresh;
            }

            //----------------------------------------------------------
            //  Implementation
            //----------------------------------------------------------
            @Override
            public void handleEvent(Event event) {
            
                // ignore events while the proposal popup is open
                if(proposalAdapter != null && proposalAdapter.isProposalPopupOpen()) {
                    // Keys and focus changes meant for the proposal popup must neither commit nor
                    // close the cell editor.
                    return;
                }
                switch (event.type) {
                    case SWT.DefaultSelection:
                        // Enter commits the text, closes the editor, cancels the event's default
                        // handling and keeps the edited row selected.
                        applyEdit(item, column, text.getText());
                        text.dispose();
                        event.doit = false;
                        table.select(table.indexOf(item));
                        break;

                    case SWT.FocusOut:
                        // Losing focus closes the editor without applying the typed text.
                        text.dispose();
                        break;
        
                    case SWT.Traverse:
        
                        // Escape and Tab close the editor without applying. Return applies, then
                        // closes. Any other traversal returns before disposal, so the editor stays
                        // open and that traversal proceeds unchanged.
                        switch (event.detail) {
                            case SWT.TRAVERSE_ESCAPE:
                            case SWT.TRAVERSE_TAB_PREVIOUS:
                            case SWT.TRAVERSE_TAB_NEXT:
                                break;
                            case SWT.TRAVERSE_RETURN:
                                applyEdit(item, column, text.getText());
                                break;
                            default:
                                return;
                        }
                        text.dispose();
                        // Clearing doit stops the traversal from moving focus elsewhere, and the
                        // edited row is selected again.
                        event.doit = false;
                        table.select(table.indexOf(item));
                        break;

                    default:
                        break;
                }
            }

            /**
             * The row's Property comes from the item data that MemberEndSection.refresh stores.
             * The name column builds a SetFeatureOperation on the element's name, and the type
             * column builds a SetTypeCommand once the text resolves to a Type.
             */
            private void applyEdit(TableItem item, int column, String text) {
                String newText = null;
                Property property = (Property) item.getData();
                UmlCommand cmd = null;

                if (property != null) {
                    switch (column) {
                        case COLUMN_NAME: {
                            String name = text;
                            cmd = new SetFeatureOperation(new SetFeatureOperation.Data(EditorMessages.NamedElementPropertySection_0, property, UMLPackage.Literals.NAMED_ELEMENT__NAME, name));
                            newText = name;
                            break;
                        }
                        case COLUMN_TYPE: {
                            // look up the type through the proposal adapter first
                            Type type = null;
                            // Resolution order: first the proposal that matches the exact text,
                            // then a registry lookup of the name in the classifier's package
                            // scope. If both fail, the text is logged and no command is built.
                            if(proposalAdapter != null) {
                                NamedElement tmpType = proposalAdapter.getProposal(text);
                                if(tmpType != null && tmpType instanceof Type) {
                                    type = (Type)tmpType;
                                }
                            }
                            
                            // fall back to resolving the name in the classifier's scope
                            if(type == null) {
                                type = DiagramUtils.getSharedRegistry().findType(text,
                                    ScopeRequest.forPackage(ClassifierUtil.getClassifier(getProperty())));
                            }
                            
                            if(type == null) {
                                UmlLabLogger.getInstance().log(Messages.AssociationQualifiersPropertySection_4,
                                    new RuntimeException(), text);
                                return;
                            }

                            cmd = new SetTypeCommand(new SetTypeCommand.Arguments(property, type));
                            // The cell is later set to the resolved type's name, not to the raw
                            // typed text.
                            newText = type.getName();

                            break;
                        }
                    }

                    // cmd stays null only for a column index other than the two known ones; that
                    // case logs a warning and changes nothing.
                    if (cmd != null) {
                        execute(cmd);
                        // With refresh off, this method leaves the cell text unchanged after the
                        // command runs.
                        if (refresh && newText != null) {
                            switch (column) {
                                case COLUMN_NAME:
                                    item.setText(COLUMN_NAME, newText);
                                    break;
                                case COLUMN_TYPE:
                                    item.setText(COLUMN_TYPE, newText);
                                    break;
                            }
                        }
                    } else {
                        UmlLabLogger.getInstance().warn(Messages.AssociationQualifiersPropertySection_5, null);
                    }
                } else {
                    // A row without a Property in its data cannot be edited, so the attempt is
                    // only logged.
                    UmlLabLogger.getInstance().log(Messages.AssociationQualifiersPropertySection_6, new RuntimeException());
                }

            }
        }
    }

    /**
     * Holds the widgets for one association end. All listeners read the property field when they
     * fire, not when they are created, so they act on whichever end setProperty stored last.
     */
    private class MemberEndSection {
        
        public Property property;
        
        private Group group;
        private Table qualifiersTable;
        private Button subsettedButton;
        private Text subsettedText;
        private Button redefinedButton;
        private Text redefinedText;
        private Button stringTypeButton;
        private Button up;
        private Button remove;
        private Button down;
     
        public void createControls(Composite parent) {
            // The title starts empty, and refresh fills it with the end's name.
            group = getWidgetFactory().createGroup(parent, "");

            // Three columns: the subsetted/redefined composite spans all three, the qualifier
            // table spans two and the qualifier buttons take the third.
            group.setLayout(new GridLayout(3, false));

            Composite subsettedComposite = getWidgetFactory().createComposite(group);
            {
                GridLayout layout_3 = new GridLayout(2, false);
                layout_3.marginHeight = 0;
                layout_3.marginWidth = 0;
                subsettedComposite.setLayout(layout_3);

                GridData layoutData_3 = new GridData();
                layoutData_3.horizontalSpan = 3;
                layoutData_3.horizontalAlignment = GridData.FILL;
                subsettedComposite.setLayoutData(layoutData_3);

                // Each anonymous listener binds the hooks to the workbench part's shell, this
                // end's current property and the section's executeCommand.
                subsettedButton = getWidgetFactory().createButton(subsettedComposite,
                        Messages.AssociationQualifiersPropertySection_8, SWT.PUSH);
                GridData data_3 = new GridData();
                data_3.grabExcessHorizontalSpace = false;
                data_3.horizontalAlignment = GridData.FILL;
                subsettedButton.setLayoutData(data_3);
                subsettedButton.addSelectionListener(new SubsettedPropertiesListener() {

                    @Override
                    protected Shell getShell() {
                        return getPart().getSite().getShell();
                    }

                    @Override
                    protected Property getProperty() {
                        return property;
                    }

                    @Override
                    protected void execute(UmlCommand cmd) {
                        AssociationQualifiersSection.this.executeCommand(cmd);
                    }

                });

                subsettedText = getWidgetFactory().createText(subsettedComposite, "");
                // Read-only, because the only way to change the list is the button's dialog.
                // refresh fills the field with comma-separated names.
                subsettedText.setEditable(false);
                GridData textData_1 = new GridData();
                textData_1.grabExcessHorizontalSpace = true;
                textData_1.horizontalAlignment = GridData.FILL;
                subsettedText.setLayoutData(textData_1);

                redefinedButton = getWidgetFactory().createButton(subsettedComposite,
                        Messages.AssociationQualifiersPropertySection_10, SWT.PUSH);
                GridData data_2 = new GridData();
                data_2.grabExcessHorizontalSpace = false;
                data_2.horizontalAlignment = SWT.LEFT;
                redefinedButton.setLayoutData(data_2);
                redefinedButton.addSelectionListener(new RedefinedPropertiesListener() {

                    @Override
                    protected Shell getShell() {
                        return getPart().getSite().getShell();
                    }

                    @Override
                    protected Property getProperty() {
                        return property;
                    }

                    @Override
                    protected void execute(UmlCommand cmd) {
                        AssociationQualifiersSection.this.executeCommand(cmd);
                    }

                });

                redefinedText = getWidgetFactory().createText(subsettedComposite, "");
                redefinedText.setEditable(false);
                GridData textData_2 = new GridData();
                textData_2.grabExcessHorizontalSpace = true;
                textData_2.horizontalAlignment = GridData.FILL;
                redefinedText.setLayoutData(textData_2);
            }

            // SINGLE selection guarantees at most one selected row, which the up, remove and down
            // handlers read as items[0].
            qualifiersTable = getWidgetFactory().createTable(group, SWT.FULL_SELECTION | SWT.SINGLE);
            qualifiersTable.setHeaderVisible(true);

            GridData layoutData_4 = new GridData();
            layoutData_4.horizontalSpan = 2;
            // Spans the first two grid columns with a minimum height of 70 pixels.
            layoutData_4.minimumHeight = 70;
            qualifiersTable.setLayoutData(layoutData_4);

            // One TableEditor is shared by all cell edits of this table. grabHorizontal stretches
            // the Text to the cell's full width.
            final TableEditor editor = new TableEditor(qualifiersTable);
            editor.horizontalAlignment = SWT.LEFT;
            editor.grabHorizontal = true;

            // A double-click opens an in-place editor on the clicked cell.
            qualifiersTable.addListener(SWT.MouseDoubleClick, new QualifierTableListener(qualifiersTable, editor) {

                @Override
                public Property getProperty() {
                    return property;
                }

                @Override
                public void execute(UmlCommand cmd) {
                    AssociationQualifiersSection.this.executeCommand(cmd);
                }

            });

            // Created in the order name then type, matching COLUMN_NAME 0 and COLUMN_TYPE 1 in
            // QualifierTableListener.
            TableColumn mnameCol = new TableColumn(qualifiersTable, SWT.NONE);
            mnameCol.setWidth(100);
            mnameCol.setText(Messages.AssociationQualifiersPropertySection_12);

            TableColumn menumCol = new TableColumn(qualifiersTable, SWT.NONE);
            menumCol.setWidth(150);
            menumCol.setText(Messages.AssociationQualifiersPropertySection_13);

            Composite qualifierButtonsComposite = getWidgetFactory().createComposite(group);
            {
                // Two equal-width columns lay the four buttons out as two rows: add and up, then
                // remove and down.
                GridLayout layout_3 = new GridLayout(2, true);
                layout_3.marginHeight = 0;
                layout_3.marginWidth = 0;
                qualifierButtonsComposite.setLayout(layout_3);

                GridData layoutData = new GridData();
                layoutData.verticalAlignment = SWT.TOP;
                qualifierButtonsComposite.setLayoutData(layoutData);

                stringTypeButton = getWidgetFactory().createButton(qualifierButtonsComposite,
                        Messages.AssociationQualifiersPropertySection_14, SWT.PUSH);
                GridData buttonData = new GridData();
                buttonData.grabExcessHorizontalSpace = true;
                buttonData.horizontalAlignment = GridData.FILL;
                stringTypeButton.setLayoutData(buttonData);
                stringTypeButton.addSelectionListener(new SelectionListener() {

                    @Override
                    public void widgetSelected(SelectionEvent arg0) {
                        // The new qualifier's type comes from looking up the String primitive by
                        // qualified name in the scope of the end's classifier. The qualifier gets
                        // a fixed default name from Messages.
                        Type stype = DiagramUtils.getSharedRegistry().findTypeByQualifiedName("UMLPrimitiveTypes::String",
                            ScopeRequest.forPackage(ClassifierUtil.getClassifier(property)));
                        AssociationQualifiersSection.this.executeCommand(new CreateQualifierCommand(new CreateQualifierCommand.Config(property,
                                Messages.AssociationQualifiersPropertySection_15, stype)));
                    }

                    @Override
                    public void widgetDefaultSelected(SelectionEvent arg0) {
                    }

                });

                up = getWidgetFactory().createButton(qualifierButtonsComposite,
                        Messages.AssociationQualifiersPropertySection_16, SWT.PUSH);
                buttonData = new GridData();
                buttonData.grabExcessHorizontalSpace = true;
                buttonData.horizontalAlignment = GridData.FILL;
                up.setLayoutData(buttonData);
                up.addSelectionListener(new SelectionListener() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        Property prop = null;

                        // Acts on the single selected row. With no selection, or no Property in
                        // the row's data, nothing happens.
                        TableItem[] items = qualifiersTable.getSelection();
                        
                        if (items.length != 0) {
                            prop = (Property) items[0].getData();
                        }

                        if (prop == null) return;

                        // Shifts the selected qualifier by -1 within this end's qualifiers. The
                        // down button uses +1.
                        AssociationQualifiersSection.this.executeCommand(new ShiftQualifierOperation(new ShiftQualifierOperation.ShiftQualifierData(property, prop, -1)));
                    }

                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                    }

                });

                remove = getWidgetFactory().createButton(qualifierButtonsComposite,
                        Messages.AssociationQualifiersPropertySection_17, SWT.PUSH);
                buttonData = new GridData();
                buttonData.grabExcessHorizontalSpace = true;
                buttonData.horizontalAlignment = GridData.FILL;
                remove.setLayoutData(buttonData);
                remove.addSelectionListener(new SelectionListener() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        Property prop = null;

                        TableItem[] items = qualifiersTable.getSelection();
                        
                        if (items.length != 0) prop = (Property) items[0].getData();

                        if (prop == null) return;
                        
                        // The delete command takes an array of elements, so the single selected
                        // qualifier is wrapped in a one-element array.
                        AssociationQualifiersSection.this.executeCommand(new DeleteCommand(new DeleteCommand.Parameters(new EObject[] { prop })));
                    }

                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                    }});
                
                down = getWidgetFactory().createButton(qualifierButtonsComposite,
                        Messages.AssociationQualifiersPropertySection_19, SWT.PUSH);
                buttonData = new GridData();
                buttonData.grabExcessHorizontalSpace = true;
                buttonData.horizontalAlignment = GridData.FILL;
                down.setLayoutData(buttonData);
                down.addSelectionListener(new SelectionListener() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        Property prop = null;

                        TableItem[] items = qualifiersTable.getSelection();
                        
                        if (items.length != 0) prop = (Property) items[0].getData();

                        if (prop == null) return;
                        
                        AssociationQualifiersSection.this.executeCommand(new ShiftQualifierOperation(new ShiftQualifierOperation.ShiftQualifierData(property, prop, +1)));
                    }

                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                    }
                });
            }
        }

        /**
         * Stores the end that every listener and refresh will use. It does not refresh the widgets
         * itself.
         */
        public void setProperty(Property prop) {
            this.property = prop;
        }

        /**
         * Does nothing while no property is set, so the widgets keep their last contents.
         */
        public void refresh() {
            if (property != null) {
                // The group title is the message text, the end's name and a closing quote.
                group.setText(Messages.AssociationQualifiersPropertySection_20 + property.getName() + "\"" //$NON-NLS-1$
                        );

                StringBuffer subsettedPropertiesText = new StringBuffer();
                // first is false only before the first name is appended, so the separator goes
                // before every later name: for a, b and c the result is "a, b, c".
                boolean first = false;
                for (Iterator i = property.getSubsettedProperties().iterator(); i.hasNext();) {
                    Property prop = (Property) i.next();
                    if (first) {
                        subsettedPropertiesText.append(", "); //$NON-NLS-1$
                    }

                    first = true;
                    subsettedPropertiesText.append(prop.getName());
                }
                // An end with no subsetted properties shows an empty field.
                subsettedText.setText(subsettedPropertiesText.toString());

                StringBuffer redefinedPropertiesText = new StringBuffer();
                first = false;
                for (Iterator i = property.getRedefinedProperties().iterator(); i.hasNext();) {
                    Property prop = (Property) i.next();
                    if (first) {
                        redefinedPropertiesText.append(", "); //$NON-NLS-1$
                    }

                    first = true;
                    redefinedPropertiesText.append(prop.getName());
                }
                redefinedText.setText(redefinedPropertiesText.toString());

                // The table is rebuilt from scratch each time. Each row's data holds its qualifier
                // Property, which the cell editor and buttons rely on. A qualifier without a type
                // shows an empty type cell.
                qualifiersTable.removeAll();
                for (Iterator i = property.getQualifiers().iterator(); i.hasNext();) {
                    Property prop = (Property) i.next();
                    TableItem item = new TableItem(qualifiersTable, 0);
                    item.setData(prop);
                    item.setText(new String[] { prop.getName(), prop.getType() != null ? prop.getType().getName() : "" });
                }

            }
        }
    }

    /**
     * The parent setup runs first, then a two-column composite of equal-width columns places the
     * groups for the first and second end side by side.
     */
    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);

        Composite composite = getWidgetFactory().createComposite(parent);
        {
            GridLayout layout = new GridLayout(2, true);
            composite.setLayout(layout);
        }
        
        firstEndSection = new MemberEndSection();
        firstEndSection.createControls(composite);
        secondEndSection = new MemberEndSection();
        secondEndSection.createControls(composite);
    }

    @Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
        // loadElements fills elements from the selection, and the assertion requires at least one
        // element. Only the first association is shown, and each end section receives an end only
        // when that index exists.
        super.setInput(part, selection);
        loadElements(selection, Association.class, Element.class);
        Assert.isTrue(!elements.isEmpty());
        List memberEnds = elements.get(0).getMemberEnds();
        if (memberEnds.size() > 0) {
            firstEndSection.setProperty((Property) memberEnds.get(0));
        }
        if (memberEnds.size() > 1) {
            secondEndSection.setProperty((Property) memberEnds.get(1));
        }
    }

    @Override
    public void refresh() {
        // Each end section updates only if it has a property set.
        firstEndSection.refresh();
        secondEndSection.refresh();
    }
}
