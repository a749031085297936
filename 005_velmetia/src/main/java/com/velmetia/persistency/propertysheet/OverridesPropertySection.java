/*
 * A tabbed property section that shows the overrides of its input in an embedded
 * PropertySheetPage, with a column of Add... and Remove... buttons beside it. setInput gives the
 * sheet a new OverridesPropertySourceProvider built from this section, and the content provider
 * forwards each new input to the sheet as a one-element selection. The buttons open add or remove
 * dialogs on the selected EObject and refresh the sheet when the dialog ends with OK. The part's
 * undo context and adapter factory come from adapting the workbench part and are null when there
 * is no part or no adapter.
 */
package com.velmetia.persistency.propertysheet;

import com.velmetia.obf.overrides.AddOverridesDialog;
import com.velmetia.obf.overrides.RemoveOverridesDialog;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.properties.TabbedContentViewer;

import java.util.Collection;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.ocl.util.CollectionUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.PropertySheetPage;

public class OverridesPropertySection extends TabbedContentViewer {

    /**
     * Created in createControlImpl and holding the sheet control and the button column.
     */
    private Composite container;
    /**
     * Set only by createControlImpl, so inputChanged, refresh and setInput require the control to
     * have been created first.
     */
    private PropertySheetPage propertySheet;
    private Button addButton;
    private Button removeButton;

    public OverridesPropertySection() {
        // inputChanged is the only hook: whatever the new input is, even a collection, becomes the
        // single element of the selection passed to the sheet.
        setContentProvider( new IContentProvider() {

            public void inputChanged( Viewer viewer, Object oldInput, Object newInput ) {
                propertySheet.selectionChanged( getPart(), new StructuredSelection( new Object[] { newInput } ) );
            }

            public void dispose() {
            }
        } );
    }

    @Override protected Control createControlImpl( final Composite parent ) {

        container = new Composite( parent, SWT.NONE );
        container.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
        container.setBackground(ColorConstants.button);
        // Two columns: the property sheet on the left, and the button composite added by
        // createButtons on the right.
        container.setLayout( new GridLayout( 2, false ) );

        propertySheet = new PropertySheetPage();
        propertySheet.createControl( container );
        propertySheet.getControl().setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

        // parent is passed only so the dialogs can use its shell, while the buttons themselves go
        // into container.
        createButtons( parent );

        container.layout();

        return container;
    }

    private void createButtons( final Composite parent ) {

        Composite buttonContainer = new Composite( container, SWT.NONE );
        buttonContainer.setLayout( new RowLayout( SWT.VERTICAL ) );

        addButton = getWidgetFactory().createButton( buttonContainer, "Add...", SWT.PUSH );
        addButton.addSelectionListener( new SelectionAdapter() {

                                            public void widgetSelected( SelectionEvent e ) {
                                                Object firstSelection = getSelectedEObject();
                                                if ( firstSelection != null ) {
                                                    // The selected object is cast to EObject, and
                                                    // refresh runs only when the dialog ends with OK, so
                                                    // cancelling leaves the sheet unchanged.
                                                    if (new AddOverridesDialog( parent.getShell(),
                                                                                              (EObject) firstSelection ).open() == Window.OK ) {
                                                    refresh();
                                                    }
                                                }
                                            }
                                    });

        removeButton = getWidgetFactory().createButton( buttonContainer, "Remove...", SWT.PUSH );
        removeButton.addSelectionListener( new SelectionAdapter() {

                                               public void widgetSelected( SelectionEvent e ) {
                                                   Object firstSelection = getSelectedEObject();
                                                   if ( firstSelection != null ) {
                                                      // Mirrors the Add listener: the same selection rule
                                                      // applies, and refresh runs only on OK.
                                                      if (new RemoveOverridesDialog( parent.getShell(),
                                                                                                 (EObject) firstSelection ).open() == Window.OK ) {
                                                          refresh();
                                                      }
                                                   }
                                               }
                                       });
    }

    /**
     * Return the input, or its first element if the input is a collection.
     */
    private Object getSelectedEObject() {

        // For a collection input of three items a warning is logged and only the first item is
        // used. A single object is returned unchanged.
        Object firstSelection = getInput();

        if ( firstSelection instanceof Collection<?> ) {
            if ( ( ( Collection< ? > ) firstSelection ).size() > 1 ) {
                Activator.getDefault().getLog().log( new Status( IStatus.WARNING, "com.velmetia.persistency.ui",
                                                                 "Add button should not be used with multiselects. Using only the first element of the selection." ) );
            }
            firstSelection = CollectionUtil.first( ( Collection< ? > ) firstSelection );
        }
        return firstSelection;
    }

    /**
     * The section exposes no selection of its own.
     */
    public ISelection getSelection() {

        return null;
    }

    public void refresh() {

        // The guard skips refreshing once the sheet control is disposed.
        if ( ! propertySheet.getControl().isDisposed() ) {

            propertySheet.refresh();
        }
    }

    /**
     * Selection is driven by setInput, so setting a selection from outside has no effect.
     */
    public void setSelection( ISelection selection, boolean reveal ) {

    }

    @Override public void setInput( Object input ) {

        super.setInput( input );

        // Only EObjects whose EClass is named exactly "Overrides" are adapted to
        // OverridesPropertySource through the part's adapter factory.
        if ( ( input instanceof EObject ) && ( ( EObject ) input ).eClass().getName().equals( "Overrides" ) ) {
            getAdapterFactory().adapt( input, OverridesPropertySource.class );
        }

        // A new provider is built on each call, and its constructor reads the part's adapter
        // factory and undo context at that moment.
        propertySheet.setPropertySourceProvider( new OverridesPropertySourceProvider( this ) );
    }

    /**
     * Returns the part's undo context, or null when there is no part or it cannot adapt.
     */
    IUndoContext getUndoContext() {

        IUndoContext result = null;

        if ( getPart() != null ) {

            Object adapted = getPart().getAdapter( IUndoContext.class );

            if ( adapted != null ) {

                result = ( IUndoContext ) adapted;
            }
        }

        return result;
    }

    /**
     * Same lookup pattern as getUndoContext, applied to AdapterFactory.
     */
    AdapterFactory getAdapterFactory() {

        AdapterFactory result = null;

        if ( getPart() != null ) {

            Object adapted = getPart().getAdapter( AdapterFactory.class );

            if ( adapted != null ) {

                result = ( AdapterFactory ) adapted;
            }
        }

        return result;
    }
}
