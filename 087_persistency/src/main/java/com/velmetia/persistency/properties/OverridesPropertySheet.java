/*
 * Shows the overrides of the current input in an embedded PropertySheetPage with Add and Remove
 * buttons beside it. Each setInput installs a PropertySourceProvider that sends Overrides
 * stereotype applications to OverridesPropertySource and other objects to a transactional default.
 * The content provider forwards each new input to the sheet as a one-element selection. The
 * buttons open the add and remove dialogs for the selected element and refresh the sheet when a
 * dialog ends with OK. Undo context and adapter factory come from the workbench part's adapters
 * and are package-visible so the provider can use them.
 */
package com.velmetia.persistency.properties;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.properties.TabbedContentViewer;
import com.velmetia.obf.overrides.AddOverridesDialog;
import com.velmetia.obf.overrides.RemoveOverridesDialog;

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

/**
 * Content page showing the overrides of the selected element in a property sheet,
 * with buttons to add and remove overrides.
 */
public class OverridesPropertySheet extends TabbedContentViewer {

	/**
	 * Assigned in createControlImpl; propertySheet is also used by the content provider, setInput
	 * and refresh, so the control must exist before input is set.
	 */
	private Composite composite;
	private PropertySheetPage propertySheet;
	private Button addButton;
	private Button removeButton;
	
	public OverridesPropertySheet () {
	    setContentProvider(new IContentProvider() {

            public void dispose () {
                
            }

            public void inputChanged (Viewer viewer, Object oldInput, Object newInput) {
                // The whole input, even a collection, is passed as one selected object;
                // PropertySourceProvider later reduces a collection to its first element.
                propertySheet.selectionChanged(getPart(), new StructuredSelection(new Object[] {newInput}));
            }
	        
	    });
	}

	protected Control createControlImpl (Composite parent) {
		composite = new Composite (parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setBackground(ColorConstants.button);
		// Two columns: the property sheet fills the first, the vertical button column sits in the
		// second.
		composite.setLayout(new GridLayout(2, false));
		
		propertySheet = new PropertySheetPage();
		propertySheet.createControl(composite);
		propertySheet.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// The parent is passed only to own the dialogs' shell; the buttons themselves go into
		// composite, which must already exist here.
		createButtons(parent);
		
		composite.layout();
		return composite;
	}
	
	private void createButtons (final Composite parent) {
		Composite buttons = new Composite(composite, SWT.NONE);
		buttons.setLayout(new RowLayout(SWT.VERTICAL));
		addButton = getWidgetFactory().createButton(buttons, "Add...", SWT.PUSH);
		addButton.addSelectionListener (new SelectionAdapter() {
    	    public void widgetSelected (SelectionEvent event) {
    	        // With no resolvable element the button does nothing, and only an OK result from
    	        // the dialog refreshes the sheet.
    	        Object element = getSelectedElement();
    	        if (element != null) {
                    AddOverridesDialog dialog = new AddOverridesDialog(parent.getShell(), (EObject) element);
                    int dialogResult = dialog.open();
                    if (dialogResult == Window.OK) {
                        refresh();
                    }
    	        }
    	    }
    	});
		
		removeButton = getWidgetFactory().createButton(buttons, "Remove...", SWT.PUSH);
		removeButton.addSelectionListener(new SelectionAdapter() {
		    public void widgetSelected (SelectionEvent event) {
		        Object element = getSelectedElement();
		        if (element != null) {
		            RemoveOverridesDialog dialog = new RemoveOverridesDialog(parent.getShell(), (EObject) element);
		            int dialogResult = dialog.open();
		            if (dialogResult == Window.OK) {
		                refresh();
		            }
		        }
		    }
		});
	}
	
	/**
	 * Reduces the input to one element: a collection yields its first element and logs a warning
	 * when it holds more, so a selection of three objects uses the first and warns; any other
	 * input is returned as is.
	 */
	private Object getSelectedElement () {
        Object result = getInput();
        if (result instanceof Collection)  {
            if (((Collection<?>)result).size() > 1) {
                UmlLabPlugin.getInstance().getLog().log(new Status(IStatus.WARNING, 
                        "com.velmetia.persistency.ui",
                        "Add button should not be used with multiselects. Using only the first element of the selection."));
            }
            result = CollectionUtil.first((Collection<?>) result);
        }
        return result;
	}
	
	/**
	 * No selection is exposed to other views, and setSelection ignores what it is given.
	 */
	public ISelection getSelection () {
	    return null;
	}

	public void refresh () {
	    // The disposal check lets refresh run after the view's control is gone, for example when a
	    // dialog returns late, without touching a disposed widget.
	    if (!propertySheet.getControl().isDisposed()) {
	        propertySheet.refresh();
	    }
	}

	public void setSelection (ISelection selection, boolean reveal) {
	    
	}
	
    @Override
    public void setInput(Object input) {
        super.setInput(input);
        // Only an EObject whose EClass is named Overrides is adapted through the part's adapter
        // factory; other inputs fall to the default source.
        if (input instanceof EObject && ((EObject) input).eClass().getName().equals("Overrides")) {
            getAdapterFactory().adapt(input, OverridesPropertySource.class);
        }
        // A new provider is installed on every input change, capturing the current part's undo
        // context and adapter factory at that moment.
        propertySheet.setPropertySourceProvider(new PropertySourceProvider(this));
    }

    /**
     * Returns the part's undo context, or null when there is no part or it offers none;
     * getAdapterFactory below follows the same pattern.
     */
    IUndoContext getUndoContext () {
        IUndoContext result = null;
        if (getPart() != null) {
            Object context = getPart().getAdapter(IUndoContext.class);
            if (context != null) {
                result = (IUndoContext) context;
            }
        }
        return result;
    }
    
    AdapterFactory getAdapterFactory () {
        AdapterFactory result = null;
        if (getPart() != null) {
            Object factory = getPart().getAdapter(AdapterFactory.class);
            if (factory != null) {
                result = (AdapterFactory) factory;
            }
        }
        return result;
    }
    
}
