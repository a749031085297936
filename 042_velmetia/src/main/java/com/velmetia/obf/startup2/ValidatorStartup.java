/*
 * At workbench early startup, registers the configured constraint validator for the UML package in
 * EMF's global validator registry, so EMF validation of objects from that package uses it; any
 * failure only prints a stack trace.
 */
package com.velmetia.obf.startup2;

import com.velmetia.umllab.validation.UmlConstraintValidator;

import org.eclipse.emf.ecore.EValidator;
import org.eclipse.ui.IStartup;

public class ValidatorStartup implements IStartup {

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.ui.IStartup#earlyStartup()
     */
    public void earlyStartup() {
        try {
            EValidator.Registry.INSTANCE.put(org.eclipse.uml2.uml.UMLPackage.eINSTANCE, UmlConstraintValidator.getConfiguredInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
