/*
 * Supplies, when asked, the UML package a wizard page works on.
 */
package com.velmetia.obf.newdiagram;

interface ModelPackageSupplier {
    org.eclipse.uml2.uml.Package getModelPackage();
}
