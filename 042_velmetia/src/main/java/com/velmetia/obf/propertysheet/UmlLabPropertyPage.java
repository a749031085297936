/*
 * A workbench property page titled "UML Lab" whose content area is an empty composite.
 */
package com.velmetia.obf.propertysheet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class UmlLabPropertyPage extends PropertyPage implements
	IWorkbenchPropertyPage {

    /**
     * Constructor for UmlLabPropertyPage.
     */
    public UmlLabPropertyPage() {
	super();
	setTitle("UML Lab");
    }

    @Override
    protected Control createContents(Composite partent) {
	// A plain composite with no style bits, so the page shows only its title and default buttons.
	return new Composite(partent, SWT.NONE);
    }

}
