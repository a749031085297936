// Stand-in for org.eclipse.xtend.typesystem.uml2.UML2MetaModel (unserved library): the UML2
// metaclasses as Xtend types, named "uml::Class", "uml::Package" and so on.
package org.eclipse.xtend.typesystem.uml2;

import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.xtend.typesystem.emf.EmfMetaModel;

public class UML2MetaModel extends EmfMetaModel {

	public UML2MetaModel() {
		super(UMLPackage.eINSTANCE);
	}
}
